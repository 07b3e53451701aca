/*
 * Drives the home tab. It shows the selected city, a grid of eight buttons and an auto-advancing
 * banner carousel built from a server reply cached in a local file. Once the view exists and the
 * fragment is visible, lazyLoad first rebuilds the carousel from the cached file via
 * INIT_VIEWPAGER, then fetches fresh data. A status "1" reply overwrites the file and posts
 * INIT_VIEWPAGER again, so the pager is always built from the file, never directly from the
 * network. The one mHandler carries both the rebuild message and the self-rescheduling five-second
 * advance message.
 */
package org.jitsi.android.gui.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.Jitsi;
import org.jitsi.android.gui.util.FileUtils;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.service.osgi.OSGiFragment;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomeFragment extends OSGiFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
	
	private static final int IB_ORDER_REQUEST = 2;// 条目跳转
	private static final int ORDER_STORE_REQUEST = 1;// 条目跳转
	/**
	 * MSG_CHANGE_PHOTO and INIT_VIEWPAGER are only compared inside mHandler, so they must stay
	 * distinct from each other; their sharing values with the request-code constants does not
	 * matter.
	 */
	private static final int MSG_CHANGE_PHOTO = 1;//信息码
	/**
	 * Request code for CityListActivity, matched again in onActivityResult.
	 */
	private static final int CITYCODE = 10000;
	private static final int TIME = 5000;
	private static final String TAG = "HomeFragment";
	private ViewPager vp_banner;
	private Context mContext;
	private BannerAdapter adapter;
	private TextView tv_city;
	private ImageView[] mIndicators;
	private LinearLayout ll_dots;
	private View view;
	private List<JSONObject> bannerList;
	private JSONObject resultObj;
	private LocationManager lm;
	private JitsiApplication app;
	private static final int INIT_VIEWPAGER = 2;
	/**
	 * Runs on the main thread, so it can touch vp_banner directly.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_CHANGE_PHOTO:
				// The advance wraps around, e.g. with 3 pages at index 2, 2+1 >= 3 selects page 0.
				// Each handled message schedules the next one TIME ms later, so the loop only
				// stops when MSG_CHANGE_PHOTO is removed from the queue.
				int nowIndex = vp_banner.getCurrentItem();//获取当前viewpager的item位置
				//判断viewpage的数量是否最后一个
				int count = vp_banner.getAdapter().getCount();
				//如果 nowIndex+1即将变成数量值，即变成"最后一个+1"，则返回第一条location
				if(nowIndex+1 >= count){
					vp_banner.setCurrentItem(0);
				}else{
					vp_banner.setCurrentItem(nowIndex+1);//nowIndex+1,当前item + 1，把item向前移动一个位置
				}
				//在指定的延时后，发送一个带有消息标记的消息到主线程消息队列中
				mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, TIME);
				break;
			case INIT_VIEWPAGER:
				// Can run several times in a row, from lazyLoad, the offline path and TopHandler;
				// initLocalData clears its state first, so repeats rebuild rather than duplicate.
				initLocalData();
				break;
			}
		};
	};
	public LocationClient mLocationClient = null;
	private boolean isPrepared;
	boolean isScrolled = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.f_home, null);
		app = (JitsiApplication) getActivity().getApplication();
		mContext = getActivity();
		checkState();
		findView();
		isPrepared = true;
		lazyLoad();
		return view;
	}
	@Override
	protected void lazyLoad() {
		// Needs both the inflated view (isPrepared) and visibility. Posting INIT_VIEWPAGER before
		// the request shows cached banners at once, and a later successful reply replaces them.
		if (!isPrepared || !isVisible) return;
		mHandler.sendEmptyMessage(INIT_VIEWPAGER);
		initView();
	}
	private void checkState() {
		// Writes start_first as true the first time the stored flag is false or missing, and does
		// nothing on later runs.
		if(!getUserSp().getBoolean("start_first", false)){
			SPUtils.saveBoolean(mContext, "start_first", true);
		}
	}
	private void initView() {
		if(HttpUtils.hasNetWork(mContext)){
			requestData();
		}else{
			org.jitsi.android.gui.util.T.showShort(mContext, R.string.msg_no_connect);
			mHandler.sendEmptyMessage(INIT_VIEWPAGER);
		}
	}
	/**
	 * 请求广告和保存信息数据
	 */
	private void requestData() {
		Map<String, Object> map = new HashMap<String, Object>();
		// Sends an empty parameter map; TopHandler decides what happens with the reply.
		HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/top.html", map, new TopHandler());
	}
	private class TopHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			if (responseBody != null) {
				Log.i("Request Date : ", new String(responseBody));
				try {
				String path = app.getBannerJson(TAG);
				File file = new File(path);
				JSONObject resultObj = new JSONObject(new String(responseBody));
				if("0".equals(resultObj.getString("status"))){
					org.jitsi.android.gui.util.T.showShort(mContext, resultObj.getString("reason"));
				}else if("1".equals(resultObj.getString("status"))){
					// The raw reply bytes are stored unchanged, and initLocalData later parses
					// them for a "data" array. A reply with status "0" leaves the previous file
					// and carousel in place.
					FileUtils.writeBytes(file, responseBody);
					mHandler.sendEmptyMessage(INIT_VIEWPAGER);
				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			if (responseBody != null) {
				Log.i("Request Date : ", new String(responseBody));
			}	
		}
		
	}
	/**
	 * 加载本地数据
	 */
	private void initLocalData() {
		// Clearing the list and the dots first keeps repeated loads from appending duplicates. If
		// the file is missing or has no "data", initViewPager is skipped and the old adapter stays
		// attached.
		if (bannerList == null) {
			bannerList = new ArrayList<JSONObject>();
		}else{
			bannerList.clear();
		}
		if (ll_dots != null) {
			ll_dots.removeAllViews();
		}
		String path = app.getBannerJson(TAG);
		File file = new File(path);
		try {
			if (file.exists()) {
				JSONObject dataObj = new JSONObject(FileUtils.readFile(file));
				if (dataObj.has("data")) {
					JSONArray array = dataObj.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						bannerList.add(array.getJSONObject(i));									
					}
					initViewPager();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 初始化viewapger
	 */
	private void initViewPager() {
		//新建指示红点数组
		mIndicators = new ImageView[bannerList.size()];
		final List<ImageView> viewList = new ArrayList<ImageView>();
		//viewpager的image_list
		for (int i = 0; i < bannerList.size(); i++) {
			ImageView imageView = new ImageView(mContext);
			ImageView dotView = new ImageView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			if (i != 0)
				params.leftMargin = 5;
			dotView.setLayoutParams(params);
			mIndicators[i] = dotView;
			if (i == 0) {
				mIndicators[i].setBackgroundResource(R.drawable.dot_select);
			} else {
				mIndicators[i].setBackgroundResource(R.drawable.dot_relese);
			}
			viewList.add(imageView);
			ll_dots.addView(dotView);
		}
		//设置显示指示器
		if (viewList.size() <= 1) {
			ll_dots.setVisibility(View.GONE);
		} else {
			ll_dots.setVisibility(View.VISIBLE);
		}
		initBannerAdapter(viewList);
	}
	
	/**
	 * 初始化viewpager的adapter
	 * @param viewList
	 */
	private void initBannerAdapter(final List<ImageView> viewList) {
		// Removing any pending advance before scheduling a new one keeps repeated rebuilds from
		// stacking several parallel five-second loops.
		mHandler.removeMessages(MSG_CHANGE_PHOTO);
		adapter = new BannerAdapter(viewList);
		vp_banner.setAdapter(adapter);
		mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, TIME);
		//设置viewpager的ontouch事件
		vp_banner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch when there are zero or one pages blocks swiping. With two
				// or more, touches pass through to the pager.
				if (viewList.size() == 0 || viewList.size() == 1) {
					return true;
				}
				return false;
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_city:
            // The chosen city comes back through onActivityResult under CITYCODE. All eight grid
            // buttons below open the same Jitsi activity.
            startActivityForResult(new Intent(mContext, CityListActivity.class),CITYCODE);			
			break;
		case R.id.btn_select_1:
			startActivity(new Intent(mContext, Jitsi.class));
			break;
		case R.id.btn_select_2:
			startActivity(new Intent(mContext, Jitsi.class));
			break;
		case R.id.btn_select_3:
			startActivity(new Intent(mContext, Jitsi.class));
			break;
		case R.id.btn_select_4:
			startActivity(new Intent(mContext, Jitsi.class));
			break;
		case R.id.btn_select_5:
			startActivity(new Intent(mContext, Jitsi.class));
			break;
		case R.id.btn_select_6:
			startActivity(new Intent(mContext, Jitsi.class));
			break;
		case R.id.btn_select_7:
			startActivity(new Intent(mContext, Jitsi.class));
			break;
		case R.id.btn_select_8:
			startActivity(new Intent(mContext, Jitsi.class));
			break;
		default:
			break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result is read. The "name" extra is both shown and saved as city_default,
		// which findView reads to restore the city on the next creation.
		if (resultCode == Activity.RESULT_OK){
		 switch (requestCode) {
			case CITYCODE:
				tv_city.setText( data.getStringExtra("name"));
				SPUtils.saveString(mContext, "city_default", data.getStringExtra("name"));
	            break;
			default:
				break;
		}
		}
	}
	// viewpage适配器
	private class BannerAdapter extends PagerAdapter {
		/**
		 * Holds the views prebuilt by initViewPager. Pages are reused from this list, not created
		 * on demand.
		 */
		private List<ImageView> list;
		public BannerAdapter(List<ImageView> list) {
			this.list = list;
		}
		@Override
		public int getCount() {
			// Counts bannerList rather than list; the two have equal length right after
			// initViewPager.
			return bannerList.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(list.get(position));
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			try {
				// Loads cover_image.imageUrl of the matching entry into the prebuilt view. A
				// missing key is only printed, and the view is still added without an image
				// request.
				ImageLoader.getInstance().displayImage(bannerList.get(position).getJSONObject("cover_image").getString("imageUrl"), list.get(position),
						new DisplayImageOptions.Builder()// 通过Builder创建DisplayImageOptions
								.showImageOnLoading(R.drawable.ic_loading_banner) // 设置图片在下载期间显示的图片
								.showImageOnFail(R.drawable.ic_loading_banner) // 设置图片加载/解码过程中错误时候显示的图片
								.showImageForEmptyUri(R.drawable.ic_loading_banner) // 设置图片Uri为空或是错误的时候显示的图片
								.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
								.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
								.build());// 构建完成		
			} catch (JSONException e) {
				e.printStackTrace();
			}
			container.addView(list.get(position), 0);
			// Returns the view itself, which is why isViewFromObject can compare by identity.
			return list.get(position);
		}	
	}

	/**
	 * 页面切换监听
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
		// Keeps the dot row in step with the page, whether the page changed by swipe or
		// auto-advance.
		setImageBackground(position);
	}
	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
		//常态时间
		case ViewPager.SCROLL_STATE_IDLE:
			if (vp_banner != null) {
				// isScrolled is false only when a drag reached idle without a settling phase,
				// meaning the user pulled against an edge. Pulling past the last page then jumps
				// to 0, and pulling before the first page jumps to count-1. For example, with 4
				// pages a drag on page 3 wraps to page 0.
				if(vp_banner.getCurrentItem() == vp_banner.getAdapter().getCount()-1 && !isScrolled){
					vp_banner.setCurrentItem(0);
				}else if(vp_banner.getCurrentItem() == 0 && !isScrolled){
					vp_banner.setCurrentItem(vp_banner.getAdapter().getCount()-1);
				}
			}
			break;
		case ViewPager.SCROLL_STATE_DRAGGING:
			isScrolled = false;
			break;
		case ViewPager.SCROLL_STATE_SETTLING:
			isScrolled = true;
			break;
		}
	}
	private void setImageBackground(int selectItemsIndex) {
		// Exactly the dot at selectItemsIndex gets the selected drawable, and every other dot is
		// reset.
		for (int i = 0; i < mIndicators.length; i++) {
			if (i == selectItemsIndex) {
				mIndicators[i].setBackgroundResource(R.drawable.dot_select);
			} else {
				mIndicators[i].setBackgroundResource(R.drawable.dot_relese);
			}
		}
	}
	private void findView() {
		app.getWidth();
		int screenHeight = app.getHeight();
		//城市
		tv_city = (TextView) view.findViewById(R.id.tv_city);
		// Restores the city saved by onActivityResult; it is empty until one is chosen.
		tv_city.setText(getUserSp().getString("city_default", ""));
		view.findViewById(R.id.rl_city).setOnClickListener(this);
		//标题
		((TextView) view.findViewById(R.id.tv_title)).setText("首页");
		//轮播条
		vp_banner = (ViewPager) view.findViewById(R.id.vp_banner);
		vp_banner.setOnPageChangeListener(this);
		ll_dots = (LinearLayout) view.findViewById(R.id.ll_dot);
		RelativeLayout rl_vp = (RelativeLayout) view.findViewById(R.id.rl_vp);
		//店铺
		ImageButton ib_order_store = (ImageButton) view.findViewById(R.id.btn_select_1);
		//预约
		ImageButton ib_order= (ImageButton) view.findViewById(R.id.btn_select_2);
		// The banner container's height comes from getImageHeight with the screen height and 320,
		// while its width fills the parent.
		android.widget.LinearLayout.LayoutParams bannerParams = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, getImageHeight(screenHeight, 320));
		rl_vp.setLayoutParams(bannerParams);
		
		ib_order_store.setOnClickListener(this);
		ib_order.setOnClickListener(this);
		ImageButton btn_select_3 = (ImageButton) view.findViewById(R.id.btn_select_3); btn_select_3.setOnClickListener(this);
		ImageButton btn_select_4 = (ImageButton) view.findViewById(R.id.btn_select_4); btn_select_4.setOnClickListener(this);
		ImageButton btn_select_5 = (ImageButton) view.findViewById(R.id.btn_select_5); btn_select_5.setOnClickListener(this);
		ImageButton btn_select_6 = (ImageButton) view.findViewById(R.id.btn_select_6); btn_select_6.setOnClickListener(this);
		ImageButton btn_select_7 = (ImageButton) view.findViewById(R.id.btn_select_7); btn_select_7.setOnClickListener(this);
		ImageButton btn_select_8 = (ImageButton) view.findViewById(R.id.btn_select_8); btn_select_8.setOnClickListener(this);
	}
	@Override
	public void onDestroyView() {
		if(mHandler != null){
			// Stops the self-rescheduling advance loop so it does not keep touching vp_banner
			// after the view is destroyed.
			mHandler.removeMessages(MSG_CHANGE_PHOTO);
		}
		super.onDestroyView();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

}
