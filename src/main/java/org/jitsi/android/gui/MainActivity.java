/*
 * Builds the main screen from five tab fragments stacked in one container and switched by a radio
 * group, and asks the location client for one fix at startup. onCreate adds or reuses the
 * fragments, gives the radio buttons ids equal to their tab indexes, and shows tab 0. showTab
 * hides every fragment but the chosen one and sets each one's visibility hint. The latitude and
 * longitude of the first fix that has an address are saved to preferences, and the static
 * myFragment lets other screens refresh the "My" tab through clickMyCallBack while this activity
 * lives.
 */
package org.jitsi.android.gui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.store.BeautyStrategyFragment;
import org.jitsi.android.gui.store.HomeFragment;
import org.jitsi.android.gui.store.JoinUsFragment;
import org.jitsi.android.gui.store.MyFragment;
import org.jitsi.android.gui.store.OrderVisitFragment;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.service.osgi.OSGiFragment;
import org.jitsi.yundian.meilifang.R;

/**
 * 主页：底部五个标签（首页、预约上门、美丽攻略、加入我们、我的），启动时定位一次
 */
public class MainActivity extends OSGiActivity implements RadioGroup.OnCheckedChangeListener {
	/** 当前的"我的"页，登录、修改资料后刷新 */
	private static MyFragment myFragment;
	/**
	 * Index i is the tab whose radio button id is i and whose fragment tag is "tab" + i; index 4
	 * must stay MyFragment for the cast in onCreate.
	 */
	private OSGiFragment[] fragments = {new HomeFragment(), new OrderVisitFragment(), new BeautyStrategyFragment(),
			new JoinUsFragment(), new MyFragment()};
	private LocationClient mLocationClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainpage);
		// Shared statically so other code can use this activity's fragment manager.
		JitsiApplication.fm = getSupportFragmentManager();
		FragmentTransaction ft = JitsiApplication.fm.beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			// After a recreation the manager already holds the tagged fragments; reusing them
			// instead of adding new ones avoids two fragments for one tab.
			if (JitsiApplication.fm.findFragmentByTag("tab" + i) != null) {// 恢复的页
				fragments[i] = (OSGiFragment) JitsiApplication.fm.findFragmentByTag("tab" + i);
			} else {
				ft.add(R.id.mainView, fragments[i], "tab" + i);
			}
		}
		myFragment = (MyFragment) fragments[4];
		RadioGroup rg_home = (RadioGroup) findViewById(R.id.rg_home);
		for (int i = 0; i < rg_home.getChildCount(); i++) {
			// Ids are set to the child index so the checkedId in onCheckedChanged is directly the
			// tab index.
			rg_home.getChildAt(i).setId(i);
		}
		((RadioButton) rg_home.getChildAt(0)).setChecked(true);
		// Attached after the first button is checked, so that initial check does not trigger a
		// second showTab.
		rg_home.setOnCheckedChangeListener(this);
		// Commits the add transaction built above together with the show/hide for tab 0.
		showTab(ft, 0);
		initLocation();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		showTab(JitsiApplication.fm.beginTransaction(), checkedId);
	}

	/**
	 * 显示选中的页，其余隐藏；lazyLoad 随 setUserVisibleHint 加载显示的页
	 */
	private void showTab(FragmentTransaction ft, int index) {
		for (int i = 0; i < fragments.length; i++) {
			if (i == index) {
				ft.show(fragments[i]);
			} else {
				ft.hide(fragments[i]);
			}
			// Each fragment is told whether it is shown, e.g. index 2 marks fragment 2 visible and
			// the other four hidden.
			fragments[i].setUserVisibleHint(i == index);
		}
		ft.commit();
	}

	/**
	 * 定位一次，保存纬度(location_service)和经度(locationAction)，用于店铺、技师的距离
	 */
	private void initLocation() {
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Fixes without an address are ignored and the client keeps running; the first fix
				// with an address is stored and ends location updates.
				if (location != null && !TextUtils.isEmpty(location.getAddrStr())) {
					SPUtils.saveString(MainActivity.this, "location_service", String.valueOf(location.getLatitude()));
					SPUtils.saveString(MainActivity.this, "locationAction", String.valueOf(location.getLongitude()));
					mLocationClient.stop();
				}
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	@Override
	protected void onDestroy() {
		// Stopping here also covers a fix that never arrived; clearing myFragment keeps
		// clickMyCallBack from reaching a fragment of a destroyed activity.
		mLocationClient.stop();
		myFragment = null;
		super.onDestroy();
	}

	/**
	 * 刷新"我的"页
	 */
	public static void clickMyCallBack() {
		// Skipped when no main screen is alive or the fragment's view has not been built yet.
		if (myFragment != null && myFragment.getView() != null) {
			myFragment.CallBackRefresh();
		}
	}
}
