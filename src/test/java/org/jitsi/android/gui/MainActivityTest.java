/*
 * Robolectric tests of MainActivity. The start test checks the five tab labels and the fragment
 * manager published through JitsiApplication.fm. It also checks the home banners and their dots,
 * the banner JSON saved to a file, and the last GPS fix saved to preferences. Then it checks the
 * shop-list button, the second tab's artificer list, and the last tab showing the saved user name
 * after a callback. The second test follows the city button into CityListActivity and feeds its
 * result back.
 */
package org.jitsi.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.store.CityListActivity;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class MainActivityTest extends ScreenTestBase {

	@Test
	public void startShowsFiveTabsBannersAndSavesLocation() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The last-known GPS fix is set before the activity starts, so its location lookup finds
		// it. The latitude and longitude come back as strings under the two preference keys below.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(23.13);
		fix.setLongitude(113.26);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.rg_home);
		String[] names = {"首页", "预约上门", "美丽攻略", "加入我们", "我的"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((RadioButton) tabs.getChildAt(i)).getText().toString());
		}
		// assertSame checks that the static field is this activity's own manager instance.
		assertSame(activity.getSupportFragmentManager(), JitsiApplication.fm);
		assertEquals("首页", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

		ViewPager banner = (ViewPager) activity.findViewById(R.id.vp_banner);
		waitFor(() -> banner.getAdapter() != null);
		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.ll_dot);
		// The server returns three banners, and one dot is added per banner.
		assertEquals(3, banner.getAdapter().getCount());// the stand-in's banners
		assertEquals(banner.getAdapter().getCount(), dots.getChildCount());
		// getBannerJson gives a file path keyed by the fragment name, and the file exists once
		// banners have been fetched.
		assertTrue(new File(((JitsiApplication) app).getBannerJson("HomeFragment")).exists());

		assertEquals("23.13", SPUtils.getString(app, "location_service"));
		assertEquals("113.26", SPUtils.getString(app, "locationAction"));
		activity.findViewById(R.id.btn_select_1).performClick();
		// btn_select_1 opens the Jitsi shop grid.
		assertEquals(Jitsi.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		tabs.getChildAt(1).performClick();
		// Tab fragments are tagged tab0 to tab4 by position.
		View orderVisit = activity.getSupportFragmentManager().findFragmentByTag("tab1").getView();
		waitFor(() -> {
			PullToRefreshListView artificers = (PullToRefreshListView) orderVisit.findViewById(R.id.lv_project);
			// The artificer list arrives over the network, so the wait covers a null view, a
			// missing adapter and too few rows.
			return artificers != null && artificers.getRefreshableView().getAdapter() != null
					&& artificers.getRefreshableView().getAdapter().getCount() > 2;
		});

		tabs.getChildAt(4).performClick();
		// Idling runs the pending fragment transaction, so visibility reflects the tab switch.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tab4").isVisible());
		assertFalse(activity.getSupportFragmentManager().findFragmentByTag("tab0").isVisible());
		logIn();
		// clickMyCallBack is static and is called after logIn, so the last tab then shows the name
		// logIn saved.
		MainActivity.clickMyCallBack();
		assertEquals("小美", ((TextView) activity.getSupportFragmentManager().findFragmentByTag("tab4").getView()
				.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void choosingACitySavesCityDefault() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.rl_city).performClick();
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(CityListActivity.class.getName(), request.getComponent().getClassName());

		CityListActivity cities = Robolectric.buildActivity(CityListActivity.class, request).setup().get();
		ListView list = (ListView) cities.findViewById(R.id.city_list);
		// The position is looked up by value, so the test does not depend on the list's order.
		int guangzhou = ((ArrayAdapter<String>) list.getAdapter()).getPosition("广州");
		list.performItemClick(null, guangzhou, guangzhou);
		assertTrue(cities.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());

		// The main activity receives the city screen's own result intent against the original
		// request, and that is how the chosen city reaches the title and city_default.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
		assertEquals("广州", ((TextView) activity.findViewById(R.id.tv_city)).getText().toString());
		assertEquals("广州", SPUtils.getString(activity, "city_default"));
	}
}
