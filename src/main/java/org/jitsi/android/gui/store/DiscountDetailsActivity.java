/*
 * Shows the details of one service project. onCreate reads project_id, service_type and a cover
 * URL from the intent, binds the views, shows the cover, and calls requestData if there is a
 * network. ProjectHandler parses the JSON reply, and on status "1" initData fills in the name,
 * prices, sales count, discount text, description, service info and an optional shop line. Tapping
 * the info row opens RegistWebActivity, passing this class's tag and the project id.
 */
package org.jitsi.android.gui.store;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠详情(到店项目)
 */
public class DiscountDetailsActivity extends OSGiActivity implements View.OnClickListener {
	/**
	 * Besides logging, this value is sent as the "type" extra to RegistWebActivity, so renaming it
	 * changes what that screen receives.
	 */
	private static final String TAG = "DiscountDetailsActivity";
	private String project_id;
	/**
	 * Chooses the endpoint in requestData. "1" selects the artificer project info, and any other
	 * value, including null, selects the shop project info.
	 */
	private String service_type;
	private ImageView iv_cover;
	private MyTextView tv_name, tv_present_price, tv_saled_num, tv_webview, tv_description, tv_service_info, tv_address;
	private TextView tv_original_price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discount_details);
		project_id = getIntent().getStringExtra("project_id");
		service_type = getIntent().getStringExtra("service_type");
		findView();
		// The cover comes from the intent rather than the reply, so it shows even without a
		// network or when the request fails.
		AppUtils.displayImage(iv_cover, getIntent().getStringExtra("cover"));
		if (HttpUtils.hasNetWork(this)) {
			requestData();
		} else {
			T.showShort(this, R.string.msg_no_connect);
		}
	}

	private void findView() {
		((TextView) findViewById(R.id.tv_title)).setText("优惠详情");
		iv_cover = (ImageView) findViewById(R.id.iv_cover);
		tv_name = (MyTextView) findViewById(R.id.tv_name);
		tv_present_price = (MyTextView) findViewById(R.id.tv_present_price);
		tv_original_price = (TextView) findViewById(R.id.tv_original_price);
		// Draws the original price crossed out, next to the present price.
		tv_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tv_saled_num = (MyTextView) findViewById(R.id.tv_saled_num);
		tv_webview = (MyTextView) findViewById(R.id.tv_webview);
		tv_description = (MyTextView) findViewById(R.id.tv_description);
		tv_service_info = (MyTextView) findViewById(R.id.tv_service_info);
		tv_address = (MyTextView) findViewById(R.id.tv_address);
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.rl_info).setOnClickListener(this);
	}

	private void requestData() {
		showDialog(this);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("project_id", project_id);
		// For example, service_type "1" posts to artificerProjectInfo.html, while "2" or a missing
		// extra posts to shopProjectInfo.html, both with the same project_id parameter.
		String url = "1".equals(service_type) ? "artificerProjectInfo" : "shopProjectInfo";
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/" + url + ".html", map, new ProjectHandler());
	}

	/**
	 * Throws as soon as a required field is missing. The caller only logs the exception, and views
	 * set before that point keep their new text.
	 */
	private void initData(JSONObject dataObj) throws JSONException {
		String discount_type = dataObj.getString("discount_type");
		String discount_content = dataObj.getString("discount_content");
		// Empty content takes priority over the type. For example, type "1" with content "50"
		// shows a 50 yuan cash discount, type "2" with "50" shows a 50 yuan coupon, other types
		// show the raw content, and type "1" with "" shows that there is no discount.
		if (TextUtils.isEmpty(discount_content))
			tv_webview.setText("暂无优惠");
		else if ("1".equals(discount_type))
			tv_webview.setText(discount_content + "元现金优惠");
		else if ("2".equals(discount_type))
			tv_webview.setText(discount_content + "元优惠卷");
		else
			tv_webview.setText(discount_content);
		tv_name.setText(dataObj.getString("name"));
		tv_present_price.setText("￥" + dataObj.getString("present_price"));
		tv_original_price.setText("￥" + dataObj.getString("original_price"));
		tv_saled_num.setText("已售 " + dataObj.getString("order_num"));
		tv_description.setText(dataObj.getString("description"));
		tv_service_info.setText(dataObj.getString("service_info"));
		// The shop object is optional. Without it, the address view keeps its text from the
		// layout.
		if (dataObj.has("shop")) {
			JSONObject shop = dataObj.getJSONObject("shop");
			tv_address.setText(shop.getString("name") + "\n" + shop.getString("address"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_back:
				finish();
				break;
			case R.id.rl_info:
				// The web screen gets only the project id, not service_type.
				startActivity(new Intent(this, RegistWebActivity.class).putExtra("type", TAG).putExtra("project_id", project_id));
				break;
		}
	}

	private class ProjectHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			dismiss();
			if (bytes == null) {
				T.showShort(DiscountDetailsActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					JSONObject resultObj = new JSONObject(new String(bytes));
					// Status "0" shows the server's reason. Only status "1" fills the views, and
					// any other status leaves them as laid out.
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(DiscountDetailsActivity.this, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						initData(resultObj.getJSONObject("data"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
			dismiss();
			if (bytes == null) {
				T.showShort(DiscountDetailsActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}
}
