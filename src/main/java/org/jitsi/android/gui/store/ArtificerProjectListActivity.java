/*
 * Shows one technician's profile, received as a JSON string in the "content" intent extra,
 * together with a paged grid of their projects and a favourite toggle. onCreate binds the views,
 * then initData fills the header, asks the server for the favourite state, posts SET_LEVEL and
 * requests the first project page. ProjectHandler stores each response in resultObj and posts
 * NEW_DATA and PREPARE_DATA, or OLD_DATA, to mHandler, which adjusts the paging counters and
 * merges the items into projectList behind ChooseProjectAdapter. Pulling down restarts at page 0
 * and pulling up asks for the next page.
 */
package org.jitsi.android.gui.store;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.util.DateUntil;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.widgets.CircularImage;
import org.jitsi.android.gui.widgets.MyGridView;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择技师时展示的技师详情和项目列表
 * 
 */
public class ArtificerProjectListActivity extends OSGiActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "ArtificerProjectListActivity";
	private String content;
	private JitsiApplication app;
	private JSONObject dataObj;
	private CircularImage iv_photo; //头像
	private TextView tv_name, tv_order_num; //名称、接单次数
	private LinearLayout ll_level; //评级栏
	private MyTextView tv_profession, tv_skill, tv_punctuality;  //专业技能、交流沟通、守信守时
	private MyTextView positive_comment_num, moderate_comment_num, negative_comment_num;	//好评、中评、差评
	private ImageButton rb_collect;
	private MyGridView gv_project; //项目列表
	private ChooseProjectAdapter adapter;
	private List<JSONObject> projectList; 
	private JSONObject resultObj;
	private PullToRefreshScrollView sv_art; //下拉刷新
	/**
	 * Message codes handled by mHandler; NEW_DATA and OLD_DATA settle the paging counters,
	 * PREPARE_DATA merges resultObj into the grid.
	 */
	private static final int PREPARE_DATA = 16;	//数据准备好
	private static final int NEW_DATA = 17;
	private static final int OLD_DATA = 18;
	private static final int SET_LEVEL = 20;
	/**
	 * page is the page index sent with the next request and total is the page size sent with it.
	 */
	private int page = 0, total = 20;  //页码，每页总数
	private String sort_type = "0";  //排序类型
	/**
	 * Last page confirmed by a successful response; a failed load-more resets page back to this
	 * value.
	 */
	private int currPage = page;
	/**
	 * loadMore is set on pull-up and cleared in completedSuccess or completedFailed; refresh is
	 * set on pull-down and cleared in initGridView.
	 */
	private boolean loadMore = false, refresh = false;
	private RelativeLayout rl;
	
	/**
	 * Created with the no-argument constructor while the activity is being built, so messages run
	 * on the main thread in the order they were sent.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PREPARE_DATA:
				initLocalData();
				break;

			case NEW_DATA:
				completedSuccess();
				break;
				
			case OLD_DATA:
				completedFailed();
				break;
				
			case SET_LEVEL:
				setLevel();
				break;
				
			default:
				break;
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artificer_project_list);
		app = (JitsiApplication) getApplication();
		
		// When the extra is missing or empty, initData only logs it and nothing is loaded.
		content = getIntent().getStringExtra("content");
		
		findView();
		initData();
	}
	
	//检查收藏状态
	private void requestCollectState() {
		// Sends the technician id with the stored phone and password (empty strings when absent);
		// if the id is missing, the request still goes out without it.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("artificer_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(ArtificerProjectListActivity.this, "http://203.0.113.10:5050/beauty/userFromArtificer.html", map, new CollectHandler());
	}
	
	//收藏
	private void requestCollect() {
		// Same parameters as the state check, answered by ToCollectHandler.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("artificer_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(ArtificerProjectListActivity.this, "http://203.0.113.10:5050/beauty/userToArtificer.html", map, new ToCollectHandler());
	}
	
	//取消收藏
	private void requestCancleCollect() {
		// Same parameters again, answered by CancleCollectHandler.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("artificer_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(ArtificerProjectListActivity.this, "http://203.0.113.10:5050/beauty/userCancleArtificer.html", map, new CancleCollectHandler());
	}
	
	private void initData() {
		try {
			if(TextUtils.isEmpty(content)) {
				L.i(TAG, "技师项目列表接收的数据为空");
			} else {
				dataObj = new JSONObject(content); //技师项目列表接收的数据
				// The favourite check starts before the header is filled; if any header field
				// below is missing, the JSONException skips SET_LEVEL and initNet, so no projects
				// are requested.
				requestCollectState();
				AppUtils.displayImage(iv_photo, dataObj.getString("icon"));
				tv_name.setText(dataObj.getString("name"));
				tv_order_num.setText("完成接单" + dataObj.getString("order_num") + "次");
				tv_profession.setText(dataObj.getString("profession_level"));
				tv_skill.setText(dataObj.getString("communication_level"));
				tv_punctuality.setText(dataObj.getString("punctuality_level"));
				positive_comment_num.setText("好评(" + dataObj.getString("positive_comment_num") + "条)");
				moderate_comment_num.setText("中评(" + dataObj.getString("moderate_comment_num") + "条)");
				negative_comment_num.setText("差评(" + dataObj.getString("negative_comment_num") + "条)");
				
				// setLevel runs on a later pass of the main loop through mHandler rather than
				// inline.
				mHandler.sendEmptyMessage(SET_LEVEL);
				
				initNet();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initNet() {
		// Without a network the content area is shown at once with a toast, and no request is
		// made.
		if(HttpUtils.hasNetWork(this)) {
			showLoading();
			requestData(sort_type);
		} else {
			showOther();
			T.showShort(this, R.string.msg_no_connect);
		}
	}
	
	//请求数据
	private void requestData(String sort_type) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("artificer_id", dataObj.getString("id"));
			map.put("sort_type", sort_type);
			map.put("page", page);
			map.put("total", total);
			
			HttpUtils.post(ArtificerProjectListActivity.this, "http://203.0.113.10:5050/beauty/artificerProjectList.html", map, new ProjectHandler());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Merges resultObj into projectList. On refresh the old items are cleared first; otherwise the
	 * new page is appended, so 20 items from page 0 plus 5 from page 1 give 25. A response without
	 * "data" leaves the list as it is.
	 */
	private void initLocalData() {
		if(projectList == null) {
			projectList = new ArrayList<JSONObject>();	
		} else if(refresh) {
			projectList.clear();
		}
		
		if(resultObj.has("data")) {
			try {
				JSONArray jsonArray = resultObj.getJSONArray("data");
	            for(int i=0; i< jsonArray.length(); i++) {
	            	projectList.add(jsonArray.getJSONObject(i));
	            }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// A refresh rebuilds the grid even when it returns nothing, so the cleared list is what
		// gets shown.
		if(projectList.size() > 0 || refresh) {
			initGridView();
		}
	}
	
	/**
	 * The adapter keeps the projectList reference, so later updates change that same list and only
	 * need notifyDataSetChanged.
	 */
	private void initGridView() {
		refresh = false;
		//项目列表适配器
		if(adapter == null) {
			adapter = new ChooseProjectAdapter(app, projectList, this);
			gv_project.setAdapter(adapter);			
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Adds one grade icon (32 by 29 with a 5-pixel left margin) for each index from 1 to
	 * credit_level minus 1 that is a multiple of 5. For example, 12 gives indices 5 and 10 and so
	 * two icons, 5 gives none and 6 gives one. A non-numeric value throws NumberFormatException,
	 * which this catch does not handle.
	 */
	private void setLevel() {
		int baseNum = 5;
		try {
			for(int i=0; i < Integer.valueOf(dataObj.getString("credit_level")); i++) {
				// 下标为5的倍数时添加一个等级图标
				if (i != 0 && i % baseNum == 0) {
					ImageView imageView = new ImageView(ArtificerProjectListActivity.this);
					imageView.setBackgroundResource(R.drawable.grade);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(32, 29);
					params.setMargins(5, 0, 0, 0);
					imageView.setLayoutParams(params);

					ll_level.addView(imageView);
				}			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void showLoading() {
		sv_art.setVisibility(View.GONE);
		rl.setVisibility(View.VISIBLE);
	}

	@Override
	protected void showOther() {
		sv_art.setVisibility(View.VISIBLE);
		rl.setVisibility(View.GONE);
	}

	private void findView() {
		rl = (RelativeLayout) findViewById(R.id.rl);
		
		((TextView)findViewById(R.id.tv_title)).setText("选技师");
		iv_photo = (CircularImage) findViewById(R.id.iv_photo);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_order_num = (TextView) findViewById(R.id.tv_order_num);
		ll_level = (LinearLayout) findViewById(R.id.ll_level);
		tv_profession = (MyTextView) findViewById(R.id.tv_profession);
		tv_skill = (MyTextView) findViewById(R.id.tv_skill);
		tv_punctuality = (MyTextView) findViewById(R.id.tv_punctuality);
		positive_comment_num = (MyTextView) findViewById(R.id.positive_comment_num);
		moderate_comment_num = (MyTextView) findViewById(R.id.moderate_comment_num);
		negative_comment_num = (MyTextView) findViewById(R.id.negative_comment_num);
		rb_collect = (ImageButton) findViewById(R.id.rb_collect);
		gv_project = (MyGridView) findViewById(R.id.gv_project);
		sv_art = (PullToRefreshScrollView) findViewById(R.id.sv_art);
		
		initIndicator();
		
		gv_project.setOnItemClickListener(this);
		
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.tv_collect).setOnClickListener(this);
		
	}
	
	private void initIndicator() {
		// 上拉、下拉的指示器
		sv_art.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout loadMorePro = sv_art.getLoadingLayoutProxy(false, true);
		loadMorePro.setPullLabel("上拉加载更多");
		loadMorePro.setRefreshingLabel("放开以加载");
		loadMorePro.setReleaseLabel("正在加载");
		
		sv_art.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				L.i("下拉刷新");
				// Resets both counters and marks refresh so the next initLocalData replaces the
				// list instead of appending to it.
				page = 0;
				currPage = 0;
				refresh = true;
				requestData(sort_type);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				L.i("加载更多");
				loadMore = true;
				// The page is advanced before the request; completedFailed resets it to currPage
				// if the request fails.
				page++;
				requestData(sort_type);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_collect: //收藏
			// Guests are sent to the login screen and no favourite request is made.
			if (!app.isLogin()) {
				T.showShort(this, R.string.msg_login_first);
				startActivity(new Intent(this, LoginActivity.class));
				return;
			}
			// The selected state of rb_collect mirrors the favourite state and picks cancel or
			// add.
			if (rb_collect.isSelected()) {
				requestCancleCollect();
			} else {
				requestCollect();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each grid item view must carry both the tag_id and tag_content tags; if either is
		// missing, toString throws.
		L.i("adapter view: " + view.getTag(R.id.tag_id));
		startActivity(new Intent(this, ProjectDetailsActivity.class)
			.putExtra("project_id", view.getTag(R.id.tag_id).toString())
			.putExtra("cover", view.getTag(R.id.tag_content).toString()));
	}
	
	/**
	 * On a load-more success currPage catches up with page: currPage 0, pull up makes page 1,
	 * success sets currPage to 1, and a failure would reset page to 0.
	 */
	private void completedSuccess() {
		if(loadMore) {
			currPage++;
		}
		loadMore = false;
		sv_art.onRefreshComplete();
		sv_art.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
	
	private void completedFailed() {
		if(loadMore) {
			page = currPage;
		}
		loadMore = false;
		sv_art.onRefreshComplete();
		sv_art.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
	
	/**
	 * Every outcome hides the loading layer; a null body on success only shows a timeout toast and
	 * posts no message.
	 */
	private class ProjectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			showOther();
			if (responseBody == null) {
				T.showShort(ArtificerProjectListActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					resultObj = new JSONObject(new String(responseBody));
					// Status "0" rolls back the page and shows the server's reason; "1" posts
					// NEW_DATA before PREPARE_DATA; any other status posts nothing.
					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(ArtificerProjectListActivity.this, resultObj.getString("reason"));
						
					} else if ("1".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(NEW_DATA);
						mHandler.sendEmptyMessage(PREPARE_DATA);
						
						// An empty load-more page still counts as a success, so currPage advances
						// past it; a missing "data" array throws here and is caught below.
						if(loadMore && resultObj.getJSONArray("data").length() <= 0) {
							T.showShort(ArtificerProjectListActivity.this, "没有更多数据了");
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
			// Any transport failure rolls back a pending load-more page.
			mHandler.sendEmptyMessage(OLD_DATA);
			if (responseBody == null) {
				T.showShort(ArtificerProjectListActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
		
	}
	
	//检查收藏状态
	private class CollectHandler extends AsyncHttpResponseHandler {

		/**
		 * This only ever selects the button, when status is "1" and is_store is "1"; status "0"
		 * shows the server's reason.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null) {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					if ("0".equals(jsonObject.getString("status"))) {
						T.showShort(ArtificerProjectListActivity.this, jsonObject.getString("reason"));
					} else if ("1".equals(jsonObject.getString("status"))
							&& jsonObject.getString("is_store").equals("1")) {
						// 更新技师收藏状态
						rb_collect.setSelected(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			if (responseBody != null) {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}

	}
	
	//收藏
	private class ToCollectHandler extends AsyncHttpResponseHandler {

		/**
		 * Status "0" leaves the button unselected and "1" selects it; failures leave it unchanged.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null) {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					if ("0".equals(jsonObject.getString("status"))) {
						L.i(TAG, jsonObject.getString("reason"));
						rb_collect.setSelected(false);
					} else if ("1".equals(jsonObject.getString("status"))) {
						rb_collect.setSelected(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			if (responseBody != null) {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}

	}
	
	//取消收藏
	private class CancleCollectHandler extends AsyncHttpResponseHandler {

		/**
		 * The inverse of ToCollectHandler: status "1" clears the selection and "0" keeps it
		 * selected.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null) {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					if ("0".equals(jsonObject.getString("status"))) {
						L.i(TAG, jsonObject.getString("reason"));
						rb_collect.setSelected(true);
					} else if ("1".equals(jsonObject.getString("status"))) {
						rb_collect.setSelected(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			if (responseBody != null) {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}

	}
	
}
