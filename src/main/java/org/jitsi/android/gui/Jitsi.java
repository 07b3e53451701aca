/*
 * Shows a paged, pull-to-refresh grid of entries fetched from a remote list endpoint, with three
 * tabs that open popups for filtering by brand, by category, or ordering up or down. Each filter
 * choice becomes one sort_type string, page goes back to 0, and requestData posts it. The async
 * response handlers parse the JSON into fields and post message codes to mHandler, which rebuilds
 * the list and adapters on the looper of the thread that constructed the activity. page, currPage,
 * loadMore and refresh are shared by the pull listeners, the handlers and
 * completedSuccess/completedFailed; together they decide whether a reply replaces or extends the
 * list and whether a page advance sticks.
 */
package org.jitsi.android.gui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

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
import org.jitsi.android.gui.menu.MainMenuActivity;
import org.jitsi.android.gui.store.OrderStoreAdapter;
import org.jitsi.android.gui.store.ShopDetailsActivity;
import org.jitsi.android.gui.util.DateUntil;
import org.jitsi.android.gui.util.DensityUtils;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.util.TextUntils;
import org.jitsi.android.gui.widgets.ClearEditText;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.util.Logger;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Jitsi extends MainMenuActivity implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {
	private static final Logger logger = Logger.getLogger(Jitsi.class);
	public static final String ACTION_SHOW_MAIN = "org.jitsi.show_main";
	/**
	 * Codes sent as sort_type: UP and DOWN are sent alone, while BRAND and PROJECT are prefixed to
	 * the chosen brand or category name. TYPE_UP and TYPE_DOWN only pick the arrow style in
	 * setSortArrow.
	 */
	private static final String DOWN = "2", UP = "1", BRAND = "3", PROJECT = "4", TYPE_UP = "up", TYPE_DOWN = "down";
	/**
	 * Message codes for mHandler. page is the page index sent with the next list request, and
	 * total is the page size sent with every request.
	 */
	private static final int PREPARE_DATA = 0x10, NEW_DATA = 0x11, OLD_DATA = 0x12; private int page = 0, total = 20;
	/**
	 * Starts as DOWN, so the first load uses that ordering.
	 */
	private String sort_type = DOWN;
	private static final int BRAND_DATA = 0x14, CATEGARY_DATA = 0x15;
	private RadioButton tab1, tab2, tab3, rb_up, rb_down;
	private RelativeLayout rl;
	private PullToRefreshGridView gv_project;
	private ListView lv_brank;
	private GridView gv_pop;
	private RadioGroup rg_items;
	private LayoutInflater layout;
	private PopupWindow popBrand, popPrice, popProject;
	private View viewBrank, viewProject, viewPrice, line;
	/**
	 * Each flag is true while its tab's popup was opened from onClick, and that popup's dismiss
	 * listener clears it. While the flag is set, onClick ignores another tap on the same tab.
	 */
	private boolean isClickTab1 = false, isClickTab2 = false, isClickTab3 = false;
	/**
	 * Last parsed reply bodies. The response handlers write them, and initData, initBrandData and
	 * initCategoryData read them when mHandler delivers the matching message.
	 */
	private JSONObject resultObj, brandObj, categoryObj;
	private List<JSONObject> projectList;
	/**
	 * Filled by splitting a comma-separated data string. Each entry is shown in its popup and also
	 * becomes the suffix of sort_type.
	 */
	private String[] brandList, categoryList;
	/**
	 * currPage is the last page confirmed loaded. loadMore marks a pull-up request in flight.
	 * refresh marks a request whose reply must replace the list rather than be appended to it.
	 */
	private JitsiApplication app; private int currPage = page; private boolean loadMore = false, refresh = false;
	private OrderStoreAdapter adapter; private BrandAdapter brandAdapter; private CategoryAdapter categoryAdapter;
	/**
	 * Routes each reply to its UI work. ProjectHandler sends NEW_DATA before PREPARE_DATA, so the
	 * page bookkeeping in completedSuccess runs before initData adds the new rows.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PREPARE_DATA:
				initData(); break;
			case BRAND_DATA:
				initBrandData(); break;
			case CATEGARY_DATA:
				initCategoryData();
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
	private ClearEditText et_search;
	
	/**
	 * Category tap: marks the cell selected, then reloads from page 0 with refresh set so the grid
	 * is replaced. With categoryList A,B, a tap on position 1 sends sort_type "4B".
	 */
	private AdapterView.OnItemClickListener gvPopListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			categoryAdapter.setPositionSelected(position);
			categoryAdapter.notifyDataSetChanged();
			refresh = true; showLoading();
			page = 0; currPage = 0;
			sort_type = PROJECT + categoryList[position];
			requestData(sort_type);
			dismisPop();
		}
	};
	
	/**
	 * Same reload path as the category grid, sending BRAND plus the tapped name, e.g. "3B" for
	 * entry B. The brand list keeps no selection state.
	 */
	private AdapterView.OnItemClickListener brandListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			refresh = true; showLoading();
			page = 0; currPage = 0;
			sort_type = BRAND + brandList[position];
			requestData(sort_type);
			dismisPop();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_store);
		// app and layout must be set before findView and findPopView run, because those size views
		// from the app's screen height and inflate the popup layouts.
		app = (JitsiApplication) getApplication();
		layout=LayoutInflater.from(this);
		findView();
		findPopView();
		initView();
		// All tabs start unselected, with the down arrow.
		setSortArrow(tab1, TYPE_DOWN);
		setSortArrow(tab2, TYPE_DOWN);
		setSortArrow(tab3, TYPE_DOWN);
	}
	
	@Override
	protected void showLoading() {
		// rl is the loading view. It and the grid are swapped so that only one of them is visible.
		rl.setVisibility(View.VISIBLE);
		gv_project.setVisibility(View.GONE);
	}
	
	@Override
	protected void showOther() {
		rl.setVisibility(View.GONE);
		gv_project.setVisibility(View.VISIBLE);
	}
	
	private void initView() {
		// With no network, the empty grid is shown with a toast and no request is made. Otherwise
		// the first page loads with the default sort_type.
		if (HttpUtils.hasNetWork(this)) {
			showLoading();
			requestData(sort_type);
		} else {
			showOther();
			T.showShort(this, R.string.msg_no_connect);
		}
	}
	
	private void initData() {
		// Creates the list on first use, empties it when refresh is set, and otherwise appends, so
		// a pull-up page extends what is shown. The list is cleared in place rather than replaced,
		// so it stays the same object handed to the adapter on first build.
		if (projectList == null) {
			projectList = new ArrayList<>();
		} else if (refresh){
			projectList.clear();
		}
		// A reply without data leaves the list as it stands (empty after a refresh) and still
		// refreshes the grid.
		if (resultObj.has("data")) {
			try {
				JSONArray jsonArray = resultObj.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					projectList.add(jsonArray.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initGridView();
	}
	
	private void requestData(String sort_type) {
		// Sends the user's saved default city (a fixed fallback when none is stored), the sort
		// code, the current page and the page size, and the reply goes to ProjectHandler. Callers
		// must set page, refresh or loadMore first, because those fields are read when the reply
		// arrives.
		Map<String, Object> map = new HashMap<>();
		map.put("city", getUserSp().getString("city_default", "广州"));
		map.put("sort_type", sort_type);
		map.put("page", page);
		map.put("total", total);
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/shopList.html", map, new ProjectHandler());
	}
	
	private void requestBrankList(String search_keyword) {
		Map<String, Object> map = new HashMap<>();
		map.put("search_keyword", search_keyword);
		map.put("page", 0);
		map.put("total", total);
		// The brand popup has no paging of its own, so it always lists from page 0.
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/brandList.html", map, new BrankHandler());
	}
	
	private void requestProjectList() {
		// Requests the category names with no parameters; the reply goes to CategoryHandler.
		Map<String, Object> map = new HashMap<>();
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/categoryList.html", map, new CategoryHandler());
	}

	/**
	 * Turns a list reply into mHandler messages. Status "0" toasts the reason and takes the
	 * failure path, and status "1" takes the success path. Any other status, or a JSON error,
	 * sends no message.
	 */
	private class ProjectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Hides the loading view before parsing, whatever the outcome.
			showOther();
			if (responseBody == null) {
				T.showShort(Jitsi.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					resultObj = new JSONObject(new String(responseBody));
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(Jitsi.this, resultObj.getString("reason"));
						mHandler.sendEmptyMessage(OLD_DATA);
					} else if ("1".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(NEW_DATA);
						mHandler.sendEmptyMessage(PREPARE_DATA);
						// Warns only during a pull-up, and only when the returned data array is
						// empty.
						if (loadMore && resultObj.getJSONArray("data").length() <= 0) {
							T.showShort(Jitsi.this, "没有更多数据了");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			showOther();
			if (responseBody == null) {
				T.showShort(Jitsi.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
			// Always takes the failure path, so a pull-up's page increment is rolled back and the
			// pull indicator stops.
			mHandler.sendEmptyMessage(OLD_DATA);
		}

	}
	
	private void initGridView() {
		// refresh is cleared only here, after the list has been rebuilt, so the next reply appends
		// unless a caller sets refresh again. The adapter is created once; later calls only notify
		// it.
		refresh = false;
		if (adapter == null) {
			adapter = new OrderStoreAdapter(app, projectList, this);
			gv_project.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void initBrandData() {
		// Splits the data string on commas, so "A,B" gives two entries. The list view is built or
		// refreshed only when at least one entry exists. On a JSON error, brandList keeps its
		// previous value.
		if (brandObj.has("data")) {
			try {
				brandList = brandObj.getString("data").split(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (null != brandList && brandList.length > 0) {
			initBrandListView();
		}
	}
	
	private void initBrandListView() {
		 if (brandAdapter == null) {
			 brandAdapter = new BrandAdapter();
			 lv_brank.setAdapter(brandAdapter);
		 } else {
			 brandAdapter.notifyDataSetChanged();
		 }
	}
	
	/**
	 * Handles replies for the brand popup the same way ProjectHandler handles list replies. Status
	 * "1" posts BRAND_DATA, and failures only toast or log, with no page bookkeeping.
	 */
	private class BrankHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			showOther();
			if (responseBody == null) {
				T.showShort(Jitsi.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(responseBody));
				 try {
					brandObj = new JSONObject(new String(responseBody));
					if ("0".equals(brandObj.getString("status"))) {
						T.showShort(Jitsi.this, brandObj.getString("reason"));
					} else if ("1".equals(brandObj.getString("status"))) {
						mHandler.sendEmptyMessage(BRAND_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			showOther();
			if (responseBody == null) {
				T.showShort(Jitsi.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
		
	}
	
	/**
	 * Reads brandList directly, so notifyDataSetChanged picks up a newly split array. It is
	 * created only once brandList is non-empty.
	 */
	private class BrandAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return brandList.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holer holer = null;
			if (convertView == null) {
				holer = new Holer();
				convertView = LayoutInflater.from(Jitsi.this).inflate(R.layout.item_lv_brand, null);
				holer.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
				// The holder is stored under the tag_holder key, so recycled rows skip the
				// findViewById lookup.
				convertView.setTag(R.id.tag_holder, holer);
			} else {
				holer = (Holer) convertView.getTag(R.id.tag_holder);
			}
			holer.tv_content.setText(brandList[position] + "");
			return convertView;
		}
		
		class Holer {
			MyTextView tv_content;
		}
		
	}
	
	private void initCategoryData() {
		// Same splitting and non-empty check as initBrandData, applied to the category reply.
		if (categoryObj.has("data")) {
			try {
				categoryList = categoryObj.getString("data").split(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (null != categoryList && categoryList.length > 0) {
			initCategoryGridView();
		}
	}
	
	private void initCategoryGridView() {
		 if (categoryAdapter == null) {
			 categoryAdapter = new CategoryAdapter();
			 gv_pop.setAdapter(categoryAdapter);
		 } else {
			 categoryAdapter.notifyDataSetChanged();
		 }
	}
	
	/**
	 * Mirrors BrankHandler for the category popup, posting CATEGARY_DATA on status "1".
	 */
	private class CategoryHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			showOther();
			if (responseBody == null) {
				T.showShort(Jitsi.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(responseBody));
				 try {
					categoryObj = new JSONObject(new String(responseBody));
					if ("0".equals(categoryObj.getString("status"))) {
						T.showShort(Jitsi.this, categoryObj.getString("reason"));
					} else if ("1".equals(categoryObj.getString("status"))) {
						mHandler.sendEmptyMessage(CATEGARY_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			showOther();
			if (responseBody == null) {
				T.showShort(Jitsi.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
		
	}
	
	private class CategoryAdapter extends BaseAdapter {
		/**
		 * Index of the highlighted cell. It starts at 0, so the first category shows as selected
		 * until another one is tapped.
		 */
		private int position;
		@Override
		public int getCount() {
			return categoryList.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void setPositionSelected(int position) {
			this.position = position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holer holer = null;
			if (convertView == null) {
				holer = new Holer();
				convertView = layout.inflate(R.layout.item_gv_pop_project, null);
				holer.rb_project = (MyTextView) convertView.findViewById(R.id.rb_project);
				convertView.setTag(R.id.tag_holder, holer);
			} else {
				holer = (Holer) convertView.getTag(R.id.tag_holder);
			}
			//重新计算大小
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) holer.rb_project.getLayoutParams();
			// Each bind resizes the cell from the app's screen width and height through
			// DensityUtils.
			ll.width = DensityUtils.getImageWeight(app.getWidth(), 90);
			ll.height = DensityUtils.getImageHeight(app.getHeight(), 36);
			holer.rb_project.setLayoutParams(ll);
			holer.rb_project.setText(categoryList[position] + "");
			// Only the cell matching setPositionSelected gets the selected frame and colour. Every
			// other cell is explicitly reset, because a recycled view may still carry the selected
			// style.
			if (this.position == position) {
				holer.rb_project.setBackgroundResource(R.drawable.bg_circle_frame_selec);
				holer.rb_project.setTextColor(getResources().getColor(R.color.bg_rb_order_visit));
			} else {
				holer.rb_project.setBackgroundResource(R.drawable.bg_circle_frame_nor);
				holer.rb_project.setTextColor(getResources().getColor(R.color.black));
			}
			return convertView;
		}
		
		class Holer {
			MyTextView rb_project;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		L.i("adapter view: " + view.getTag(R.id.tag_content));
		// Opens the detail screen, passing the string form of the tag that each grid cell carries
		// under tag_content.
		startActivity(new Intent(this, ShopDetailsActivity.class).putExtra("content", view.getTag(R.id.tag_content).toString()));
	}

	@Override
	public void onClick(View v) {
		// Each tab tap highlights that tab, resets the other two and opens its popup. The price
		// buttons store UP or DOWN and reload from page 0 with refresh set.
		switch(v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tab3:
			if (!isClickTab3) {
				setSortArrow(tab3, TYPE_UP);
				setSortArrow(tab1, TYPE_DOWN);
				setSortArrow(tab2, TYPE_DOWN);
				isClickTab3 = true;
				isClickTab2 = false;
				isClickTab1  = false;
				showPricePop();
			} break;
		case R.id.tab1:
			if (!isClickTab1) {
				setSortArrow(tab1, TYPE_UP);
				setSortArrow(tab2, TYPE_DOWN);
				setSortArrow(tab3, TYPE_DOWN);
				isClickTab1 = true;
				isClickTab2 = false;
				isClickTab3  = false;
				showBranPop();
			} break;
		case R.id.tab2:
			if (!isClickTab2) {
				setSortArrow(tab2, TYPE_UP);
				setSortArrow(tab1, TYPE_DOWN);
				setSortArrow(tab3, TYPE_DOWN);
				isClickTab2 = true;
				isClickTab1 = false;
				isClickTab3  = false;
				showProjectPop();
			} break;
		case R.id.rb_up:
			// Because sort_type is a field, later pull-down and pull-up requests keep using this
			// ordering.
			sort_type = UP;
			dismisPop();
			refresh = true; showLoading();
			page = 0; currPage = 0;
			requestData(sort_type); break;
		case R.id.rb_down:
			sort_type = DOWN;
			dismisPop();
			refresh = true; showLoading();
			page = 0; currPage = 0;
			requestData(sort_type); break;
		}
	}
	
	/**
	 * 价格
	 */
	private void showPricePop() {
		// A new PopupWindow is built on each opening and dropped below the line view. Its dismiss
		// listener puts tab3 back to the down arrow and clears isClickTab3, so the tab can open it
		// again.
		if (popPrice != null && popPrice.isShowing()) {
			popPrice.dismiss();
		} else {
			popPrice = new PopupWindow(viewPrice, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, false);
			ColorDrawable dw = new ColorDrawable(0x00000000);
			popPrice.setBackgroundDrawable(dw);
			popPrice.showAsDropDown(line);
			popPrice.setFocusable(true);// 设置PopupWindow可获得焦点
			popPrice.setOutsideTouchable(false);// 设置PopupWindow外部是否可触摸
			popPrice.setTouchable(true);
			popPrice.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					setSortArrow(tab3, TYPE_DOWN);
					isClickTab3 = false;
				}
			});  
			popPrice.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);  
			popPrice.update();
		}
	}
	
	/**
	 * 项目
	 */
	private void showProjectPop() {
		// Works like the other popups, but for tab2, and each opening also requests the category
		// list, so the grid inside is reloaded from the server every time.
		if (popProject != null && popProject.isShowing()) {
			popProject.dismiss();
		} else {
			popProject = new PopupWindow(viewProject, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, false);
			ColorDrawable dw = new ColorDrawable(0x00000000);
			popProject.setBackgroundDrawable(dw);
			popProject.showAsDropDown(line);
			popProject.setFocusable(true);// 设置PopupWindow可获得焦点
			popProject.setOutsideTouchable(false);// 设置PopupWindow外部是否可触摸
			popProject.setTouchable(true);
			popProject.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					setSortArrow(tab2, TYPE_DOWN);
					isClickTab2 = false;
				}
			});  
			popProject.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);  
			popProject.update();
			requestProjectList();
		}
	}
	
	/**
	 * 品牌
	 */
	private void showBranPop() {
		// Unlike the other two popups, outside touches are enabled here. Each opening also
		// requests the brand list with an empty keyword.
		if (popBrand != null && popBrand.isShowing()) {
			popBrand.dismiss();
		} else {
			popBrand = new PopupWindow(viewBrank, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, false);
			ColorDrawable dw = new ColorDrawable(0x00000000);
			popBrand.setBackgroundDrawable(dw);
			popBrand.showAsDropDown(line);
			popBrand.setFocusable(true);// 设置PopupWindow可获得焦点
			popBrand.setOutsideTouchable(true);// 设置PopupWindow外部是否可触摸
			popBrand.setTouchable(true);
			popBrand.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					setSortArrow(tab1, TYPE_DOWN);
					isClickTab1 = false;
				}
			});  
			popBrand.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);  
			popBrand.update();
			requestBrankList("");
		}
	}
	
	private void setSortArrow(RadioButton rb, String type) {
		// Both drawables need explicit bounds because setCompoundDrawables draws them at the
		// bounds they already carry. TYPE_UP gives the highlight colour, the up arrow and the
		// checked state; TYPE_DOWN gives black, the down arrow and the unchecked state. Any other
		// type string changes nothing.
		Drawable up = getResources().getDrawable(R.drawable.nav_up);
		Drawable down = getResources().getDrawable(R.drawable.order_nav_down);
		if (type.equals(TYPE_UP)) {
			rb.setTextColor(getResources().getColor(R.color.bg_rb_order_visit));
			up.setBounds(0, 0, up.getMinimumWidth(), up.getMinimumHeight());
			rb.setCompoundDrawables(null, null, up, null);
			rb.setChecked(true);
		}
		if (type.equals(TYPE_DOWN)) {
			rb.setTextColor(getResources().getColor(R.color.black));
			down.setBounds(0, 0, down.getMinimumWidth(), down.getMinimumHeight());
			rb.setCompoundDrawables(null, null, down, null);
			rb.setChecked(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit of the brand search box sends a new brand request with the trimmed text, so
		// the brand list follows the typed keyword.
		String key = et_search.getText().toString().trim();
		requestBrankList(key);
	}
	
	private void completedSuccess() {
		// During a pull-up this confirms the advance: page was already incremented when the pull
		// started, so currPage catches up. For example, page 1 with currPage 0 becomes currPage 1.
		if (loadMore) {
			currPage++;
			loadMore = false;
		}
		gv_project.onRefreshComplete();
		gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUntil.getCurrentDateTime());
	}

	private void completedFailed() {
		// During a pull-up this rolls page back to the last confirmed page. For example, page 1
		// with currPage 0 returns to page 0, so the next pull-up asks for page 1 again.
		if (loadMore) {
			page = currPage;
			loadMore = false;
		}
		gv_project.onRefreshComplete();
		gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUntil.getCurrentDateTime());
	}
	
	private void dismisPop() {
		// Each dismissal fires that popup's listener, which resets its tab's arrow and flag.
		L.i("dismisPop");
		if (popBrand != null && popBrand.isShowing()) {
			popBrand.dismiss();
		}
		if(popPrice != null && popPrice.isShowing()) {
			popPrice.dismiss();
		}
		if(popProject != null && popProject.isShowing()) {
			popProject.dismiss();
		}
	}
	
    /**
     * 重新计算RadioButton
     * @param rb
     */
    private void setRadioButtonDrawable(final RadioButton rb){
    	 // Places the ic_select image on the button's right, with bounds set to its minimum size
    	 // for the same reason as in setSortArrow.
    	 Drawable  drawable = getResources().getDrawable(R.drawable.ic_select);
    	 drawable.setBounds(0, 0, drawable.getMinimumWidth(),
    		        drawable.getMinimumHeight());
    	 rb.setCompoundDrawables(null, null, drawable, null);
    }
    
	private void findView() {
		// Requires app to be set already, because the tab bar height is computed from the app's
		// screen height. Mode BOTH enables both pulls: pulling down reloads page 0 and replaces
		// the list, pulling up asks for the next page and appends it.
		rl = (RelativeLayout) findViewById(R.id.rl);
		rg_items = (RadioGroup) findViewById(R.id.rg_items);
		gv_project = (PullToRefreshGridView) findViewById(R.id.gv_project);
		gv_project.setMode(PullToRefreshBase.Mode.BOTH);
		line = findViewById(R.id.line_project);
		//重新计算矩形的h
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) rg_items.getLayoutParams();
		ll.height = DensityUtils.getImageHeight(app.getHeight(), 60);
		rg_items.setLayoutParams(ll);
		tab1 = (RadioButton) findViewById(R.id.tab1);
		tab2 = (RadioButton) findViewById(R.id.tab2);
		tab3 = (RadioButton) findViewById(R.id.tab3);
		tab1.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 18));
		tab2.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 18));
		tab3.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 18));
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		findViewById(R.id.rl_back).setOnClickListener(this);
		initIndicator();
		gv_project.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				L.i("下拉刷新");
				// Resetting both counters with refresh set means the reply replaces the grid with
				// the first page again.
				page = 0; currPage = 0;
				refresh = true;
				requestData(sort_type);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				L.i("加载更多");
				// page advances before the request is sent; completedSuccess or completedFailed
				// later keeps or undoes the advance through currPage.
				loadMore = true;
				page++;
				requestData(sort_type);
			}
			
		});
		gv_project.setOnItemClickListener(this);
	}
	
	private void initIndicator() {
		// Sets labels only on the end (pull-up) loading layout, so the pull-down header keeps the
		// library defaults.
		ILoadingLayout loadMoreil = gv_project.getLoadingLayoutProxy(false, true);
		loadMoreil.setPullLabel("上拉加载更多");
		loadMoreil.setRefreshingLabel("放开以加载");
		loadMoreil.setReleaseLabel("正在加载");
	}
	
	private void findPopView() {
		// Inflates the three popup contents once, and the PopupWindows built later reuse these
		// same views. This uses layout, so it must run after layout is assigned in onCreate.
		viewBrank = layout.inflate(R.layout.pop_brand, null);
		et_search = (ClearEditText) viewBrank.findViewById(R.id.et_search);
		lv_brank = (ListView) viewBrank.findViewById(R.id.lv_brank);
		et_search.addTextChangedListener(this);
		lv_brank.setOnItemClickListener(brandListener);
		viewProject = layout.inflate(R.layout.pop_project, null);
		gv_pop = (GridView) viewProject.findViewById(R.id.gv_pop);
		gv_pop.setOnItemClickListener(gvPopListener);
		viewPrice = layout.inflate(R.layout.pop_people, null);
		rb_up = (RadioButton) viewPrice.findViewById(R.id.rb_up);
		rb_down = (RadioButton) viewPrice.findViewById(R.id.rb_down);
		rb_up.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 18));
		rb_down.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 18));
		rb_up.setOnClickListener(this);
		rb_down.setOnClickListener(this);
	}
}
