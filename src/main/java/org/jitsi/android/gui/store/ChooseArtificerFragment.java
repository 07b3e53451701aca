/*
 * Shows a pageable list of artificers fetched from a server, with three tabs that open drop-down
 * popups for choosing a brand, a category or an up/down order. Each choice becomes one sort_type
 * string, which is posted with the city, page and page size. HTTP callbacks parse the JSON into
 * fields and post codes to mHandler, whose handlers fill the adapters and end the pull-to-refresh.
 * The fields page, currPage, loadMore and refresh are shared by the pull listeners, the popup
 * choices and the completion steps. The popups load their brand and category lists each time they
 * open.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.DateUntil;
import org.jitsi.android.gui.util.DensityUtils;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.util.TextUntils;
import org.jitsi.android.gui.widgets.ClearEditText;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.service.osgi.OSGiFragment;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseArtificerFragment extends OSGiFragment implements OnClickListener,
		TextWatcher, OnItemClickListener {
	private static final String TAG = "ChooseArtificerFragment";
	private JitsiApplication app;

	/**
	 * Message codes for mHandler; each one selects the method that handles a parsed response or
	 * ends a refresh.
	 */
	private static final int PREPARE_DATA = 0x10;
	private static final int NEW_DATA = 0x11;
	private static final int OLD_DATA = 0x12;
	private static final int DISMISS_DIALOG = 0x13;
	private static final int BRAND_DATA= 0x14;
	private static final int CATEGARY_DATA= 0x15;

	private Context mContext;
	private LayoutInflater layout;
	private View view;
	private View viewPrice;
	private View viewProject;
	private View viewBrank;
	private View line;
	private RadioGroup rg_items;
	private RadioButton tab1;
	private RadioButton tab2;
	private RadioButton tab3;
	private PopupWindow popPrice;
	private PopupWindow popProject;
	private PopupWindow popBrand;
	private RadioButton rb_up;
	private RadioButton rb_down;
	private GridView gv_pop;
	private ListView lv_brank;
	private PullToRefreshListView lv_project;
	private ChooseArtificerAdapter adapter;
	private ClearEditText et_search;
	
	private JSONObject resultObj;
	private JSONObject brandObj;
	private JSONObject categoryObj;
	private List<JSONObject> projectList;
	private String[] brandList;
	private String[] categoryList;
	private BrandAdapter brandAdapter;
	private CategoryAdapter categoryAdapter;
	
	/**
	 * Values sent as sort_type: UP and DOWN as they are, while PROJECT and BRAND are prefixed to a
	 * chosen category or brand name.
	 */
	private static final String DOWN = "2";
	private static final String UP = "1";
	private static final String PROJECT = "4";
	private static final String BRAND = "3";
	/**
	 * Page index sent with the next list request; pull-up raises it before the request is made.
	 */
	private int page = 0;
	/**
	 * Page size sent with both the artificer and brand requests.
	 */
	private int total = 20;
	private String sort_type = DOWN;
	private static final String TYPE_DOWN = "down";
	private static final String TYPE_UP = "up";

	/**
	 * Set while a tab's popup is open, so a second click on that tab does nothing; each popup's
	 * dismiss listener clears its own flag.
	 */
	private boolean isClickTab1 = false;
	private boolean isClickTab2 = false;
	private boolean isClickTab3 = false;
	private boolean isPrepared;
	/**
	 * Last page that loaded successfully; completedFailed copies it back into page so that a
	 * failed load-more can be retried with the same index.
	 */
	private int currPage = page;

	/**
	 * loadMore makes initData append instead of clearing the list; both flags are reset once a
	 * request completes.
	 */
	private boolean loadMore = false;
	private boolean refresh = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (JitsiApplication)getActivity().getApplication();
		mContext = getActivity();
		layout = LayoutInflater.from(mContext);
	}
	
	@Override
	protected void lazyLoad() {
		if(!isPrepared || !isVisible) {
			return;
		}
		initIndicator();
		initView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The views must exist before lazyLoad uses lv_project, so findView and findPopView run
		// first.
		view = inflater.inflate(R.layout.f_choose_artificer, null);
		findView();
		findPopView();
		isPrepared = true;
		lazyLoad();
		// Starts all three tabs unchecked, with black text and a down arrow.
		setSortArrow(tab1, TYPE_DOWN);
		setSortArrow(tab2, TYPE_DOWN);
		setSortArrow(tab3, TYPE_DOWN);
		return view;
	}

	private void initView() {
		// With no network, OLD_DATA still ends the refresh animation and rolls back page for a
		// failed load-more.
		if (HttpUtils.hasNetWork(mContext)) {// 判断网络连接是否可用
			requestData(sort_type);
		} else {
			T.showShort(mContext, R.string.msg_no_connect);
			mHandler.sendEmptyMessage(OLD_DATA);
		}
	}

	/**
	 * Runs each parsed response on the thread that created the fragment, and keeps the order in
	 * which codes were sent.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case PREPARE_DATA:
				initData();
				break;
			case NEW_DATA:
				completedSuccess();
				break;
			case OLD_DATA:
				completedFailed();
				break;
			case DISMISS_DIALOG:
				dismiss();
				break;
			case BRAND_DATA:
				initBrandData();
				break;
			case CATEGARY_DATA:
				initCategoryData();
				break;
			}
		};
	};

	private void initData() {
		// 刷新列表
		if (projectList == null) {
			projectList = new ArrayList<JSONObject>();
		}
		// A refresh or a new filter starts from an empty list; with loadMore set, the new page is
		// appended after the rows already shown.
		if (!loadMore) {
			projectList.clear();
		}
		// If the response has no data array, a refresh leaves the list empty and a load-more adds
		// nothing.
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
		initListView();
	}

	/**
	 * The parameter shadows the field; callers pass the current sort_type. City comes from the
	 * user preferences, with a fixed default when none is stored.
	 */
	private void requestData(String sort_type) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("city", getUserSp().getString("city_default", "广州"));
		map.put("sort_type", sort_type);
		map.put("page", page);
		map.put("total", total);
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/artificerList.html", map,
				new ProjectHandler());
	}
	
	/**
	 * Always asks for page 0; an empty keyword is sent when the brand popup first opens.
	 */
	private void requestBrankList(String search_keyword) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("search_keyword", search_keyword);
		map.put("page", 0);
		map.put("total", total);
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/brandList.html", map,
				new BrankHandler());
	}
	
	/**
	 * Sends no parameters; the server returns every category at once.
	 */
	private void requestProjectList() {
		Map<String, Object> map = new HashMap<String, Object>();
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/categoryList.html", map,
				new CategoryHandler());
	}

	private void initListView() {
		// Clears refresh here as well as in completedSuccess, since PREPARE_DATA is handled before
		// NEW_DATA.
		refresh = false;
		if (adapter == null) {
			adapter = new ChooseArtificerAdapter(app,projectList,mContext);
			lv_project.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void initBrandData() {
		// 刷新列表
		if (brandObj.has("data")) {
			try {
				brandList = brandObj.getString("data").split(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The adapter is only created once there is at least one name, since its getCount reads
		// brandList.length.
		if(brandList != null && brandList.length >0){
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
	
	private void initCategoryData() {
		// 刷新列表
		if (categoryObj.has("data")) {
			try {
				categoryList = categoryObj.getString("data").split(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(categoryList != null && categoryList.length >0){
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked row must carry a tag under tag_content, because toString is called on it to
		// build the content extra.
		L.i("adapter view: " + view.getTag(R.id.tag_content));
		startActivity(new Intent(mContext,ArtificerProjectListActivity.class).putExtra("content", view.getTag(R.id.tag_content).toString()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab3:
			// Opening one tab's popup marks the other two tabs unchecked; the previous popup is
			// not dismissed here.
			if (!isClickTab3) {
				setSortArrow(tab3,TYPE_UP);
				setSortArrow(tab1,TYPE_DOWN);
				setSortArrow(tab2,TYPE_DOWN);
				isClickTab3 = true;
				isClickTab2 = false;
				isClickTab1 = false;
				showPricePop();
			}
			break;
		case R.id.tab1:
			if (!isClickTab1) {
				setSortArrow(tab1,TYPE_UP);
				setSortArrow(tab2,TYPE_DOWN);
				setSortArrow(tab3,TYPE_DOWN);
				isClickTab1 = true;
				isClickTab2 = false;
				isClickTab3 = false;
				showBranPop();
			}
			break;
		case R.id.tab2:
			if (!isClickTab2) {
				setSortArrow(tab2,TYPE_UP);
				setSortArrow(tab1,TYPE_DOWN);
				setSortArrow(tab3,TYPE_DOWN);
				isClickTab2 = true;
				isClickTab1 = false;
				isClickTab3 = false;
				showProjectPop();
			}
			break;
		// Picking an order closes the popups and reloads from page 0; each dismiss listener resets
		// its own tab arrow and flag.
		case R.id.rb_up:
			sort_type = UP;
			dismisPop();
			refresh = true;
			page = 0;
			currPage = 0;
			requestData(sort_type);
			break;
		case R.id.rb_down:
			sort_type = DOWN;
			dismisPop();
			refresh = true;
			page = 0;
			currPage = 0;
			requestData(sort_type);
			break;
		}
	}

	private void showPricePop() {
		// Toggles the popup: a showing popup is dismissed, otherwise a new PopupWindow is built
		// around the same inflated view.
		if (popPrice != null && popPrice.isShowing()) {
			popPrice.dismiss();
		} else {
			popPrice = new PopupWindow(viewPrice, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, false);
			// A colour of 0 gives a fully transparent background.
			ColorDrawable dw = new ColorDrawable(0);
			popPrice.setBackgroundDrawable(dw);
			popPrice.showAsDropDown(line);
			// These flags are set after showAsDropDown, so update() is needed to apply them to the
			// window already on screen.
			popPrice.setFocusable(true);
			popPrice.setOutsideTouchable(false);
			popPrice.setTouchable(true);
			popPrice.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					setSortArrow(tab3,TYPE_DOWN);
					isClickTab3 = false;
				}
			});
			popPrice.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popPrice.update();
		}
	}
	
	private void showProjectPop() {
		if(popProject != null && popProject.isShowing()){
			popProject.dismiss();
		}else{
			popProject = new PopupWindow(viewProject, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, false);
			ColorDrawable dw = new ColorDrawable(0);
			popProject.setBackgroundDrawable(dw);
			popProject.showAsDropDown(line);
			popProject.setFocusable(true);
			popProject.setOutsideTouchable(false);
			popProject.setTouchable(true);
			popProject.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					setSortArrow(tab2,TYPE_DOWN);
					isClickTab2 = false;
				}
			});
			popProject.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popProject.update();
			// The category list is requested again each time the popup opens, and the grid is
			// filled when CATEGARY_DATA arrives.
			requestProjectList();
		}
	}
	
	private void showBranPop() {
		if(popBrand != null && popBrand.isShowing()){
			popBrand.dismiss();
		}else{
			popBrand = new PopupWindow(viewBrank, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
			ColorDrawable dw = new ColorDrawable(0);
			popBrand.setBackgroundDrawable(dw);
			popBrand.showAsDropDown(line);
			popBrand.setFocusable(true);
			// Unlike the other two popups, this one may be dismissed by touching outside it.
			popBrand.setOutsideTouchable(true);
			popBrand.setTouchable(true);
			popBrand.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					setSortArrow(tab1,TYPE_DOWN);
					isClickTab1 = false;
				}
			});
			popBrand.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popBrand.update();
			// Loads brands with an empty keyword; later typing in et_search sends filtered
			// requests.
			requestBrankList("");
		}
	}
	
	private void setSortArrow(RadioButton rb,String type){
		// Any type other than TYPE_UP or TYPE_DOWN leaves the button unchanged.
		Drawable up = getResources().getDrawable(R.drawable.nav_up);
		Drawable down = getResources().getDrawable(R.drawable.order_nav_down);
		if(type.equals(TYPE_UP)){
			rb.setTextColor(getResources().getColor(R.color.bg_rb_order_visit));
			up.setBounds(0,0, up.getMinimumWidth(), up.getMinimumHeight());
			rb.setCompoundDrawables(null, null, up, null);
			rb.setChecked(true);
		}
		if(type.equals(TYPE_DOWN)){
			rb.setTextColor(getResources().getColor(R.color.black));
			down.setBounds(0,0, down.getMinimumWidth(), down.getMinimumHeight());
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
	
	/**
	 * Each edit sends a new brand request with the trimmed text, from page 0 with the list's
	 * total.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String key = et_search.getText().toString().trim();
		requestBrankList(key);
	}

	/** 刷新完成 */
	private void completedSuccess() {
		// Only a successful load-more advances currPage; for example, page 1 succeeding makes
		// currPage 1, so the next pull-up asks for page 2.
		if (loadMore) {
			currPage++;
		}
		loadMore = false;
		refresh = false;
		lv_project.onRefreshComplete();

		lv_project.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUntil.getCurrentDateTime());
	}

	private void completedFailed() {
		// Rolls page back after a failed load-more; for example, currPage 1 with page raised to 2
		// returns to 1.
		if (loadMore) {
			page = currPage;
		}
		loadMore = false;
		refresh = false;
		lv_project.onRefreshComplete();
		lv_project.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUntil.getCurrentDateTime());
	}
	
	private void dismisPop(){
		L.i("dismisPop");
		// Each dismiss fires that popup's listener, which resets the tab's arrow and click flag.
		if(popBrand != null && popBrand.isShowing()){
			popBrand.dismiss();
		}
		if(popPrice != null && popPrice.isShowing()){
			popPrice.dismiss();
		}
		if(popProject != null && popProject.isShowing()){
			popProject.dismiss();
		}
	}

	private void setRadioButtonDrawable(RadioButton rb) {
		Drawable drawable = getResources().getDrawable(R.drawable.ic_select);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		rb.setCompoundDrawables(null, null, drawable, null);
	}

	private void findView() {
		rg_items = (RadioGroup) view.findViewById(R.id.rg_items);
		lv_project = (PullToRefreshListView) view.findViewById(R.id.lv_project);
		// BOTH enables the pull-down refresh and the pull-up load-more handled in initIndicator.
		lv_project.setMode(Mode.BOTH);
		line = view.findViewById(R.id.line_project);
		// The tab bar height is computed from the application's screen height each time the view
		// is built.
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) rg_items.getLayoutParams();  
		ll.height = DensityUtils.getImageHeight(app.getHeight(), 60);
		rg_items.setLayoutParams(ll);
		tab1 = (RadioButton) view.findViewById(R.id.tab1);
		tab2 = (RadioButton) view.findViewById(R.id.tab2);
		tab3 = (RadioButton) view.findViewById(R.id.tab3);
		tab1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				TextUntils.getFontSize(mContext, 18));
		tab2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				TextUntils.getFontSize(mContext, 18));
		tab3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				TextUntils.getFontSize(mContext, 18));
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		lv_project.setOnItemClickListener(this);
	}
	
	private void initIndicator() {
		// These labels belong to the footer layout, which is used for pull-up loading only.
		ILoadingLayout loadMoreil = lv_project.getLoadingLayoutProxy(false,
				true);
		loadMoreil.setPullLabel("上拉加载更多");
		loadMoreil.setRefreshingLabel("放开以加载");
		loadMoreil.setReleaseLabel("正在加载");
		lv_project
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						L.i("下拉刷新");
						// Pull-down resets both page counters to 0, and initData then clears the
						// list because loadMore is false.
						page = 0;
						currPage = 0;
						refresh = true;
						initView();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {// 加载更多

						L.i("加载更多");
						// page is raised before the request; if it fails, completedFailed restores
						// it from currPage.
						loadMore = true;						
						page += 1;
						initView();
					}
				});
		// Shows the list in its refreshing state while the first request started by lazyLoad is in
		// flight.
		lv_project.setRefreshing(true);
	}
	
	private void findPopView(){
		// All three popup views are inflated once and reused by every PopupWindow that the show
		// methods create.
		viewBrank = layout.inflate(R.layout.pop_brand, null);
		et_search = (ClearEditText) viewBrank.findViewById(R.id.et_search);
		lv_brank = (ListView) viewBrank.findViewById(R.id.lv_brank);
		et_search.addTextChangedListener(this);
		lv_brank.setOnItemClickListener(brandListener);
		
		viewProject = layout.inflate(R.layout.pop_project, null);
		gv_pop = (GridView) viewProject.findViewById(R.id.gv_pop);
		gv_pop.setOnItemClickListener(gvPopListener);
		
		viewPrice = layout.inflate(R.layout.pop_grade, null);
		rb_up = (RadioButton) viewPrice.findViewById(R.id.rb_up);
		rb_down = (RadioButton) viewPrice.findViewById(R.id.rb_down);
		rb_up.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				TextUntils.getFontSize(mContext, 18));
		rb_down.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				TextUntils.getFontSize(mContext, 18));
		rb_up.setOnClickListener(this);
		rb_down.setOnClickListener(this);
	}
	
	/**
	 * Highlights the tapped category, then reloads from page 0 filtered by it; for categories
	 * ["A","B"], tapping position 1 sends sort_type "4B".
	 */
	private OnItemClickListener gvPopListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			categoryAdapter.setPositionSelected(position);
			categoryAdapter.notifyDataSetChanged();
			refresh = true;
			page = 0;
			currPage = 0;
			sort_type = PROJECT + categoryList[position];
			requestData(sort_type);
			dismisPop();
		}
	};
	
	/**
	 * Reloads from page 0 filtered by the tapped brand; tapping "X" sends sort_type "3X".
	 */
	private OnItemClickListener brandListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			refresh = true;
			page = 0;
			currPage = 0;
			sort_type = BRAND + brandList[position];
			requestData(sort_type);
			dismisPop();
		}
	};

	/**
	 * Rows are read straight from brandList, so a new response changes the list on the next
	 * notifyDataSetChanged.
	 */
	private class BrandAdapter extends BaseAdapter{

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
			// Reuses the holder kept in the recycled row's tag, so findViewById runs only when a
			// row is first inflated.
			Holer holer;
			if(convertView == null){
				holer = new Holer();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_lv_brand, null);
				holer.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
				convertView.setTag(R.id.tag_holder,holer);
			}else{
				holer = (Holer) convertView.getTag(R.id.tag_holder);
			}
			holer.tv_content.setText(brandList[position]+"");
			return convertView;
		}
		
		class Holer{
			MyTextView tv_content;
		}
		
	}
	
	private class CategoryAdapter extends BaseAdapter{

		/**
		 * Index of the highlighted category; it starts at 0, so the first item is highlighted
		 * until the user taps another.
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
		
		public void setPositionSelected(int position){
			this.position = position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holer holer;
			if(convertView == null){
				holer = new Holer();
				convertView = layout.inflate(R.layout.item_gv_pop_project, null);
				holer.rb_project = (MyTextView) convertView.findViewById(R.id.rb_project);
				convertView.setTag(R.id.tag_holder,holer);
			}else{
				holer = (Holer) convertView.getTag(R.id.tag_holder);
			}
			// The cell size is reset on every bind, taken from the application's width and height.
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) holer.rb_project.getLayoutParams();
			ll.width = DensityUtils.getImageWeight(app.getWidth(), 90);
			ll.height = DensityUtils.getImageHeight(app.getHeight(), 36);
			holer.rb_project.setLayoutParams(ll);
			holer.rb_project.setText(categoryList[position]+"");
			// Recycled cells are always given one of the two styles, so an old highlight cannot
			// remain on another position.
			if(this.position == position){
				holer.rb_project.setBackgroundResource(R.drawable.bg_circle_frame_selec);
				holer.rb_project.setTextColor(getResources().getColor(R.color.bg_rb_order_visit));
			}else{
				holer.rb_project.setBackgroundResource(R.drawable.bg_circle_frame_nor);
				holer.rb_project.setTextColor(getResources().getColor(R.color.black));
			}
			return convertView;
		}
		
		class Holer{
			MyTextView rb_project;
		}
		
	}
	
	private class ProjectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			// A null body counts as a timeout, and no handler message is sent.
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					resultObj = new JSONObject(new String(bytes));
					// Status "0" ends the refresh through OLD_DATA and shows the server's reason.
					// A status other than "0" or "1", or a JSON error, sends no message.
					if ("0".equals(resultObj.getString("status"))) {
						/** 给出提示 */
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(mContext, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						/** 成功 更新数据 */
						if (!loadMore || resultObj.getJSONArray("data").length() > 0) {
							// PREPARE_DATA is queued before NEW_DATA, so initData still sees
							// loadMore as true and appends before completedSuccess clears the
							// flag. An empty load-more queues only NEW_DATA, which leaves the
							// list as it was.
							mHandler.sendEmptyMessage(PREPARE_DATA);
						}
						mHandler.sendEmptyMessage(NEW_DATA);
						// An empty page on load-more still sends NEW_DATA, which advances
						// currPage, and then shows a no-more-data toast.
						if (loadMore && resultObj.getJSONArray("data").length() <= 0) {
							T.showShort(mContext, "没有更多数据了");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes,
				Throwable throwable) {
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
			// end the pull-to-refresh and restore the page on failure
			mHandler.sendEmptyMessage(OLD_DATA);
		}
	}
	
	private class BrankHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			// Failures and status "0" only show a message; the brand list keeps whatever it showed
			// before.
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					brandObj = new JSONObject(new String(bytes));
					if ("0".equals(brandObj.getString("status"))) {
						/** 给出提示 */
						T.showShort(mContext, brandObj.getString("reason"));
					} else if ("1".equals(brandObj.getString("status"))) {
						// brandObj is shared with initBrandData, which reads it once the message
						// is handled.
						mHandler.sendEmptyMessage(BRAND_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes,
				Throwable throwable) {
			// No message is sent, since brand loading does not touch the pull-to-refresh state.
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}
	
	private class CategoryHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					// categoryObj is kept in a field so that initCategoryData can read it when
					// CATEGARY_DATA is handled.
					categoryObj = new JSONObject(new String(bytes));
					if ("0".equals(categoryObj.getString("status"))) {
						/** 给出提示 */
						T.showShort(mContext, categoryObj.getString("reason"));
					} else if ("1".equals(categoryObj.getString("status"))) {
						mHandler.sendEmptyMessage(CATEGARY_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes,
				Throwable throwable) {
			// Only reports the failure; the category grid keeps its earlier contents.
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}
	
}
