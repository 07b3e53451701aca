/*
 * Composes and posts a forum topic with a title, body text and up to five images. The chosen image
 * paths live in the shared CheckImgBean singleton. onCreate clears it, and setData, run at start
 * and after every picker result, removes marked paths, decodes the rest into bmpList and refreshes
 * the grid. Publish checks login, title and content, then sendMes posts the credentials, text and
 * images. On status "1" the singleton is reset and RESULT_OK is returned.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.util.Utils;
import org.jitsi.android.gui.widgets.MyGridView;
import org.jitsi.android.util.GeneralTools;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布话题
 */
public class PublishTopicActivity extends OSGiActivity implements View.OnClickListener {
	private Context mContext;
	private JitsiApplication app;
	private EditText et_title, et_content;
	private MyGridView gv_image;
	private PublishImageGridViewAdapter adapter;
	/**
	 * Decoded in the same order as CheckImgBean's path list, so the grid positions below its size
	 * match the chosen images one to one.
	 */
	private List<Bitmap> bmpList = new ArrayList<Bitmap>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_publish_topic);
		mContext = this;
		app = (JitsiApplication) getApplication();
		findView();
		// Clearing the shared list before setData makes a new post start with no images left from
		// an earlier visit.
		CheckImgBean.getImgBean().getListImg().clear();
		setData();
	}

	private void findView() {
		((TextView) findViewById(R.id.tv_title)).setText("发贴");
		et_title = (EditText) findViewById(R.id.et_title);
		et_content = (EditText) findViewById(R.id.et_content);
		findViewById(R.id.rl_back).setOnClickListener(this);
		TextView tv_publish = (TextView) findViewById(R.id.tv_publish);
		tv_publish.setVisibility(View.VISIBLE);
		tv_publish.setText("发布");
		tv_publish.setOnClickListener(this);
		gv_image = (MyGridView) findViewById(R.id.gv_image);
		gv_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions below the image count open the preview. A position past the images but
				// below 5 opens the image options. For example, with 2 images, positions 0 and 1
				// preview, position 2 opens the options, and position 5 does nothing.
				if (position < CheckImgBean.getImgBean().getListImg().size()) {
					startActivity(new Intent(mContext, ImgPreviewActivity.class));
				} else if (position < 5) {
					CheckImgBean.showOption(PublishTopicActivity.this);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_publish:
			// Login is checked first; if it fails, the click ends without the title or content
			// being checked.
			if (!loginState(mContext, app)) {
				break;
			} else if (TextUtils.isEmpty(et_title.getText().toString().trim())) {
				T.showShort(mContext, "请输入标题");
			} else if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
				T.showShort(mContext, "请输入内容");
			} else {
				sendMes();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The codes go to CheckImgBean before the grid is rebuilt, so setData sees the updated
		// selection.
		CheckImgBean.getImgBean().addPhoto(requestCode, resultCode);
		// 选图界面直接改动已选图片，取消返回时也要重建
		setData();
	}

	/**
	 * 先删去待删除的图片，再重建图片列表
	 */
	public void setData() {
		// Marked paths are removed from the shared list first. Only the paths that remain are
		// decoded.
		List<String> listImg = CheckImgBean.getImgBean().removeMarked();
		// bmpList is cleared and rebuilt in place because the adapter was created with this same
		// list object; notifyDataSetChanged then shows the new contents.
		bmpList.clear();
		for (String path : listImg) {
			bmpList.add(Utils.AbbreviationsIcon(path));
		}
		if (adapter == null) {
			adapter = new PublishImageGridViewAdapter(this, app, bmpList);
			gv_image.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void sendMes() {
		showDialog(mContext);
		StringBuilder images = new StringBuilder();
		for (Bitmap bmp : bmpList) {
			// Each bitmap becomes one Base64 string without line breaks, and a comma goes before
			// every string except the first. For example, two images give "A,B", and no images
			// give an empty value.
			images.append(images.length() > 0 ? "," : "")
					.append(Base64.encodeToString(GeneralTools.bitmap2Bytes(bmp), Base64.NO_WRAP));
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		map.put("title", et_title.getText().toString().trim());
		map.put("text_content", et_content.getText().toString().trim());
		map.put("images", images);
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/submitTopic.html", map, new TopicHandler());
	}

	private class TopicHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			dismiss();
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
				return;
			}
			Log.i("Request Date : ", new String(bytes));
			try {
				JSONObject resultObj = new JSONObject(new String(bytes));
				if ("0".equals(resultObj.getString("status"))) {
					T.showShort(mContext, resultObj.getString("reason"));
				} else if ("1".equals(resultObj.getString("status"))) {
					// Resetting the shared list and its count after a successful post keeps the
					// next compose screen from starting with these images.
					CheckImgBean.getImgBean().getListImg().clear();
					CheckImgBean.getImgBean().mCount = 0;
					setResult(RESULT_OK);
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
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Date : ", new String(bytes));
			}
		}
	}
}
