/*
 * Runs a phone-number registration screen: the user asks for a verification code, then submits
 * phone, password and code, and the server's JSON reply decides whether the screen closes.
 * findView must run after setContentView because every later step reads the view fields it fills:
 * the click handler, both request builders, the text watcher and the countdown timer. Each request
 * is posted through HttpUtils with its own response handler. The code button is locked by a
 * 60-second countdown that starts when a code is requested and is cancelled when the activity is
 * destroyed.
 */
package org.jitsi.android.gui.store;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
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

public class RegistActivity extends OSGiActivity implements View.OnClickListener {

	private TextView tv_regist, tv_verifi_code;
	private ClearEditText et_account;
	private EditText et_pass, et_verifi_code;
	/**
	 * Countdown that locks the verification-code button; built in onCreate, started from onClick
	 * and cancelled in onDestroy.
	 */
	private TimeCount time;
	private JitsiApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		app = (JitsiApplication) getApplication();
		// 1000 * 60 gives 60000 ms in total with a tick every 1000 ms, so the label counts down in
		// whole seconds.
		time = new TimeCount(1000 * 60, 1000);
		findView();
	}

	/**
	 * Binds views and listeners; nothing else assigns tv_regist, tv_verifi_code or the three
	 * inputs, so they stay null until this runs.
	 */
	private void findView() {
		TextView tv_protocol = (TextView) findViewById(R.id.tv_regis_protocol);
		tv_protocol.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("注册");
		tv_regist = (TextView) findViewById(R.id.tv_regist);
		tv_verifi_code = (TextView) findViewById(R.id.tv_verifi_code);
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tv_verifi_code
				.getLayoutParams();
		// The button width is derived by DensityUtils.getImageWeight from the application's stored
		// width and the constant 171.
		rl.width = DensityUtils.getImageWeight(app.getWidth(), 171);
		tv_verifi_code.setLayoutParams(rl);
		et_account = (ClearEditText) findViewById(R.id.et_account);
		et_pass = (EditText) findViewById(R.id.et_pass);
		et_verifi_code = (EditText) findViewById(R.id.et_verifi_code);

		// COMPLEX_UNIT_PX means the value from getFontSize is applied as raw pixels, not scaled
		// again as sp.
		et_account.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 21));
		et_pass.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 21));
		et_verifi_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 21));
		findViewById(R.id.rl_back).setOnClickListener(this);

		tv_regist.setOnClickListener(this);
		tv_verifi_code.setOnClickListener(this);
		et_account.addTextChangedListener(accountWatcher);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_regist:
			// Checks run in a fixed order and the first failure shows a toast and returns, so no
			// request is sent; for example a filled-in code and password with account "1380000"
			// passes the empty checks and stops at the 11-character length check.
			String account = et_account.getText().toString().trim();
			String pass = et_pass.getText().toString().trim();
			String code = et_verifi_code.getText().toString().trim();
			if (TextUtils.isEmpty(account)) {
				T.showShort(this, "请输入手机号码");
				return;
			}
			if (TextUtils.isEmpty(code)) {
				T.showShort(this, "验证码不能为空");
				return;
			}
			if (TextUtils.isEmpty(pass)) {
				T.showShort(this, "请输入密码");
				return;
			}
			if (account.length() != 11) {
				T.showShort(this, "手机号码格式错误(11位手机号码)");
				return;
			}
			if (!FormatCheckUtil.checkPassword(pass)) {
				T.showShort(this, "密码格式错误(6-15位)");
				return;
			}
			// The request is sent only when HttpUtils reports a network; otherwise only a toast is
			// shown.
			if (HttpUtils.hasNetWork(this)) {
				RegistRequst();
			} else {
				T.showShort(this, R.string.msg_no_connect);
			}
			break;
		case R.id.tv_verifi_code:
			// The code request checks only that the account is non-empty, not its length.
			if (TextUtils.isEmpty(et_account.getText().toString().trim())) {
				T.showShort(this, "请输入手机号码");
				return;
			}
			if (HttpUtils.hasNetWork(this)) {
				// The countdown starts before the request is sent and does not depend on its
				// result, so the button stays locked for the full period even if the request
				// fails.
				if (time != null) {
					time.start();
				}
				getVerifiCodeRequst();
			} else {
				T.showShort(this, R.string.msg_no_connect);
			}
			break;
		case R.id.tv_regis_protocol:
			startActivity(new Intent(this,UserActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps onTick and onFinish from touching the views after the activity is gone.
		time.cancel();
		super.onDestroy();
	}

	private void RegistRequst() {
		// Shows the progress dialog that RegisterHandler closes with dismiss in both onSuccess and
		// onFailure.
		showDialog(this);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", et_account.getText().toString().trim());
		map.put("password", et_pass.getText().toString().trim());
		map.put("register_code", et_verifi_code.getText().toString().trim());
		map.put("device_id", app.getDevice_id());
		map.put("device_name", app.getDevice_name());
		// push_token is filled with the same device id value that is sent as device_id.
		map.put("push_token", app.getDevice_id());
		HttpUtils.post(this, "http://203.0.113.86:5050/beauty/submitRegisterInfo.html", map,
				new RegisterHandler());
	}

	private void getVerifiCodeRequst() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", et_account.getText().toString().trim());
		map.put("device_id", app.getDevice_id());
		map.put("device_name", app.getDevice_name());
		map.put("push_token", app.getDevice_id());
		HttpUtils.post(this, "http://203.0.113.86:5050/beauty/register.html", map, new VerifiCodeHandler());
	}

	/**
	 * Handles the verification-code reply; only status "0" produces visible feedback, as a toast
	 * of the server's reason.
	 */
	private class VerifiCodeHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// A null body is reported with the connection-timeout message.
			if (responseBody == null) {
				T.showShort(RegistActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Date : ", new String(responseBody));
				try {
					JSONObject resultObj = new JSONObject(new String(
							responseBody));
					// A missing status or reason key throws JSONException, which is only printed,
					// so the user sees no message.
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(RegistActivity.this,
								resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			if (responseBody == null) {
				T.showShort(RegistActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Date : ", new String(responseBody));
			}
		}

	}

	private class RegisterHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// dismiss runs before any branch so the dialog closes on every outcome, including
			// unparsable JSON.
			dismiss();
			if (responseBody == null) {
				T.showShort(RegistActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Date : ", new String(responseBody));
				try {
					JSONObject resultObj = new JSONObject(new String(
							responseBody));
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(RegistActivity.this,
								resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						// Status "1" means success: a toast tells the user to log in, then finish
						// returns to the previous screen.
						T.showShort(RegistActivity.this,
								"注册成功,请登录");
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			dismiss();
			if (responseBody == null) {
				T.showShort(RegistActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Date : ", new String(responseBody));
			}
		}
	}

	/**
	 * Only afterTextChanged acts; it restyles the register button whenever the account text
	 * changes.
	 */
	TextWatcher accountWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(et_account.getText().toString().trim())) {
				tv_regist.setBackgroundResource(R.drawable.bg_btn_login_disable);
			} else {
				// A non-empty account makes the button clickable again and switches to the
				// selector background.
				tv_regist.setClickable(true);
				tv_regist
						.setBackgroundResource(R.drawable.bg_btn_lgoin_selector);
			}
		}
	};

	/**
	 * Drives the code button's label and lock state from the countdown callbacks.
	 */
	private class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// When the countdown ends, restores the label, makes the button clickable and sets its
			// normal background.
			tv_verifi_code.setText("获取验证码");
			tv_verifi_code.setClickable(true);
			tv_verifi_code
					.setBackgroundResource(R.drawable.bg_btn_login_nor);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			tv_verifi_code.setClickable(false);
			tv_verifi_code
					.setBackgroundResource(R.drawable.bg_btn_login_disable);
			// Integer division truncates, so 45800 ms left shows as 45 seconds.
			tv_verifi_code.setText((millisUntilFinished / 1000) + "秒");
		}
	}
}
