/*
 * Shows the projects of the user's city in a pull-to-refresh grid, 20 per page. lazyLoad fetches
 * page 0 once the view exists and the fragment is visible; pulling down reloads from page 0 and
 * pulling up asks for the next page. The HTTP handler parses the reply and posts messages to
 * mHandler, whose PREPARE_DATA step copies the data into projectList and whose NEW_DATA or
 * OLD_DATA step ends the refresh through completed. A tapped cell opens the project or discount
 * detail screen depending on the type tagged on it.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpResponseHandler;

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
import org.jitsi.service.osgi.OSGiFragment;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选项目：城市的项目列表
 */
public class ChooseProjectFragment extends OSGiFragment implements GridView.OnItemClickListener {

	private JitsiApplication app;
	private Context mContext;
	private View view;
	private PullToRefreshGridView gv_project;
	private ChooseProjectAdapter adapter;
	private List<JSONObject> projectList;
	/**
	 * The last parsed reply; set by the HTTP handler and read later by initData through the
	 * PREPARE_DATA message.
	 */
	private JSONObject resultObj;

	/**
	 * While a pull-up is pending, page is one ahead of currPage, e.g. 3 and 2; completed brings
	 * them back in step.
	 */
	private int page = 0, total = 20, currPage = page;	//页码，每页数量，上次成功的页码
	private boolean loadMore = false;
	/**
	 * Set once the grid exists, so lazyLoad never touches a view before onCreateView has run.
	 */
	private boolean isPrepared;

	private static final int PREPARE_DATA = 16;
	private static final int NEW_DATA = 17;
	private static final int OLD_DATA = 18;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (JitsiApplication) getActivity().getApplication();
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.f_choose_project, null);
		gv_project = (PullToRefreshGridView) view.findViewById(R.id.gv_project);
		gv_project.setMode(PullToRefreshBase.Mode.BOTH);
		gv_project.setOnItemClickListener(this);
		initIndicator();
		isPrepared = true;
		// Called here too, because the fragment may already be visible when its view is first
		// created.
		lazyLoad();
		return view;
	}

	@Override
	protected void lazyLoad() {
		// Each visible load starts from page 0; loadMore is left untouched, so the reply replaces
		// the list.
		if (isPrepared && isVisible) {
			page = 0;
			currPage = 0;
			initView();
		}
	}

	private void initView() {
		// Without a network nothing is sent, but OLD_DATA still runs completed so the indicator
		// stops and a pending page advance is undone.
		if (HttpUtils.hasNetWork(mContext)) {
			requestData();
		} else {
			T.showShort(mContext, R.string.msg_no_connect);
			mHandler.sendEmptyMessage(OLD_DATA);
		}
	}

	private void requestData() {
		Map<String, Object> map = new HashMap<String, Object>();
		// The city is the saved default, or a fixed fallback city when none is stored.
		map.put("city", getUserSp().getString("city_default", "广州"));
		map.put("page", page);
		map.put("total", total);
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/projectList.html", map, new ProjectHandler());
	}

	private void initIndicator() {
		ILoadingLayout endLabels = gv_project.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多");
		endLabels.setRefreshingLabel("放开以加载");
		endLabels.setReleaseLabel("正在加载");
		gv_project.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				L.i("下拉刷新");
				page = 0;
				currPage = 0;
				initView();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				L.i("加载更多");
				loadMore = true;
				page++;
				initView();
			}
		});
	}

	private void initData() {
		// The list is created on the first reply; after that a refresh clears it and a load-more
		// appends to it.
		if (projectList == null) {
			projectList = new ArrayList<JSONObject>();
		} else if (!loadMore) {
			projectList.clear();
		}
		try {
			JSONArray jsonArray = resultObj.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				projectList.add(jsonArray.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The adapter is made once, on the first data, and after that is only notified.
		if (adapter == null) {
			adapter = new ChooseProjectAdapter(app, projectList, mContext);
			gv_project.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cell's tags give its type, id and cover; type "1" opens the project details, and "2"
		// opens the discount details with the type passed along.
		String service_type = view.getTag(R.id.tag_type).toString();
		Intent intent;
		if ("1".equals(service_type)) {
			intent = new Intent(mContext, ProjectDetailsActivity.class);
		} else if ("2".equals(service_type)) {
			intent = new Intent(mContext, DiscountDetailsActivity.class).putExtra("service_type", service_type);
		} else {
			return;	//未知类型不跳转
		}
		startActivity(intent.putExtra("project_id", view.getTag(R.id.tag_id).toString())
				.putExtra("cover", view.getTag(R.id.tag_content).toString()));
	}

	private void completed(boolean success) {
		if (loadMore) {
			// Success after a pull-up confirms the new page (currPage 2 → 3); failure rolls page
			// back (3 → 2) so the next pull-up retries it.
			if (success) currPage++;
			else page = currPage;
		}
		loadMore = false;
		gv_project.onRefreshComplete();
		gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	/**
	 * A Handler bound to the looper of the thread that creates the fragment; its messages run in
	 * the order they were sent, which the HTTP handler relies on.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PREPARE_DATA:
				initData();
				break;
			case NEW_DATA:
				completed(true);
				break;
			case OLD_DATA:
				completed(false);
				break;
			}
		}
	};

	private class ProjectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
				mHandler.sendEmptyMessage(OLD_DATA);
				return;
			}
			Log.i("Request Success Date : ", new String(bytes));
			try {
				resultObj = new JSONObject(new String(bytes));
				if ("0".equals(resultObj.getString("status"))) {
					mHandler.sendEmptyMessage(OLD_DATA);
					T.showShort(mContext, resultObj.getString("reason"));
				} else if ("1".equals(resultObj.getString("status"))) {
					int length = resultObj.getJSONArray("data").length();
					// Data is copied for any refresh, even an empty one, which clears the list,
					// and for a load-more only when it brought rows.
					if (length > 0 || !loadMore) {
						mHandler.sendEmptyMessage(PREPARE_DATA);
					}
					// Sent after PREPARE_DATA so that initData still sees loadMore before
					// completed resets it; in the reverse order an appended page would clear the
					// list. An empty load-more page also counts as a success, so currPage
					// advances.
					mHandler.sendEmptyMessage(NEW_DATA);
					if (loadMore && length <= 0) {
						T.showShort(mContext, "没有更多数据了");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
			// Any failure rolls back a pending page advance; a missing body is reported as a
			// timeout.
			mHandler.sendEmptyMessage(OLD_DATA);
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}
}
