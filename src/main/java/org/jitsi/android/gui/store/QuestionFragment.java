/*
 * Shows a searchable, paged list of questions, with pull down to refresh and pull up to load more.
 * Every request goes through requestData with the current page, page size and search text.
 * QuestionHandler parses the reply and posts messages to mHandler, which applies the results.
 * PREPARE_DATA replaces or extends the list, NEW_DATA commits the page number, OLD_DATA rolls it
 * back, and DISMISS_DIALOG swaps the loading view for the content. The first load runs from
 * lazyLoad once the view exists and the fragment is visible.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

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
import org.jitsi.service.osgi.OSGiFragment;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 美丽问答
 */
public class QuestionFragment extends OSGiFragment {

	private View view;
	private ClearEditText et_search;
	private PullToRefreshListView lv_question;
	private QuestionListAdapter adapter;
	private LinearLayout ll_content;
	private RelativeLayout rl;
	private JitsiApplication app;
	private Context mContext;
	/**
	 * page is the page being requested, total is the page size, and currPage is the last page that
	 * loaded successfully. Load more asks for currPage + 1, and only a success copies page into
	 * currPage. So after a failed or empty load, the next pull asks for the same page again.
	 */
	private int page = 0, total = 20, currPage = page;
	/**
	 * Set before a request and read by initData. refresh, or loadMore being false, replaces the
	 * list; loadMore alone appends to it. initData clears both flags afterwards.
	 */
	private boolean loadMore = false, refresh = false;
	/**
	 * The last parsed reply. QuestionHandler writes it and initData reads it later, when
	 * PREPARE_DATA is handled.
	 */
	private JSONObject resultObj;
	private List<JSONObject> questionList;
	/**
	 * Set only once the view is inflated, so lazyLoad never touches views before findView has
	 * bound them.
	 */
	private boolean isPrepared;
	private static final int PREPARE_DATA = 16;
	private static final int NEW_DATA = 17;
	private static final int OLD_DATA = 18;
	private static final int DISMISS_DIALOG = 19;

	/**
	 * Messages are handled in the order they are sent. For a good reply, PREPARE_DATA therefore
	 * fills the list before NEW_DATA finishes the pull indicator.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PREPARE_DATA:			//加载数据
				initData();
				break;
			case NEW_DATA:			//刷新成功
				completedSuccess();
				break;
			case OLD_DATA:			//刷新失败
				completedFailed();
				break;
			case DISMISS_DIALOG:	//展示内容主界面
				showOther();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (JitsiApplication) getActivity().getApplication();
		mContext = getActivity();
	}

	@Override
	protected void lazyLoad() {
		// Loads only when the view is ready and the fragment is visible; otherwise it returns and
		// waits for a later call.
		if (!isPrepared || !isVisible)
			return;
		showLoading();
		// Shows the pull indicator while the first page loads. The handler's completion message
		// hides it again.
		lv_question.setRefreshing(true);
		RefreshData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.f_question, container, false);
		findView();
		isPrepared = true;
		lazyLoad();
		return view;
	}

	/**
	 * 请求数据
	 */
	private void requestData(String keyWorkds) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("page", page);
		map.put("total", total);
		map.put("title", keyWorkds);
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/questionList.html", map, new QuestionHandler());
	}

	/**
	 * For example, after a refresh the list is cleared and filled with page 0. After a load more
	 * of page 2, the new items are added after those of pages 0 and 1. On a JSON error the list
	 * keeps whatever was added before the error.
	 */
	private void initData() {
		// On the first call the list is only created, whatever the flags say.
		if (questionList == null) {
			questionList = new ArrayList<JSONObject>();
		} else if (refresh || !loadMore) {
			questionList.clear();
		}
		try {
			JSONArray array = resultObj.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				questionList.add(array.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		refresh = false;
		loadMore = false;
		if (adapter == null) {
			adapter = new QuestionListAdapter(questionList, mContext, app);
			lv_question.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void findView() {
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
		et_search = (ClearEditText) view.findViewById(R.id.et_search);
		lv_question = (PullToRefreshListView) view.findViewById(R.id.lv_topic);
		lv_question.setMode(PullToRefreshBase.Mode.BOTH);
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every text change starts again from page 0 and sends a request right away, so
				// typing three characters sends three requests.
				page = 0;
				currPage = 0;
				refresh = true;
				requestData(keyWords());
			}
		});
		lv_question.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		ILoadingLayout endLabels = lv_question.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多");
		endLabels.setRefreshingLabel("正在加载");
		endLabels.setReleaseLabel("放开以加载");
		lv_question.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("下拉刷新");
				page = 0;
				currPage = 0;
				refresh = true;
				requestData(keyWords());
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("加载更多");
				loadMore = true;
				// The next page is built from currPage, the last page that succeeded, so a failed
				// load more asks for the same page again instead of skipping it.
				page = currPage + 1;
				requestData(keyWords());
			}
		});
		lv_question.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row view must carry a tag under tag_content. Its string form is passed as
				// the "content" extra, and a row without that tag would throw here.
				startActivity(new Intent(mContext, QuestionReplyActivity.class).putExtra("content", view.getTag(R.id.tag_content).toString()));
			}
		});
	}

	private String keyWords() {
		return et_search.getText().toString().trim();
	}

	private void completedSuccess() {
		// Commits the page just loaded, so the next load more continues from it.
		currPage = page;
		lv_question.onRefreshComplete();
		lv_question.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	private void completedFailed() {
		// Rolls page back to the last page that loaded, so a failed or empty load more is not
		// counted.
		page = currPage;
		loadMore = false;
		lv_question.onRefreshComplete();
		lv_question.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	@Override
	protected void showLoading() {
		rl.setVisibility(View.VISIBLE);
		ll_content.setVisibility(View.GONE);
	}

	@Override
	protected void showOther() {
		rl.setVisibility(View.GONE);
		ll_content.setVisibility(View.VISIBLE);
	}

	private class QuestionHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			// DISMISS_DIALOG is sent first in every path, so the content view appears even on a
			// timeout or an error status.
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
				return;
			}
			Log.i("Request Success Date : ", new String(bytes));
			try {
				resultObj = new JSONObject(new String(bytes));
				if ("0".equals(resultObj.getString("status"))) {
					mHandler.sendEmptyMessage(OLD_DATA);
					T.showShort(mContext, resultObj.getString("reason"));
				} else if ("1".equals(resultObj.getString("status"))) {
					// An empty page counts as the end only during load more. An empty refresh
					// still goes through PREPARE_DATA and clears the list. For example, a load
					// more with "data": [] shows the no-more-data toast and rolls page back to
					// currPage.
					if (loadMore && resultObj.getJSONArray("data").length() <= 0) {
						T.showShort(mContext, "没有更多数据了");
						mHandler.sendEmptyMessage(OLD_DATA);
					} else {
						mHandler.sendEmptyMessage(PREPARE_DATA);
						mHandler.sendEmptyMessage(NEW_DATA);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			// On failure, the content view is shown and the requested page is rolled back, just as
			// for an error status.
			mHandler.sendEmptyMessage(OLD_DATA);
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}

	/**
	 * 刷新列表
	 */
	public void RefreshData() {
		// Same reset as pulling down: start from page 0 with refresh set, so initData replaces the
		// list instead of appending to it.
		page = 0;
		currPage = 0;
		refresh = true;
		requestData(keyWords());
	}
}
