package org.jitsi.android.gui.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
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
import org.jitsi.android.gui.widgets.MyGridView;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 美容院详情：店铺信息、店铺项目列表、收藏
 */
public class ShopDetailsActivity extends OSGiActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "ShopDetailsActivity";
	private JitsiApplication app;
	private JSONObject dataObj; //店铺
	private ImageView iv_cover;
	private TextView tv_name, tv_num, tv_address;
	private RatingBar rb_level;
	private ImageButton rb_collect;
	private MyGridView gv_project; //项目列表
	private ChooseProjectAdapter adapter;
	private List<JSONObject> projectList = new ArrayList<JSONObject>();
	private PullToRefreshScrollView sv_art;
	private RelativeLayout rl;
	private int page = 0, total = 20, currPage = page; //页码，每页总数
	private boolean loadMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_details);
		app = (JitsiApplication) getApplication();
		findView();
		initData(getIntent().getStringExtra("content"));
	}

	private void initData(String content) {
		if (TextUtils.isEmpty(content)) {
			L.i(TAG, "美容院详情接收的数据为空");
			return;
		}
		try {
			dataObj = new JSONObject(content);
			AppUtils.displayImage(iv_cover, dataObj.getJSONObject("cover_image").getString("imageUrl"));
			tv_name.setText(dataObj.getString("name"));
			tv_num.setText(dataObj.getString("user_num") + "人消费");
			tv_address.setText(dataObj.getString("address"));
			rb_level.setRating(Float.valueOf(dataObj.getString("credit_level")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (app.isLogin()) {
			request("http://203.0.113.10:5050/beauty/userFromShop.html", new CollectHandler());
		}
		if (HttpUtils.hasNetWork(this)) {
			showLoading();
			requestData();
		} else {
			T.showShort(this, R.string.msg_no_connect);
		}
	}

	//收藏状态、收藏、取消收藏
	private void request(String url, AsyncHttpResponseHandler handler) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("shop_id", dataObj.optString("id"));
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(this, url, map, handler);
	}

	//店铺项目
	private void requestData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("shop_id", dataObj.optString("id"));
		map.put("page", page);
		map.put("total", total);
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/shopProjectList.html", map, new ProjectHandler());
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
		iv_cover = (ImageView) findViewById(R.id.iv_cover);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_num = (TextView) findViewById(R.id.tv_num);
		tv_address = (TextView) findViewById(R.id.tv_address);
		rb_level = (RatingBar) findViewById(R.id.rb_level);
		rb_collect = (ImageButton) findViewById(R.id.rb_collect);
		gv_project = (MyGridView) findViewById(R.id.gv_project);
		sv_art = (PullToRefreshScrollView) findViewById(R.id.sv_art);
		sv_art.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout loadMorePro = sv_art.getLoadingLayoutProxy(false, true);
		loadMorePro.setPullLabel("上拉加载更多");
		loadMorePro.setRefreshingLabel("正在加载");
		loadMorePro.setReleaseLabel("放开以加载");
		sv_art.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				page = 0;
				currPage = 0;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadMore = true;
				page++;
				requestData();
			}
		});
		gv_project.setOnItemClickListener(this);
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.tv_collect).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_collect: //收藏
			if (dataObj != null && loginState(this, app)) {
				if (rb_collect.isSelected()) {
					request("http://203.0.113.10:5050/beauty/userCancleShop.html", new CancleCollectHandler());
				} else {
					request("http://203.0.113.10:5050/beauty/userToShop.html", new ToCollectHandler());
				}
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		L.i("adapter view: " + view.getTag(R.id.tag_id));
		startActivity(new Intent().setClassName(this, "org.jitsi.android.gui.store.ProjectDetailsActivity")
			.putExtra("project_id", view.getTag(R.id.tag_id).toString())
			.putExtra("cover", view.getTag(R.id.tag_content).toString())
			.putExtra("type", "shop"));
	}

	private void completed(boolean success) {
		if (loadMore) {
			if (success) {
				currPage = page;
			} else {
				page = currPage;
			}
			loadMore = false;
		}
		sv_art.onRefreshComplete();
		sv_art.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	private class ProjectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			showOther();
			try {
				JSONObject resultObj = new JSONObject(new String(responseBody));
				if (!"1".equals(resultObj.getString("status"))) {
					T.showShort(ShopDetailsActivity.this, resultObj.optString("reason"));
					completed(false);
					return;
				}
				JSONArray jsonArray = resultObj.getJSONArray("data");
				if (loadMore && jsonArray.length() <= 0) {
					T.showShort(ShopDetailsActivity.this, "没有更多数据了");
				}
				if (page == 0) {
					projectList.clear();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					projectList.add(jsonArray.getJSONObject(i));
				}
				if (adapter == null) {
					adapter = new ChooseProjectAdapter(app, projectList, ShopDetailsActivity.this);
					gv_project.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				completed(true);
			} catch (Exception e) {
				e.printStackTrace();
				completed(false);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			showOther();
			T.showShort(ShopDetailsActivity.this, R.string.msg_conn_timeout);
			completed(false);
		}
	}

	//收藏
	private class ToCollectHandler extends CollectHandler {
		ToCollectHandler() {
			super(true);
		}
	}

	//取消收藏
	private class CancleCollectHandler extends CollectHandler {
		CancleCollectHandler() {
			super(false);
		}
	}

	//检查收藏状态(collect为null)；收藏、取消收藏后的状态(collect)
	private class CollectHandler extends AsyncHttpResponseHandler {
		private final Boolean collect;

		CollectHandler() {
			this(null);
		}

		CollectHandler(Boolean collect) {
			this.collect = collect;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			Log.i("Request Success Date : ", new String(responseBody));
			try {
				JSONObject jsonObject = new JSONObject(new String(responseBody));
				if (!"1".equals(jsonObject.getString("status"))) {
					T.showShort(ShopDetailsActivity.this, jsonObject.optString("reason"));
				} else if (collect == null) {
					rb_collect.setSelected("1".equals(jsonObject.optString("is_store")));
				} else {
					rb_collect.setSelected(collect);
					T.showShort(ShopDetailsActivity.this, collect ? "收藏成功" : "已取消收藏");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			T.showShort(ShopDetailsActivity.this, R.string.msg_conn_timeout);
		}
	}
}
