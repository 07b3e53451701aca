/*
 * Confirms and submits a booking. The launching intent supplies the time, address, service type,
 * cover URL and the project as a JSON string; onCreate displays these and keeps the parsed project
 * in dataObj. Submit, once loginState passes, calls requestOrder. It posts the stored phone and
 * password, the project id and the intent values. OrderHandler shows the server's reason on status
 * "0", and on status "1" shows a success toast and closes the screen.
 */
package org.jitsi.android.gui.store;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.T;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单：项目、预约时间、服务地址，确认后提交订单
 */
public class EnsureOrderActivity extends OSGiActivity implements View.OnClickListener {
	private JitsiApplication app;
	/**
	 * Parsed from the "data" extra in onCreate and read again by requestOrder. If the text is not
	 * valid JSON, the assignment never happens and this stays null.
	 */
	private JSONObject dataObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ensure_order);
		app = (JitsiApplication) getApplication();
		((TextView) findViewById(R.id.tv_title)).setText("确认订单");
		((TextView) findViewById(R.id.tv_time)).setText(getIntent().getStringExtra("time"));
		((TextView) findViewById(R.id.tv_order_address)).setText(getIntent().getStringExtra("address"));
		AppUtils.displayImage((ImageView) findViewById(R.id.iv_cover), getIntent().getStringExtra("cover"));
		try {
			// If the parse succeeds but "name" or "present_price" is missing, dataObj is still
			// set; only the views after the failing field stay blank.
			dataObj = new JSONObject(getIntent().getStringExtra("data"));
			((TextView) findViewById(R.id.tv_name)).setText(dataObj.getString("name"));
			((TextView) findViewById(R.id.tv_price)).setText("￥" + dataObj.getString("present_price"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.tv_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_submit:
			// The order is sent only when loginState returns true.
			if (loginState(this, app)) {
				requestOrder();
			}
			break;
		}
	}

	private void requestOrder() {
		showDialog(this);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		// optString returns an empty string when the project has no id, so the request still goes
		// out.
		map.put("project_id", dataObj.optString("id"));
		// Time, address and service type are read from the intent again at submit time, so they
		// match what onCreate displayed.
		map.put("time", getIntent().getStringExtra("time"));
		map.put("address", getIntent().getStringExtra("address"));
		map.put("service_type", getIntent().getStringExtra("service_type"));
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/submitOrder.html", map, new OrderHandler());
	}

	private class OrderHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			dismiss();
			if (bytes == null) {
				T.showShort(EnsureOrderActivity.this, R.string.msg_conn_timeout);
				return;
			}
			Log.i("Request Success Date : ", new String(bytes));
			try {
				JSONObject jb = new JSONObject(new String(bytes));
				if ("0".equals(jb.getString("status"))) {
					T.showShort(EnsureOrderActivity.this, jb.getString("reason"));
				} else if ("1".equals(jb.getString("status"))) {
					T.showShort(EnsureOrderActivity.this, "预约成功，可在我的订单中查看");
					// No result code is set, so the caller receives the default RESULT_CANCELED
					// even after a successful booking.
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
			dismiss();
			if (bytes == null) {
				T.showShort(EnsureOrderActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}
}
