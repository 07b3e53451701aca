/*
 * Robolectric tests of the collections screen, a ViewPager of three pull-to-refresh pages
 * (artificers, shops, projects) switched by a radio group. Each test logs in and seeds collections
 * with server posts before opening the screen. The helpers select a page, find its fragment by
 * pager tag, wait until its list has loaded, and tap rows to capture the intent each one starts.
 * The tests check what rows open, that a reload starts from the first page, and that failed loads
 * stop the spinner without advancing a page's `page` field.
 */
package org.jitsi.android.gui.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class MyCollectActivityTest extends ScreenTestBase {

	/**
	 * Looks the fragment up by the "android:switcher:<pager id>:<position>" tag that
	 * FragmentPagerAdapter gives its pages. Page 0 holds a list (lv_project) and the others a grid
	 * (gv_project). A page that was never created gives a null fragment here.
	 */
	private static PullToRefreshBase<?> view(MyCollectActivity a, int i) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_order + ":" + i);
		return (PullToRefreshBase<?>) f.getView().findViewById(i == 0 ? R.id.lv_project : R.id.gv_project);
	}

	/** The list of page {@code i}, once it shows {@code n} items and has stopped loading. */
	private AbsListView page(MyCollectActivity a, int i, int n) {
		((RadioButton) ((RadioGroup) a.findViewById(R.id.rg_order)).getChildAt(i)).setChecked(true);
		PullToRefreshBase<?> ptr = view(a, i);
		AbsListView list = (AbsListView) ptr.getRefreshableView();
		// The wait also requires that no refresh is running, so a later pull never overlaps a load
		// still in flight; for a ListView the count includes header and footer rows.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= n && !ptr.isRefreshing());
		return list;
	}

	/** Taps item {@code i} of the list as a finger does, and answers what it opened. */
	private static Intent tap(MyCollectActivity a, AbsListView list, int i) {
		ListAdapter ad = list.getAdapter();
		while (ad.getItem(i) == null) i++;
		// Passes `i` as both position and id, which is what the screen's item-click listener
		// receives; a row view built fresh from the adapter stands in for the tapped child.
		list.performItemClick(ad.getView(i, null, list), i, i);
		// Null when the tap started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void pagesListTheCollectedAndOpenThem() throws Exception {
		logIn();
		// Seeds one artificer (2), one shop (3) and two projects (11 and 1), so each page has
		// something to list.
		post("userToArtificer", "artificer_id", "2");
		post("userToShop", "shop_id", "3");
		post("userToProject", "project_id", "11");
		post("userToProject", "project_id", "1");
		MyCollectActivity a = Robolectric.setupActivity(MyCollectActivity.class);
		AbsListView list = page(a, 0, 1);
		Intent in = tap(a, list, 0);
		assertEquals(ArtificerProjectListActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("林嘉怡", new org.json.JSONObject(in.getStringExtra("content")).getString("name"));

		in = tap(a, page(a, 1, 1), 0);
		assertEquals(ShopDetailsActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("3", new org.json.JSONObject(in.getStringExtra("content")).getString("id"));
		// the last shop uncollected, a pull-down empties the shop page
		post("userCancleShop", "shop_id", "3");
		PullToRefreshBase<View> ptr = (PullToRefreshBase<View>) view(a, 1);
		((PullToRefreshBase.OnRefreshListener2<View>) ReflectionHelpers.getField(ptr, "mOnRefreshListener2")).onPullDownToRefresh(ptr);
		waitFor(() -> ((AbsListView) ptr.getRefreshableView()).getAdapter().getCount() == 0);
		// shown again, the artificer page loads its first page anew instead of adding it again
		ListView artificers = (ListView) page(a, 0, 1);
		// Exactly one data row after headers and footers are removed shows the reload replaced the
		// list instead of appending the same first page again.
		assertEquals(1, artificers.getCount() - artificers.getHeaderViewsCount() - artificers.getFooterViewsCount());

		// The project page must list both seeded projects; row 1 is project 11, which opens the
		// discount screen with service type "2".
		list = page(a, 2, 2);
		assertEquals(ProjectDetailsActivity.class.getName(), tap(a, list, 0).getComponent().getClassName());
		in = tap(a, list, 1);
		assertEquals(DiscountDetailsActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("11", in.getStringExtra("project_id"));
		assertEquals("2", in.getStringExtra("service_type"));
		assertEquals(true, in.getStringExtra("cover").startsWith("http://127.0.0.1"));

		// Builds the discount screen from the captured intent, so it receives exactly the extras
		// the list row sent.
		DiscountDetailsActivity d = Robolectric.buildActivity(DiscountDetailsActivity.class, in).setup().get();
		TextView name = d.findViewById(R.id.tv_name);
		waitFor(() -> name.getText().length() > 0);
		assertEquals("到店焕肤护理", name.getText().toString());
		assertEquals("50元优惠卷", ((TextView) d.findViewById(R.id.tv_webview)).getText().toString());
		assertEquals(true, ((TextView) d.findViewById(R.id.tv_address)).getText().toString().startsWith("悦颜美容会所"));
		// Tapping the info row must pass the same project id on to the web screen.
		d.findViewById(R.id.rl_info).performClick();
		Intent web = shadowOf(d).getNextStartedActivity();
		assertEquals(RegistWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("DiscountDetailsActivity", web.getStringExtra("type"));
		assertEquals("11", web.getStringExtra("project_id"));
	}

	/** Pulls page {@code i} as a finger does (refreshing, then the listener) and waits till it stops. */
	private void pull(MyCollectActivity a, int i, boolean up) {
		PullToRefreshBase<View> ptr = (PullToRefreshBase<View>) view(a, i);
		// The argument only disables the scroll animation; the view is put into the refreshing
		// state so the wait below ends only once the screen completes the refresh, on success or
		// failure.
		ptr.setRefreshing(false);
		PullToRefreshBase.OnRefreshListener2<View> l = ReflectionHelpers.getField(ptr, "mOnRefreshListener2");
		if (up) l.onPullUpToRefresh(ptr); else l.onPullDownToRefresh(ptr);
		waitFor(() -> !ptr.isRefreshing());
	}

	@Test
	public void aFailedLoadStopsTheSpinnerAndKeepsThePage() throws Exception {
		logIn();
		post("userToArtificer", "artificer_id", "2");
		post("userToProject", "project_id", "1");
		MyCollectActivity a = Robolectric.setupActivity(MyCollectActivity.class);
		page(a, 0, 1);
		String ok = System.getProperty(HttpUtils.SERVER_PROPERTY);
		System.setProperty(HttpUtils.SERVER_PROPERTY, ok + "/none"); // answered 404
		pull(a, 0, false);
		// a web page in place of the JSON answer
		String html = ok + "/beauty/topView.html?";
		System.setProperty(HttpUtils.SERVER_PROPERTY, html);
		pull(a, 0, true);
		System.setProperty(HttpUtils.SERVER_PROPERTY, ok);
		page(a, 2, 1);
		System.setProperty(HttpUtils.SERVER_PROPERTY, html);
		pull(a, 2, true);
		// Checks pages 0 and 2, the two that had a failed pull-up; `page` back at 0 means a failed
		// next-page load is not counted.
		for (int i = 0; i < 3; i += 2) {
			Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_order + ":" + i);
			assertEquals(0, (int) ReflectionHelpers.getField(f, "page"));
		}
	}
}
