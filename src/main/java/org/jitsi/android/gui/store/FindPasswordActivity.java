/*
 * Runs a password-reset screen on the shared registration layout, where the user enters a phone
 * number, requests an SMS code and submits a new password. The code button and the submit button
 * both go through onClick. Each one reads the input fields into the shared phone, new_pass and
 * vf_code fields before its request is built, so those fields hold whatever the last click
 * captured. A 60-second TimeCount locks the code button between requests. The two response
 * handlers parse a JSON "status" of "0" or "1".
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.DensityUtils;
import org.jitsi.android.gui.util.FormatCheckUtil;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.util.TextUntils;
import org.jitsi.android.gui.widgets.ClearEditText;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class FindPasswordActivity extends OSGiActivity implements View.OnClickListener {
	private Context mContext;
	private TextView tv_verifi_code, tv_regist;
	private ClearEditText et_account;
	private EditText et_pass, et_verifi_code;
	private JitsiApplication app;
	private TimeCount time;
	private String phone, new_pass, vf_code;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		mContext = this;
		app = (JitsiApplication) getApplication();
		// 60000 ms with 1000 ms ticks gives about sixty onTick calls before onFinish re-enables
		// the code button; onDestroy cancels this same instance.
		time = new TimeCount(60000, 1000);
		findView();
	}

	/**
	 * Reuses the registration layout: it retitles the screen and submit button and hides regis_ll.
	 * The code button's width comes from DensityUtils.getImageWeight with the app's screen width
	 * and 171.
	 */
	private void findView() {
		((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("找回密码");
		tv_regist = (TextView) findViewById(R.id.tv_regist);
		et_pass = (EditText) findViewById(R.id.et_pass);
		tv_verifi_code = (TextView) findViewById(R.id.tv_verifi_code);
		et_verifi_code = (EditText) findViewById(R.id.et_verifi_code);
		et_account = (ClearEditText) findViewById(R.id.et_account);
		et_account.addTextChangedListener(phoneWatcher);
		tv_regist.setOnClickListener(this);
		tv_verifi_code.setOnClickListener(this);
		tv_regist.setText("找回密码");
		((LinearLayout)findViewById(R.id.regis_ll)).setVisibility(View.GONE);
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tv_verifi_code.getLayoutParams();
		rl.width = DensityUtils.getImageWeight(app.getWidth(), 171);
		tv_verifi_code.setLayoutParams(rl);
		//字体设置
		et_account.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 21));
		et_pass.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 21));
		et_verifi_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 21));
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		// Checks run in a fixed order: emptiness of phone, then code, then password, then phone
		// and password format, then network. The first failing check reports one message and
		// returns, so RegistRequst only runs once every check passes.
		case R.id.tv_regist:
			phone = et_account.getText().toString().trim();
			new_pass = et_pass.getText().toString().trim();
			vf_code = et_verifi_code.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				T.showShort(this, "请输入手机号码");
				return;
			} else if(TextUtils.isEmpty(vf_code)){
				T.showShort(this, "验证码不能为空");
				return;
			}else if(TextUtils.isEmpty(new_pass)){
				T.showShort(this, "请输入密码");
				return;
			} else {
				if (!FormatCheckUtil.checkMobile(phone)) {
					T.showShort(this, "手机号码格式错误(11位手机号码)");
					return;
				}else if(!FormatCheckUtil.checkPassword(new_pass)){
					T.showShort(this, "密码格式错误(6-15位)");
					return;
				}else{
					if (!HttpUtils.hasNetWork(FindPasswordActivity.this)) {
						T.showShort(this, R.string.msg_no_connect);
						return;
					}
				}
				
			}
			RegistRequst();
			break;
		// The countdown starts before the request is sent and regardless of its outcome, so the
		// button stays locked for the full minute even if sending fails. An empty phone only
		// reports a message and starts nothing.
		case R.id.tv_verifi_code:
			phone = et_account.getText().toString().trim();
			if (!TextUtils.isEmpty(phone)) {
				if (!HttpUtils.hasNetWork(FindPasswordActivity.this)) {
					T.showShort(FindPasswordActivity.this, R.string.msg_no_connect);
					return;
				}
				if (time != null) {
					time.start();
				}
				getVerifiCodeRequst();
			} else {
				T.showShort(mContext, "请输入手机号");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops pending onTick/onFinish callbacks from touching tv_verifi_code after
		// the activity is gone.
		time.cancel();
		super.onDestroy();
	}

	/**
	 * Reads the phone, new_pass and vf_code values captured in onClick. It must only be called
	 * after the tv_regist branch has filled them. The code is sent under the key "register_code".
	 */
	private void RegistRequst() {
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("register_code", vf_code);
		map.put("phone", phone);
		map.put("password", new_pass);
		map.put("device_id", app.getDevice_id());
		map.put("device_name", app.getDevice_name());
		map.put("push_token", app.getDevice_id());
		HttpUtils.post(FindPasswordActivity.this, "http://203.0.113.10:5050/beauty/submitRegisterInfo.html", map, new ChangePasswordHandler());
	}

	/**
	 * Failures with a body are ignored, and failures without one report a timeout. On success,
	 * status "1" leaves the screen and "0" shows the server's "reason". Any other status does
	 * nothing, and malformed JSON or a missing key is only printed.
	 */
	private class ChangePasswordHandler extends AsyncHttpResponseHandler{

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
				return;
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
				return;
			}
			try {
				JSONObject resultObj = new JSONObject(new String(responseBody));
				if("0".equals(resultObj.getString("status"))){
					T.showShort(mContext, resultObj.getString("reason"));
				}else if("1".equals(resultObj.getString("status"))){
					T.showShort(mContext,"修改成功");
					finish();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	private void getVerifiCodeRequst() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", phone);
		map.put("device_id", app.getDevice_id());
		map.put("device_name", app.getDevice_name());
		map.put("push_token", app.getDevice_id());
		HttpUtils.post(FindPasswordActivity.this, "http://203.0.113.10:5050/beauty/forgetPassword.html",map, new ForgetPasswordHandler());
	}
	/**
	 * Handles the code-request reply the same way as ChangePasswordHandler, except that response
	 * bodies are also logged and a status of "1" keeps the screen open.
	 */
	private class ForgetPasswordHandler extends AsyncHttpResponseHandler{

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
				return;
			}else{
				Log.i("Request Date : ", new String(responseBody));
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
				return;
			} else {
				Log.i("Request Date : ", new String(responseBody));
				JSONObject resultObj;
				try {
					resultObj = new JSONObject(new String(responseBody));
					if("0".equals(resultObj.getString("status"))){
						T.showShort(mContext, resultObj.getString("reason"));
					}else if("1".equals(resultObj.getString("status"))){
						T.showShort(mContext, "验证码已发送,注意查收");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	/*
	 * 计时器
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			tv_verifi_code.setText("获取验证码");
			tv_verifi_code.setClickable(true);
			tv_verifi_code.setBackgroundResource(R.drawable.bg_btn_login_nor);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			tv_verifi_code.setClickable(false);
			tv_verifi_code.setBackgroundResource(R.drawable.bg_btn_login_disable);
			// Whole seconds come from integer division, e.g. 42500 ms left gives 42500 / 1000 =
			// 42, shown as "42秒".
			tv_verifi_code.setText(millisUntilFinished / 1000 + "秒");
		}
	}
	TextWatcher phoneWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(et_account.getText().toString().trim())) {
				tv_regist.setBackgroundResource(R.drawable.bg_btn_login_disable);
			} else {
				tv_regist.setClickable(true);
				tv_regist.setBackgroundResource(R.drawable.bg_btn_lgoin_selector);
			}
		}
	};
}
