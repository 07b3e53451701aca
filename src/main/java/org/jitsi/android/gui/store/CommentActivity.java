/*
 * Lets a logged-in user submit a text review for one order. The order id comes from the launching
 * intent. On submit, the code checks login, then that the content is not empty, then the network.
 * submitComment then posts the stored phone and password, the order id and the trimmed content.
 * CommentHandler reads the JSON reply: status "0" shows the server's reason, and status "1" shows
 * a success toast, sets RESULT_OK and closes the screen.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.T;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价订单
 */
public class CommentActivity extends OSGiActivity implements View.OnClickListener {
	private static final String TAG = "CommentActivity";
	private Context mContext;
	private JitsiApplication app;
	/**
	 * Read from the "order_id" intent extra and sent unchanged in the request.
	 */
	private String order_id;
	private EditText et_content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		mContext = this;
		app = (JitsiApplication) getApplication();
		order_id = getIntent().getStringExtra("order_id");
		((TextView) findViewById(R.id.tv_title)).setText("评价");
		et_content = (EditText) findViewById(R.id.et_content);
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
				// When loginState returns false, submit stops here, and this method shows no
				// message of its own.
				if (!loginState(mContext, app)) {
					return;
				}
				// Empty content is checked before the network, so blank text never triggers a
				// request. The text is trimmed, so content made only of spaces counts as empty.
				if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
					T.showShort(mContext, "请输入评价内容");
				} else if (HttpUtils.hasNetWork(mContext)) {
					submitComment();
				} else {
					T.showShort(mContext, R.string.msg_no_connect);
				}
				break;
		}
	}

	private void submitComment() {
		// The progress dialog opened here is closed by dismiss() at the start of both handler
		// callbacks, whatever the reply.
		showDialog(mContext);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		map.put("order_id", order_id);
		map.put("content", et_content.getText().toString().trim());
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/submitComment.html", map, new CommentHandler());
	}

	private class CommentHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			dismiss();
			// A successful call with no body is reported as a connection timeout.
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Date : ", new String(bytes));
				try {
					JSONObject resultObj = new JSONObject(new String(bytes));
					// Any status other than "0" or "1" is ignored silently; the dialog is already
					// gone and the screen stays open.
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(mContext, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						T.showShort(mContext, "评价成功");
						setResult(RESULT_OK);
						finish();
					}
				} catch (JSONException e) {
					// Malformed JSON is only logged, so the user sees no message and can submit
					// again.
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
			dismiss();
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Date : ", new String(bytes));
			}
		}
	}
}
