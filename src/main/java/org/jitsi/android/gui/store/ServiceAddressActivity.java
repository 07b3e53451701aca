/*
 * Collects a service address from two input fields and returns it to the caller. findView prefills
 * the first field from the stored default address. Submitting requires that field to be non-empty,
 * then joins both trimmed fields into the "address" extra.
 */
package org.jitsi.android.gui.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.util.TextUntils;
import org.jitsi.android.gui.widgets.ClearEditText;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;

public class ServiceAddressActivity extends OSGiActivity implements View.OnClickListener {
	/**
	 * Used as the result code, not as a request code, so callers must compare resultCode with 100
	 * rather than with RESULT_OK.
	 */
	public static final int ADDRESS_CODE = 100;
	private ClearEditText et_add;
	private ClearEditText et_add_detail;
	private TextView tv_submit;
	
	private static final String TAG = "ServiceAddressActivity";
	private JitsiApplication app;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (JitsiApplication) getApplication();
		setContentView(R.layout.activity_service_address);
		
		findView();
	}
	
	private void findView() {
		et_add = (ClearEditText)findViewById(R.id.et_add);
		et_add.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this,21));
		et_add_detail = (ClearEditText)findViewById(R.id.et_add_detail);
		et_add_detail.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this,21));
		tv_submit = (TextView)findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
		findViewById(R.id.rl_back).setOnClickListener(this);
		et_add.setText(getUserSp().getString("address_default", ""));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_submit:
			//null check
			if (TextUtils.isEmpty(et_add.getText().toString().trim())) {
				T.showShort(ServiceAddressActivity.this, "请填写服务地址");
				break;
			}			
			Intent data = new Intent();
			// The two parts are joined with no separator: "Main St" and "Room 3" become "Main
			// StRoom 3".
			data.putExtra("address", et_add.getText().toString().trim()+et_add_detail.getText().toString().trim());
			setResult(ADDRESS_CODE,data);
			finish();
			break;
		}
		
	}
	

}
