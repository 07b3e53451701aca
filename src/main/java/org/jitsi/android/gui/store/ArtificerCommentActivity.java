/*
 * Shows a technician's reviews, fetched 20 at a time by a POST that carries the technician id from
 * the intent. Pulling down reloads page 0 and replaces the list; pulling up asks for the next page
 * and appends it. Every request ends in completed, which keeps page and currPage in step, stops
 * the refresh indicator and stamps the update time. The response handler fills commentList, which
 * the adapter reads.
 */
package org.jitsi.android.gui.store;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.DateUntil;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.T;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 技师的评价列表
 */
public class ArtificerCommentActivity extends OSGiActivity implements View.OnClickListener {
	private JitsiApplication app;
	private String artificer_id;
	private PullToRefreshListView lv_comment;
	private ArtificerCommentAdapter adapter;
	private List<JSONObject> commentList = new ArrayList<JSONObject>();
	/**
	 * page is the page being requested and currPage the last one loaded; they differ only while a
	 * load-more request is in flight, e.g. currPage 2 and page 3.
	 */
	private int page = 0, total = 20, currPage = page;
	/**
	 * True only during a pull-up request; it decides both whether the reply is appended or
	 * replaces the list and how completed adjusts the pages.
	 */
	private boolean loadMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitvity_comment);
		app = (JitsiApplication) getApplication();
		artificer_id = getIntent().getStringExtra("id");
		((TextView) findViewById(R.id.tv_title)).setText("评价");
		findViewById(R.id.rl_back).setOnClickListener(this);
		lv_comment = (PullToRefreshListView) findViewById(R.id.lv_comment);
		// Both pull directions are enabled; the labels below apply to the pull-up end only.
		lv_comment.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout loadMoreil = lv_comment.getLoadingLayoutProxy(false, true);
		loadMoreil.setPullLabel("上拉加载更多");
		loadMoreil.setRefreshingLabel("放开以加载");
		loadMoreil.setReleaseLabel("正在加载");
		lv_comment.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resets paging; loadMore stays false, so the reply replaces the list.
				page = 0;
				currPage = 0;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore = true;
				page++;
				requestData();
			}
		});
		adapter = new ArtificerCommentAdapter(this, commentList, app);
		lv_comment.setAdapter(adapter);
		requestData();
	}

	private void requestData() {
		// Without a network no request is sent, but completed still runs so the indicator stops
		// and a pending page advance is undone.
		if (!HttpUtils.hasNetWork(this)) {
			T.showShort(this, R.string.msg_no_connect);
			completed(false);
			return;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("artificer_id", artificer_id);
		map.put("page", page);
		map.put("total", total);
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/artificerCommentList.html", map, new CommentHandler());
	}

	private void completed(boolean success) {
		if (loadMore) {
			// After a pull-up, success confirms the new page (currPage 2 → 3) and failure rolls
			// page back (3 → 2), so the next pull-up asks for the same page again.
			if (success) currPage++;
			else page = currPage;
		}
		loadMore = false;
		lv_comment.onRefreshComplete();
		lv_comment.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_back) {
			finish();
		}
	}

	private class CommentHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			// A success call with no body is treated as a timeout.
			if (bytes == null) {
				T.showShort(ArtificerCommentActivity.this, R.string.msg_conn_timeout);
				completed(false);
				return;
			}
			Log.i("Request Success Date : ", new String(bytes));
			try {
				JSONObject resultObj = new JSONObject(new String(bytes));
				// Status "0" shows the server's reason and counts as a failure; status "1" carries
				// the data array.
				if ("0".equals(resultObj.getString("status"))) {
					T.showShort(ArtificerCommentActivity.this, resultObj.getString("reason"));
					completed(false);
				} else if ("1".equals(resultObj.getString("status"))) {
					JSONArray array = resultObj.getJSONArray("data");
					// A refresh replaces the list; a load-more that returns an empty array shows
					// the no-more-data message, still counts as a success, and so advances
					// currPage.
					if (!loadMore) {
						commentList.clear();
					} else if (array.length() <= 0) {
						T.showShort(ArtificerCommentActivity.this, "没有更多数据了");
					}
					for (int i = 0; i < array.length(); i++) {
						commentList.add(array.getJSONObject(i));
					}
					adapter.notifyDataSetChanged();
					completed(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
			if (bytes == null) {
				T.showShort(ArtificerCommentActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
			// Any failure rolls back a pending page advance.
			completed(false);
		}
	}
}
