/*
 * Shows a paged, searchable list of topics fetched over HTTP, with pull-down to reload the first
 * page and pull-up to append the next one. Every request goes through requestData. Its
 * TopicHandler stores the parsed reply in resultObj and posts message codes to mHandler, which
 * then runs initData and the completion methods in the order they were sent. The flags refresh and
 * loadMore are set before a request and decide whether initData clears topicList or appends to it.
 * The fields page and currPage let a failed or empty load-more go back to the last page that
 * loaded.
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

public class TopicFragment extends OSGiFragment{

	private static final String tag = "TopicFragment";
	private View view;
	private ClearEditText et_search;
	private PullToRefreshListView lv_topic;
	private TopicListAdapter adapter;
	private LinearLayout ll_content;
	private RelativeLayout rl;
	private JitsiApplication app;
	private Context mContext;
	/**
	 * page is the index sent with the next request and total is the page size (20 rows); currPage
	 * keeps the last page index that loaded, so completedFailed can undo a pull-up increment.
	 */
	private int page = 0, total = 20, currPage = page;
	/**
	 * Set before a request and read when its reply is handled: refresh makes initData clear the
	 * list, and loadMore makes it append; initListView resets both.
	 */
	private boolean loadMore = false, refresh = false;
	/**
	 * Written by TopicHandler when a reply parses, and read by initData when PREPARE_DATA is
	 * handled.
	 */
	private JSONObject resultObj;
	private List<JSONObject> topicList;
	private boolean isPrepared;
	/**
	 * Message codes for mHandler; TopicHandler sends them in the order in which their work must
	 * run.
	 */
	private static final int PREPARE_DATA = 16;
	private static final int NEW_DATA = 17;
	private static final int OLD_DATA = 18;
	private static final int DISMISS_DIALOG = 19;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are handled one at a time in send order, so a PREPARE_DATA sent before
			// NEW_DATA fills the list before the refresh indicator is stopped.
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
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(JitsiApplication) getActivity().getApplication();
		mContext=getActivity();
	}

	@Override
	protected void lazyLoad() {
		// isPrepared is set only in onCreateView after findView, so a call before the views exist
		// returns without touching them; isVisible comes from the base fragment.
		if (!isPrepared || !isVisible)
			return;
		showLoading();
		// Shows the refreshing header; this library version does not call the refresh listener
		// for it, so the first page is requested here.
		lv_topic.setRefreshing(true);
		// Starts from the first page with no search text.
		page = 0;
		requestData("");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	/**
	 * 请求数据
	 */
	private void requestData(String keyWorkds){
		// The request carries the zero-based page index, the page size and the search text under
		// these keys.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("page", page);
		map.put("total", total);
		map.put("title", keyWorkds);
		// Each request gets its own TopicHandler, and every one of them reports through the shared
		// resultObj and mHandler.
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/topicList.html", map, new TopicHandler());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.f_question, container, false);
		findView();
		// Marks the views ready before lazyLoad, whose guard checks this flag.
		isPrepared = true;
		lazyLoad();
		return view;
	}
	
	/**
	 * The list object is created once and afterwards only cleared or appended to, because the
	 * adapter keeps this same reference. It is cleared on a refresh or on any reply that is not a
	 * load-more, and it grows only when loadMore is set and refresh is not; for example, a pull-up
	 * for page 2 adds its rows after those of page 1.
	 */
	private void initData() {
		//初始化列表信息
		if(topicList==null){
			topicList = new ArrayList<JSONObject>();
		}else{
			if(refresh){
				topicList.clear();
			}else if(!loadMore){
				topicList.clear();
			}
		}
		// A reply without a data array leaves the list cleared or unchanged; a bad entry stops the
		// copy at that index and keeps the rows already added.
		if(resultObj.has("data")){
			try {
				JSONArray array = resultObj.getJSONArray("data");
				for(int i=0;i<array.length();i++){
					topicList.add(array.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initListView();
	}
	
	/**
	 * 初始化列表信息
	 */
	private void initListView() {
		// Because the flags are reset here, loadMore is false by the time NEW_DATA runs, so
		// completedSuccess copies page into currPage on this path.
		refresh = false;
		loadMore = false;
		// The adapter is built on the first reply and only notified afterwards, since it holds the
		// same topicList object.
		if(adapter==null){
			adapter = new TopicListAdapter(topicList, mContext, app);
			lv_topic.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 *  初始化View
	 */
	private void findView() {
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
		//初始化搜索框
		et_search = (ClearEditText) view.findViewById(R.id.et_search);
		//初始化列表
		lv_topic = (PullToRefreshListView) view.findViewById(R.id.lv_topic);
		// BOTH enables the pull-down and pull-up gestures, which call the two methods of the
		// OnRefreshListener2 set in initIndicator.
		lv_topic.setMode(PullToRefreshBase.Mode.BOTH);
		//添加搜索框键盘输入监听
		et_search.addTextChangedListener(watcher);
		//添加列表刷新监听
		initIndicator();	
		lv_topic.setOnItemClickListener(itemListener);
	}
	
	private void initIndicator(){
		// Pauses image loading while the list scrolls and while it flings.
		lv_topic.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		// Sets labels for the footer only (start false, end true), which the pull-up gesture
		// shows.
		ILoadingLayout endLabels = lv_topic.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在加载");// 加载时
		endLabels.setReleaseLabel("放开以加载");// 上拉达到一定距离时，显示的提示
		
		lv_topic.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("下拉刷新");
				// Resets both page fields, so the reload starts from page 0 and a later failed
				// pull-up falls back to it.
				page = 0;
				currPage = 0;
				refresh = true;
				requestData(et_search.getText().toString().trim());
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("加载更多");
				loadMore = true;
				// page moves ahead before the request, and completedFailed restores currPage if
				// the request fails or comes back empty; for example, currPage 2 and page 3 with
				// an empty reply put page back to 2.
				page = page + 1;
				requestData(et_search.getText().toString().trim());

			}
		});
	}
	
	//item点击事件
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads the topic JSON that TopicListAdapter stored on the row under tag_content,
			// instead of looking it up by position, and passes it as a string extra.
			startActivity(new Intent(mContext, TopicRelayActivity.class).putExtra("content", view.getTag(R.id.tag_content).toString()));
		}
	};
	
	//键盘输入监听
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit re-runs the search from page 0 and replaces the list with the reply.
			String keyWorkds = et_search.getText().toString().trim();
			refresh = true;
			page = 0;
			requestData(keyWorkds);		
		}
	};
	
	/**
	 * 刷新完成后操作
	 */
	private void completedSuccess() {
		if(!loadMore)
			currPage = page;
		loadMore = false;
		// Stops the header or footer indicator and stamps the last-update label with the current
		// time.
		lv_topic.onRefreshComplete();
		lv_topic.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUntil.getCurrentDateTime());
	}
	/**
	 * 刷新失败时操作
	 */
	private void completedFailed(){
		// Only a pull-up moved page forward, so only then is it put back to currPage; loadMore is
		// still set at this point because initData did not run.
		if(loadMore)
			page = currPage;
		loadMore = false;
		lv_topic.onRefreshComplete();
		lv_topic.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUntil.getCurrentDateTime());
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

	private class TopicHandler extends AsyncHttpResponseHandler{
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			// DISMISS_DIALOG is sent first on every reply, so the loading view shown by lazyLoad
			// gives way to the content view whatever the result.
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if(bytes==null){
				T.showShort(mContext, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Success Date : ", new String(bytes));
				try {
					resultObj = new JSONObject(new String(bytes));
					// Status "0" carries a reason text to show, and status "1" carries the data
					// array; any other status sends nothing further.
					if("0".equals(resultObj.getString("status"))){
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(mContext, resultObj.getString("reason"));
					}else if("1".equals(resultObj.getString("status"))){
						// An empty load-more leaves the current list as it is, and only OLD_DATA
						// stops the indicator and moves page back.
						if(!loadMore||resultObj.getJSONArray("data").length()>0){
							mHandler.sendEmptyMessage(PREPARE_DATA);
							mHandler.sendEmptyMessage(NEW_DATA);
						}
						if(loadMore&&resultObj.getJSONArray("data").length()<=0){
							T.showShort(mContext, "没有更多数据了");
							mHandler.sendEmptyMessage(OLD_DATA);
						}
					}
				} catch (JSONException e) {
					// A body that does not parse, or that has no status, reaches here with only
					// DISMISS_DIALOG sent.
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			// OLD_DATA restores page if this was a pull-up and stops the indicator; a body, if
			// there is one, is only logged.
			mHandler.sendEmptyMessage(OLD_DATA);
			if(bytes==null){
				T.showShort(mContext, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}
	
	/**
	 * Public entry point that reloads the first page with the current search text, setting refresh
	 * so that initData replaces the list.
	 */
	public void RefreshData(){
		refresh = true;
		page = 0;
		requestData(et_search.getText().toString().trim());
	}
	
}
