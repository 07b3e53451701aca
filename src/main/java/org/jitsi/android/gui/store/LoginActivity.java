/*
 * Logs a user in with a phone number and password over HTTP and, on success, records the session
 * and signs in to a chat account through the OSGi account wizards. The login button starts
 * unclickable, and accountWatcher enables it once the account field holds text. A tap then runs
 * checkInput, a network check and loginRequst, in that order. LoginHandler receives the reply,
 * dismisses the progress dialog and, on status 1, stores the returned profile in preferences,
 * calls signIn, notifies MainActivity and closes the screen. Other views open the password
 * recovery, protocol and registration screens.
 */
package org.jitsi.android.gui.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import net.java.sip.communicator.service.gui.AccountRegistrationWizard;
import net.java.sip.communicator.service.protocol.OperationFailedException;
import net.java.sip.communicator.service.protocol.ProtocolProviderService;
import net.java.sip.communicator.util.Logger;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.MainActivity;
import org.jitsi.android.gui.util.AndroidUtils;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.util.TextUntils;
import org.jitsi.android.gui.widgets.ClearEditText;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class LoginActivity extends OSGiActivity implements View.OnClickListener{
	
	private TextView tv_protocol;
	private TextView bt_login;
	private TextView bt_forget_pass;
	private ClearEditText et_accout;
	private EditText et_pass;
	
	private JitsiApplication app;
	
	/**
	 * signIn compares this value with each wizard's getProtocolName() using equals, so only an
	 * exact, case-sensitive match is chosen.
	 */
	private String protocolName = "Jabber";
	TextWatcher accountWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Only the trimmed text counts, so a field holding just spaces shows the disabled
			// background. Once the field is non-blank, the button becomes clickable.
			if(TextUtils.isEmpty(et_accout.getText().toString().trim())){
				bt_login.setBackgroundResource(R.drawable.bg_btn_login_disable);
			}else{
				bt_login.setClickable(true);
				bt_login.setBackgroundResource(R.drawable.bg_btn_lgoin_selector);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		app = (JitsiApplication) getApplication();
		findView();
	}
	
	private void findView() {
		tv_protocol = (TextView) findViewById(R.id.tv_protocol);
		bt_login = (TextView) findViewById(R.id.tv_login);
		bt_forget_pass = (TextView) findViewById(R.id.tv_forget_pass);
		et_accout = (ClearEditText) findViewById(R.id.et_account);
		et_accout.setTextSize(TypedValue.COMPLEX_UNIT_PX,TextUntils.getFontSize(this, 21));
		et_pass = (EditText) findViewById(R.id.et_pass);
		et_pass.setTextSize(TypedValue.COMPLEX_UNIT_PX,TextUntils.getFontSize(this, 21));
		
		findViewById(R.id.rl_back).setOnClickListener(this);
		bt_login.setOnClickListener(this);
		bt_forget_pass.setOnClickListener(this);
		tv_protocol.setOnClickListener(this);
		et_accout.addTextChangedListener(accountWatcher);
		// The button stays unclickable until the watcher sees a non-blank account.
		bt_login.setClickable(false);
		findViewById(R.id.rl_regist).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_forget_pass:
			startActivity(new Intent(this, FindPasswordActivity.class));
			break;
		case R.id.tv_protocol:
			startActivity(new Intent(this, UserActivity.class));
			break;
		case R.id.tv_login:
			L.i("click login");
			// When checkInput fails it has already shown its own message, so the click ends here.
			// With no network, a short toast is shown instead of sending the request.
			if (checkInput()) {
				if (HttpUtils.hasNetWork(this)) {
					loginRequst();
				}else {
					T.showShort(this, R.string.msg_no_connect);
				}
			}
			break;
		case R.id.rl_regist:
			startActivity(new Intent(this, RegistActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * The progress dialog is shown before posting, and LoginHandler dismisses it on both success
	 * and failure. The phone and password are trimmed, and the device fields are taken from the
	 * application object.
	 */
	private void loginRequst() {
		showDialog(this);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", et_accout.getText().toString().trim());
		map.put("password", et_pass.getText().toString().trim());
		map.put("device_id", app.getDevice_id());
		map.put("device_name", app.getDevice_name());
		map.put("push_token", app.getDevice_id());
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/login.html", map, new LoginHandler());
	}
	
	private class LoginHandler extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			dismiss();
			// A failure with no body is treated as a timeout and shown to the user. A failure that
			// has a body is only logged.
			if (responseBody == null ) {
				T.showShort(LoginActivity.this, R.string.msg_conn_timeout);
			}else {
				Log.i("Request Date : ", new String(responseBody));
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			dismiss();
			if (responseBody == null ) {
				T.showShort(LoginActivity.this, R.string.msg_conn_timeout);
			}else {
				Log.i("Request Date : ", new String(responseBody));
				try {
					JSONObject resultObj = new JSONObject(new String(responseBody));
					// status is read as a string. A value of 0 shows the server's reason text, and
					// 1 means success. Any other value leaves the screen open with no message, and
					// a missing key throws JSONException, which the catch below logs.
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(LoginActivity.this, resultObj.getString("reason"));
					}else if ("1".equals(resultObj.getString("status"))){
						// The stored phone, name, icon and id all come from the reply. signIn then
						// uses the returned id as its user name together with the typed password.
						app.setLogin(true);
						SPUtils.saveString(LoginActivity.this, "user_phone", resultObj.getString("phone"));
						SPUtils.saveString(LoginActivity.this, "user_pass", et_pass.getText().toString().trim());
						SPUtils.saveString(LoginActivity.this, "user_name", resultObj.getString("name"));
						SPUtils.saveString(LoginActivity.this, "icon", resultObj.getString("icon"));
						SPUtils.saveString(LoginActivity.this, "meilifang_user_id", resultObj.getString("id"));
						signIn(resultObj.getString("id"), et_pass.getText().toString().trim());//注册（登录）云点账号
						MainActivity.clickMyCallBack();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	
	/**
	 * Checks run in order and stop at the first problem, showing one toast: a blank account, then
	 * an account whose trimmed length is not 11 (10 digits fails, for example), then a blank
	 * password.
	 */
	private boolean checkInput(){
		if (TextUtils.isEmpty(et_accout.getText().toString().trim())) {
			T.showShort(this, "用户名不能为空");
		}else if (et_accout.getText().toString().trim().length() != 11) {
			T.showShort(this, "请输入有效的手机号码");
		}else if (TextUtils.isEmpty(et_pass.getText().toString().trim())) {
			T.showShort(this, "请输入密码");
		}else {
			return true;
		}
		return false;
	}
	
    /**
     * Finds the registration wizard for protocolName among the OSGi services and signs in with the
     * user name plus a fixed host suffix. Returns the resulting ProtocolProviderService, or null
     * when there is no wizard list, no matching wizard or a sign-in error.
     */
    private ProtocolProviderService signIn(String username, String password) {
    	ProtocolProviderService protocolProviderService = null;
    	BundleContext bundleContext = getBundlecontext();
        Logger logger = Logger.getLogger(LoginActivity.class);
        ServiceReference[] accountWizardRefs = null;
        try {
            // A null filter asks for every registered wizard. A syntax error is only logged and
            // leaves the array null, which leads to the no-wizard branch below.
            accountWizardRefs = bundleContext.getServiceReferences(
                    AccountRegistrationWizard.class.getName(),
                    null);
        } catch (InvalidSyntaxException ex) {
            logger.error("Error while retrieving service refs", ex);
        }
        if (accountWizardRefs != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found "
                    + accountWizardRefs.length + " already installed providers.");
            }
            AccountRegistrationWizard selectedWizard = null;
            // Takes the first wizard whose protocol matches; getService is called for each
            // reference checked up to that point.
            for (int i = 0; i < accountWizardRefs.length; i++) {
                AccountRegistrationWizard accReg
                    = (AccountRegistrationWizard) bundleContext
                        .getService(accountWizardRefs[i]);
                if (accReg.getProtocolName().equals(protocolName)) {
                    selectedWizard = accReg;
                    break;
                }
            }
            if (selectedWizard == null) {
                logger.warn("No wizard found for protocol name: " + protocolName);
                return protocolProviderService;
            }
            // Both wizard calls share this try block, so a failure in either one reaches the same
            // handlers.
            try {
                selectedWizard.setModification(false);
                protocolProviderService = selectedWizard.signin(username+"@"+"203.0.113.10", password);
            }
            catch (OperationFailedException e) {
                logger.error("Sign in operation failed.", e);
            } catch (Exception e) {
                logger.error("Exception while adding account: "
                    + e.getMessage(), e);
                AndroidUtils.showAlertDialog( this, R.string.service_gui_ERROR,
                    R.string.service_gui_ACCOUNT_CREATION_FAILED);
            }
            return protocolProviderService;
        }
        else {
            logger.error("No registered registration wizards found");
            return protocolProviderService;
        }
    }

	
		
}
