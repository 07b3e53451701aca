/*
 * Shows one topic, passed as JSON in the "content" extra, with a paged pull-to-refresh list of its
 * replies, and posts a new reply with up to five attached pictures. HTTP callbacks do not touch
 * the list directly; they send message codes to mHandler, which hides the loading panel, rebuilds
 * topicList from resultObj, or ends the refresh and settles the page counters. Selected pictures
 * live in the shared CheckImgBean; setData turns them into thumbnails in bmpList, which sendMes
 * Base64-encodes. A successful reply clears the input and reloads the list from page 0.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.DateUntil;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.util.Utils;
import org.jitsi.android.gui.widgets.ClearEditText;
import org.jitsi.android.gui.widgets.MyGridView;
import org.jitsi.android.util.GeneralTools;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话题详情与回复
 */
public class TopicRelayActivity extends OSGiActivity implements View.OnClickListener {
	private RelativeLayout rl;
	private PullToRefreshListView lv_reply;
	private MyGridView gv_image;
	private Context mContext;
	private JitsiApplication app;

	/**
	 * Message codes for mHandler. TopicHandler sends NEW_DATA before PREPARE_DATA, and messages
	 * run in order, so completedSuccess still sees loadMore set before initData clears it.
	 */
	private static final int PREPARE_DATA = 0x0010;
	private static final int NEW_DATA = 0x0011;
	private static final int OLD_DATA = 0x0012;
	private static final int DISMISS_DIALOG = 0x0013;

	/**
	 * page is the page being asked for, total is the page size, and currPage is the last page that
	 * loaded.
	 */
	private int page = 0, total = 20, currPage = page;
	/**
	 * refresh marks a pull-down or post-reply reload and loadMore marks a pull-up; initData uses
	 * them to choose between clearing and appending, then resets both.
	 */
	private boolean loadMore = false, refresh = false;
	private List<JSONObject> topicList;
	private TopicReplyAdapter adapter;
	private TopicReplyImageGridViewAdapter imageAdapter;
	private List<Bitmap> bmpList = new ArrayList<Bitmap>();
	/**
	 * resultObj holds the latest reply-list response until PREPARE_DATA reads it; dataObj is the
	 * topic itself.
	 */
	private JSONObject resultObj, dataObj;
	private ClearEditText et_content;
	private String content, topic_id;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_DIALOG:
				showOther();
				break;
			case PREPARE_DATA:
				initData();
				break;
			case NEW_DATA:
				completedSuccess();
				break;
			case OLD_DATA:
				completedFailed();
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_topic_reply);
		mContext = this;
		app = (JitsiApplication) getApplication();
		content = getIntent().getStringExtra("content");
		// initLocaldata must run before findView, whose initIndicator already sends the first
		// request using topic_id.
		initLocaldata();
		findView();
		// Clears pictures left in the shared picker state so the grid starts empty.
		CheckImgBean.getImgBean().getListImg().clear();
		setData();
	}

	private void initData() {
		if (topicList == null) {
			topicList = new ArrayList<JSONObject>();
		} else if (refresh || !loadMore) {
			topicList.clear();
		}
		try {
			JSONArray array = resultObj.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				topicList.add(array.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		refresh = false;
		loadMore = false;
		if (adapter == null) {
			// The adapter keeps this same topicList and also receives the topic JSON.
			adapter = new TopicReplyAdapter(topicList, dataObj, mContext, app);
			lv_reply.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void initIndicator() {
		// Image loading pauses while the list scrolls or flings.
		lv_reply.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		ILoadingLayout loadMoreil = lv_reply.getLoadingLayoutProxy(false, true);
		loadMoreil.setPullLabel("上拉加载更多");
		loadMoreil.setRefreshingLabel("正在加载");
		loadMoreil.setReleaseLabel("放开以加载");
		lv_reply.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("下拉刷新");
				page = 0;
				currPage = 0;
				refresh = true;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("加载更多");
				loadMore = true;
				page++;
				requestData();
			}
		});
		// Shows the refresh indicator and asks for the first page when the screen opens.
		lv_reply.setRefreshing(true);
		requestData();
	}

	private void requestData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("total", total);
		params.put("topic_id", topic_id);
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/topicReplyList.html", params, new TopicHandler());
	}

	private void initLocaldata() {
		// On bad JSON, topic_id stays null and the title stays unset.
		try {
			dataObj = new JSONObject(content);
			((TextView) findViewById(R.id.tv_title)).setText(dataObj.getString("name") + "的话题");
			topic_id = dataObj.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void findView() {
		rl = (RelativeLayout) findViewById(R.id.rl);
		et_content = (ClearEditText) findViewById(R.id.et_content);
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.rl_send).setOnClickListener(this);
		findViewById(R.id.rl_add_image).setOnClickListener(this);
		gv_image = (MyGridView) findViewById(R.id.gv_image);
		gv_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on a thumbnail opens the preview; any later position below 5 opens the
				// picture picker.
				if (position < CheckImgBean.getImgBean().getListImg().size()) {
					startActivity(new Intent(mContext, ImgPreviewActivity.class));
				} else if (position < 5) {
					CheckImgBean.showOption(TopicRelayActivity.this);
				}
			}
		});
		lv_reply = (PullToRefreshListView) findViewById(R.id.lv_reply);
		lv_reply.setMode(PullToRefreshBase.Mode.BOTH);
		initIndicator();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_send:
			if (loginState(mContext, app)) {
				// Text that is only whitespace counts as empty, and nothing is sent.
				if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
					T.showShort(mContext, "请输入回复内容");
					break;
				}
				// The loading panel stays up until ReplyHandler sends DISMISS_DIALOG.
				showLoading();
				sendMes();
			}
			break;
		case R.id.rl_add_image:
			// Five pictures at most; the same limit applies to the grid's picker position.
			if (CheckImgBean.getImgBean().getListImg().size() < 5) {
				CheckImgBean.showOption(this);
			} else {
				T.showShort(mContext, "最多选取5张图片");
			}
			break;
		case R.id.rl_back:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CheckImgBean.getImgBean().addPhoto(requestCode, resultCode);
		// 选图界面直接改动已选图片，取消返回时也要重建
		setData();
	}

	/**
	 * 先删去待删除的图片，再重建图片列表
	 */
	public void setData() {
		// removeMarked drops the pictures marked for removal and returns the paths that remain;
		// the thumbnails are rebuilt from those.
		List<String> listImg = CheckImgBean.getImgBean().removeMarked();
		bmpList.clear();
		for (String path : listImg) {
			bmpList.add(Utils.AbbreviationsIcon(path));
		}
		// With no pictures, the grid is hidden.
		gv_image.setVisibility(listImg.isEmpty() ? View.GONE : View.VISIBLE);
		// The adapter wraps bmpList itself, so clearing and refilling the list and then notifying
		// is enough.
		if (imageAdapter == null) {
			imageAdapter = new TopicReplyImageGridViewAdapter(this, app, bmpList);
			gv_image.setAdapter(imageAdapter);
		} else {
			imageAdapter.notifyDataSetChanged();
		}
	}

	private void sendMes() {
		StringBuilder images = new StringBuilder();
		// Each thumbnail becomes Base64 without line breaks, joined by commas; Base64 uses no
		// commas, so two pictures give "A,B", which splits cleanly.
		for (Bitmap bmp : bmpList) {
			images.append(images.length() > 0 ? "," : "")
					.append(Base64.encodeToString(GeneralTools.bitmap2Bytes(bmp), Base64.NO_WRAP));
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", getUserSp().getString("user_phone", ""));
		params.put("password", getUserSp().getString("user_pass", ""));
		params.put("topic_id", topic_id);
		params.put("reply_content", et_content.getText().toString().trim());
		// The value is a StringBuilder; HttpUtils.post turns each value into a string.
		params.put("images", images);
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/topicReply.html", params, new ReplyHandler());
	}

	/**
	 * loadMore is left set here, and initData, which runs next, clears it. Example: currPage is 1,
	 * a pull-up asks for page 2, and success makes currPage 2.
	 */
	private void completedSuccess() {
		if (loadMore) {
			currPage++;
		}
		lv_reply.onRefreshComplete();
		lv_reply.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	/**
	 * A failed pull-up sends page back to currPage, so the same page is asked for next time.
	 */
	private void completedFailed() {
		if (loadMore) {
			page = currPage;
			loadMore = false;
		}
		lv_reply.onRefreshComplete();
		lv_reply.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	private class TopicHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The loading panel hides on every reply.
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
				return;
			}
			Log.i("Request Success Date : ", new String(responseBody));
			try {
				resultObj = new JSONObject(new String(responseBody));
				if ("0".equals(resultObj.getString("status"))) {
					mHandler.sendEmptyMessage(OLD_DATA);
					T.showShort(mContext, resultObj.getString("reason"));
				} else if ("1".equals(resultObj.getString("status"))) {
					// An empty extra page is handled as a failure, so page rolls back and the list
					// is left as it is.
					if (loadMore && resultObj.getJSONArray("data").length() <= 0) {
						T.showShort(mContext, "没有更多数据了");
						mHandler.sendEmptyMessage(OLD_DATA);
					} else {
						// The order matters; see the message codes above.
						mHandler.sendEmptyMessage(NEW_DATA);
						mHandler.sendEmptyMessage(PREPARE_DATA);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(OLD_DATA);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			mHandler.sendEmptyMessage(OLD_DATA);
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
	}

	private class ReplyHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
				return;
			}
			Log.i("Request Success Date : ", new String(responseBody));
			try {
				JSONObject obj = new JSONObject(new String(responseBody));
				if ("0".equals(obj.getString("status"))) {
					T.showShort(mContext, obj.getString("reason"));
				} else if ("1".equals(obj.getString("status"))) {
					et_content.setText("");
					CheckImgBean.getImgBean().getListImg().clear();
					setData();
					// Resets to page 0 with refresh set, so initData replaces the list with the
					// fresh first page.
					page = 0;
					currPage = 0;
					refresh = true;
					loadMore = false;
					requestData();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
	}

	@Override
	protected void showLoading() {
		rl.setVisibility(View.VISIBLE);
		lv_reply.setVisibility(View.GONE);
	}

	@Override
	protected void showOther() {
		rl.setVisibility(View.GONE);
		lv_reply.setVisibility(View.VISIBLE);
	}
}
