/*
 * Shows one question with its paged replies and lets a logged-in user post a new reply. onCreate
 * parses the question from the "content" extra, then findView wires the pull-to-refresh list and
 * initIndicator starts the first requestData. QuestionHandler parses each response into resultObj
 * and posts messages to mHandler, which run completedSuccess or completedFailed to settle paging
 * and then initData to copy the "data" array into qeuestionList. The page, currPage, loadMore and
 * refresh fields are shared across these steps, and a successful reply resets them to reload the
 * first page.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import org.jitsi.android.gui.widgets.ClearEditText;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionReplyActivity extends OSGiActivity implements
		View.OnClickListener {
	private final static String tag = QuestionReplyActivity.class
			.getSimpleName();
	private RelativeLayout rl, rl_send;
	private PullToRefreshListView lv_reply;
	private Context mContext;
	private JitsiApplication app;

	private static final int PREPARE_DATA = 0x0010;
	private static final int NEW_DATA = 0x0011;
	private static final int OLD_DATA = 0x0012;
	private static final int DISMISS_DIALOG = 0x0013;

	/**
	 * page is the page being requested, currPage the last one loaded, and total the page size sent
	 * with each request. Example: from page 0 a pull-up makes page 1; a success sets currPage to
	 * 1, a failure sets page back to 0.
	 */
	private int page = 0, total = 20, currPage = page;
	/**
	 * loadMore marks a pull-up in progress and refresh a pull-down or post-reply reload;
	 * initListView clears both once the data is applied.
	 */
	private boolean loadMore = false, refresh = false;
	private List<JSONObject> qeuestionList;
	private QuestionReplyAdapter adapter;
	/**
	 * resultObj holds the last response parsed by either handler and is read by initData; dataObj
	 * is the question itself, handed to the adapter for the header row.
	 */
	private JSONObject resultObj, dataObj;
	private ClearEditText et_content;
	private String content, question_id;

	/**
	 * Messages run in the order they were sent, so NEW_DATA followed by PREPARE_DATA runs
	 * completedSuccess before initData.
	 */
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
		setContentView(R.layout.a_question_reply);
		mContext = this;
		app = (JitsiApplication) getApplication();
		content = getIntent().getStringExtra("content");
		initLocaldata();
		findView();
	}

	/**
	 * The list is cleared for a refresh or a first-page load and kept only when appending a
	 * further page. Without a "data" key nothing is added; a JSONException partway keeps the
	 * entries added before it.
	 */
	private void initData() {
		if (qeuestionList == null) {
			qeuestionList = new ArrayList<JSONObject>();
		} else {
			if (refresh || !loadMore) {
				qeuestionList.clear();
			}
		}
		if (resultObj.has("data")) {
			JSONArray array;
			try {
				array = resultObj.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					qeuestionList.add(array.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initListView();
	}

	/**
	 * The adapter is built once over qeuestionList, so later loads only need notifyDataSetChanged.
	 */
	private void initListView() {
		refresh = false;
		loadMore = false;
		if (adapter == null) {
			adapter = new QuestionReplyAdapter(qeuestionList, dataObj, mContext, app);
			lv_reply.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void initIndicator() {
		lv_reply.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		// The (false, true) arguments select only the bottom loading layout, so these labels apply
		// to the pull-up load.
		ILoadingLayout loadMoreil = lv_reply.getLoadingLayoutProxy(false, true);
		loadMoreil.setPullLabel("上拉加载更多");
		loadMoreil.setRefreshingLabel("正在加载");
		loadMoreil.setReleaseLabel("放开以加载");
		lv_reply.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				L.i("下拉刷新");
				// Restarts from page 0 and sets refresh so initData replaces the list instead of
				// appending.
				page = 0;
				currPage = 0;
				refresh = true;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				L.i("加载更多");
				loadMore = true;
				// page advances before the request; currPage follows only after a non-empty
				// success.
				page++;
				requestData();
			}
		});
		// Shows the refreshing indicator and loads the first page without waiting for a user pull.
		lv_reply.setRefreshing(true);
		requestData();
	}

	private void requestData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("total", total);
		params.put("question_id", question_id);
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/questionReplyList.html", params,
				new QuestionHandler());
	}

	/**
	 * Runs before findView; on a JSONException the title and question_id stay unset.
	 */
	private void initLocaldata() {
		try {
			dataObj = new JSONObject(content);
			TextView tv_title = (TextView) findViewById(R.id.tv_title);
			tv_title.setText(dataObj.getString("name")+"的提问");
			question_id = dataObj.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void findView() {
		rl = (RelativeLayout) findViewById(R.id.rl);
		et_content = (ClearEditText) findViewById(R.id.et_content);
		findViewById(R.id.rl_back).setOnClickListener(this);		
		findViewById(R.id.rl_send).setOnClickListener(this);
		lv_reply = (PullToRefreshListView) findViewById(R.id.lv_reply);
		initIndicator();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_send:
			// Only when loginState returns true is the text checked and sent; the break on empty
			// text leaves the switch before the loading overlay appears.
			if(loginState(mContext, app)){
				String text = et_content.getText().toString().trim();
				if (TextUtils.isEmpty(text)) {
					T.showShort(mContext, "请输入回复内容");
					break;
				}
				// Hides the list behind the rl overlay until a handler posts DISMISS_DIALOG.
				showLoading();
				sendMes();
			}
			break;
		case R.id.rl_back:
			finish();
			break;
		}
	}

	private void sendMes() {
		Map<String, Object> params = new HashMap<String, Object>();
		// Phone and password come from the user preferences, with "" when absent.
		params.put("phone", getUserSp().getString("user_phone", ""));
		params.put("password", getUserSp().getString("user_pass", ""));
		params.put("reply_content", et_content.getText().toString().trim());
		params.put("question_id",question_id);
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/questionReply.html", params,
				new ReplyHandler());
	}

	private void completedSuccess() {
		// Advances currPage only for load-more, since a refresh already reset it to 0; it must run
		// before initData, which clears loadMore.
		if (loadMore) {
			currPage++;
		}
		lv_reply.onRefreshComplete();
		lv_reply.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUntil.getCurrentDateTime());
	}

	private void completedFailed() {
		// Rolls back the page advanced in onPullUpToRefresh so the next pull-up asks for the same
		// page again.
		if (loadMore) {
			page = currPage;
			loadMore = false;
		}
		lv_reply.onRefreshComplete();
		lv_reply.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUntil.getCurrentDateTime());
	}

	private class QuestionHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// Posted on every response so the loading overlay always gives way to the list.
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					resultObj = new JSONObject(new String(responseBody));
					// Status "0" ends the refresh and shows the server's reason; status "1"
					// carries data.
					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(mContext, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						if (loadMore) {
							// An empty page on load-more counts as the end: OLD_DATA rolls page
							// back and the list stays as it was.
							if (resultObj.getJSONArray("data").length() <= 0) {
								T.showShort(mContext, "没有更多数据了");
								mHandler.sendEmptyMessage(OLD_DATA);
							} else {
								// NEW_DATA must come before PREPARE_DATA so completedSuccess sees
								// loadMore before initListView clears it.
								mHandler.sendEmptyMessage(NEW_DATA);
								mHandler.sendEmptyMessage(PREPARE_DATA);
							}
						} else {
							mHandler.sendEmptyMessage(NEW_DATA);
							mHandler.sendEmptyMessage(PREPARE_DATA);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(OLD_DATA);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			// A failed request rolls back any load-more paging and ends the refresh indicator.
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
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					resultObj = new JSONObject(new String(responseBody));
					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(mContext, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						// After a posted reply, clears the input and reloads page 0 as a refresh
						// so the new reply appears in the replaced list.
						et_content.setText("");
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
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
	}

	/**
	 * showLoading and showOther switch between the rl overlay and the reply list.
	 */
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
