/*
 * Shows the user's orders in a pull-to-refresh list with three tabs. The tabs map to the type
 * codes ALL, ING and WAIT, which are sent to the server. Each request posts the stored phone and
 * password, the type, the page and the page size through HttpUtils. The response handler stores
 * the parsed JSON in resultObj and posts messages to mHandler. mHandler then ends the refresh
 * spinner and copies the "data" array into ordertList, which MyOrderAdapter shares. page is the
 * page being requested and currPage is the last page confirmed. A failed load-more sets page back
 * to currPage. MyOrderAdapter calls orderFinish to mark an order done, which then reloads page 0.
 */
package org.jitsi.android.gui.store;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.util.TextUntils;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends OSGiActivity implements View.OnClickListener {
	private static final String TAG = "MyOrderActivity";
	/**
	 * Type codes for the "type" parameter. Tab indices 0, 1 and 2 map to ALL, ING and WAIT in the
	 * checked-change listener.
	 */
	private static final String ALL = "1";
	private static final String ING = "2";
	private static final String WAIT = "3";
	private JSONObject resultObj;
	/**
	 * page is zero-based and is read when requestData builds its map. total is sent unchanged as
	 * "total" with every list request.
	 */
	private int page = 0;
	private int total = 20;
	private String type = ALL;
	private View nav_bar;
	private RadioGroup rg_comment;
	private int offset;
	private int mImageWidth;
	private int currIndex;
	private PullToRefreshListView lv_comment;
	/**
	 * This is the last page whose load-more succeeded. completedFailed copies it back into page so
	 * a failed pull-up can be retried.
	 */
	private int currPage = page;
	/**
	 * loadMore stays true from a pull-up until initListView clears it. initPrepareData reads it to
	 * decide whether to append or replace the list.
	 */
	private boolean loadMore = false;
	private boolean refresh = false;
	private List<JSONObject> ordertList;
	private MyOrderAdapter adapter;
	private JitsiApplication app;
	private static final int PREPARE_DATA = 16;
	private static final int NEW_DATA = 17;
	private static final int OLD_DATA = 18;
	/**
	 * Created during activity construction on the main thread, so the list updates posted from the
	 * HTTP callbacks run on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PREPARE_DATA:
					initPrepareData();
					break;
				case NEW_DATA:
					completedSuccess();
					break;
				case OLD_DATA:
					completedFailed();
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);
		app= (JitsiApplication) getApplication();
		findView();
		// Starts the first load, for the ALL tab that findView has just checked.
		initIndicator();
	}



	private void initNet() {
		// Without a network, OLD_DATA still ends the spinner and rolls back a pending load-more
		// page.
		if (HttpUtils.hasNetWork(this)) {
			requestData(type);
		} else {
			T.showShort(this, R.string.msg_no_connect);
			mHandler.sendEmptyMessage(OLD_DATA);
		}
	}

	/**
	 * The type parameter shadows the field. page and total are read from the fields at call time.
	 */
	private void requestData(String type) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass",""));
		map.put("type", type);
		map.put("page", page);
		map.put("total", total);
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/userOrderList.html",map,new UserOrderLisHandler());
	}

	private class UserOrderLisHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			// A null body is treated as a timeout.
			if(bytes==null){
				T.showShort(MyOrderActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Success Date : ",new String(bytes));
				try {
					resultObj = new JSONObject(new String(bytes));
					// status "0" means the request failed and "reason" holds the text to show.
					// status "1" means success.
					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(MyOrderActivity.this,resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						// For a load-more, an empty "data" array means there are no more pages.
						// OLD_DATA then rolls page back: currPage 2 makes page 3, and the empty
						// reply sets page to 2 again.
						if(loadMore){
							if(resultObj.getJSONArray("data").length()<=0){
								T.showShort(MyOrderActivity.this,"没有更多数据了");
								mHandler.sendEmptyMessage(OLD_DATA);
								return;
							}
						}
						// NEW_DATA is queued before PREPARE_DATA, so completedSuccess still sees
						// loadMore true and advances currPage before initListView clears the flag.
						mHandler.sendEmptyMessage(NEW_DATA);
						mHandler.sendEmptyMessage(PREPARE_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
			if(bytes==null){
				T.showShort(MyOrderActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Failure Date : ",new String(bytes));
			}
			mHandler.sendEmptyMessage(OLD_DATA);
		}
	}

	private void initPrepareData() {
			// The first response creates the list. A refresh or tab switch clears it, while a
			// load-more appends to it.
			if(ordertList==null){
				ordertList=new ArrayList<JSONObject>();
			}else if(!loadMore){
				ordertList.clear();
			}
			// If "data" is missing, the list is left as it is, which is empty after a clear.
			if(resultObj.has("data")){
				try {
					JSONArray array=resultObj.getJSONArray("data");
					if(array.length()>0){
						for (int i = 0; i < array.length(); i++) {
							ordertList.add(array.getJSONObject(i));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			initListView();
	}

	private void initListView() {
		refresh=false;
		loadMore=false;
		// The adapter is created once, holding the same list object, so later changes to
		// ordertList only need a notify.
		if(adapter==null){
			adapter=new MyOrderAdapter(ordertList,this,app);
			lv_comment.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	private void findView() {
		((TextView) findViewById(R.id.tv_title)).setText("我的预约");
		nav_bar = findViewById(R.id.nav_bar);
		rg_comment = (RadioGroup) findViewById(R.id.rg_comment);
			// Ids are set to 0..n-1 so that checkedId in the listener equals the tab index. Both
			// the type switch and the bar animation rely on this.
			for(int i=0;i<rg_comment.getChildCount();i++){
				RadioButton rb = (RadioButton)rg_comment.getChildAt(i);
				rb.setId(i);
				rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this,18));
			}
		((RadioButton)rg_comment.getChildAt(0)).setChecked(true);
		lv_comment = (PullToRefreshListView) findViewById(R.id.lv_comment);
		intNavBar();
		rg_comment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Computed when the listener is created, after intNavBar on the line above has set
			// offset and mImageWidth. For example, a 1080 px screen with a 120 px bar gives offset
			// 120 and one 360.
			int one =offset * 2 +mImageWidth;
			int two= one*2;
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The bar slides from currIndex*one to checkedId*one: going from tab 0 to tab 2
				// moves it from 0 to 720 px. fillAfter keeps it at the new position.
				Animation animation = new TranslateAnimation(one *currIndex, one*checkedId, 0, 0);
				currIndex = checkedId;
				animation.setFillAfter(true);
				animation.setDuration(300);
				nav_bar.startAnimation(animation);
				switch (checkedId){
					case 0:
						type=ALL;
						break;
					case 1:
						type=ING;
						break;
					case 2:
						type=WAIT;
						break;
				}
				// Re-registers the refresh listener and reloads page 0 with the newly chosen type.
				initIndicator();
			}
		});
		findViewById(R.id.rl_back).setOnClickListener(this);
	}

	/**
	 * 初始化导航条的宽度
	 */
	private void intNavBar() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		mImageWidth = getResources().getDimensionPixelSize(R.dimen.nav_width);// 获取图片宽度
		// Centres the bar within the first third of the screen: (1080/3 - 120)/2 = 120.
		offset = (screenW/3 - mImageWidth) / 2;// 计算偏移量
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) nav_bar.getLayoutParams();
		layout.leftMargin = offset;
		nav_bar.setLayoutParams(layout);
	}

	private void initIndicator() {
		ILoadingLayout loadMorePro = lv_comment.getLoadingLayoutProxy(false,
				true);
		loadMorePro.setPullLabel("上拉加载更多");
		loadMorePro.setRefreshingLabel("放开以加载");
		loadMorePro.setReleaseLabel("正在加载");
		// BOTH enables pull-down to refresh and pull-up to load more.
		lv_comment.setMode(PullToRefreshBase.Mode.BOTH);
		lv_comment.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("下拉刷新");
				// Pull-down always restarts from page 0, and the response replaces the list.
				page=0;
				currPage=page;
				refresh=true;
				initNet();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("加载更多");
				loadMore=true;
				// page is advanced before the request. completedFailed moves it back to currPage
				// if the request fails.
				page++;
				initNet();
			}
		});
		page=0;
		currPage=page;
		// Shows the spinner for the initial or tab-switch load. completedSuccess or
		// completedFailed then ends it.
		lv_comment.setRefreshing(true);
		initNet();

	}


	/**
	 * position indexes ordertList, which the adapter also displays.
	 */
	public void orderFinish(String order_id, final int position) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass",""));
		map.put("order_id", order_id);
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/orderFinish.html",map,new OrderFinishandler(position));
	}

	private class OrderFinishandler extends AsyncHttpResponseHandler {
		private int position;

		public OrderFinishandler(int position) {
			this.position=position;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			if(bytes==null){
				T.showShort(MyOrderActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Reques : ",new String(bytes));
				try {
					resultObj = new JSONObject(new String(bytes));
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(MyOrderActivity.this,resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						// On success, the order is marked status "2" locally so the row updates at
						// once. The list is then reloaded from page 0 for the current type, and
						// because loadMore is false the reload replaces the list.
						ordertList.get(position).put("order_status","2");
						adapter.updateAdapter(ordertList);
						refresh=true;
						page=0;
						currPage=page;
						requestData(type);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * A failure only logs or shows a toast, leaving the list and paging state unchanged.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
			if(bytes==null){
				T.showShort(MyOrderActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Failure : ",new String(bytes));
			}
		}
	}
	private void completedSuccess() {
		// currPage advances only for a successful load-more. A refresh leaves both page and
		// currPage at 0.
		if(loadMore){
			currPage++;
		}
		lv_comment.onRefreshComplete();
		lv_comment.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	private void completedFailed() {
		if(loadMore){
			page=currPage;
			loadMore=false;
		}
		lv_comment.onRefreshComplete();
		lv_comment.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.rl_back:
				finish();
				break;
		}
	}

	@Override
	protected void onResume() {
		// Only reloads once a first response has built the list and adapter. The first resume
		// right after onCreate therefore does not send a second request while initIndicator's is
		// still pending.
		if(ordertList!=null&&adapter!=null){
			page=0;
			currPage=page;
			requestData(type);
		}
		super.onResume();
	}
}
