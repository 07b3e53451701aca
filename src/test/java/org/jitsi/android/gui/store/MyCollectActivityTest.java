package org.jitsi.android.gui.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.jitsi.android.ScreenTestBase;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MyCollectActivityTest extends ScreenTestBase {

	/** The list of page {@code i}, once it shows {@code n} items. */
	private AbsListView page(MyCollectActivity a, int i, int n) {
		((RadioButton) ((RadioGroup) a.findViewById(R.id.rg_order)).getChildAt(i)).setChecked(true);
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_order + ":" + i);
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) f.getView().findViewById(i == 0 ? R.id.lv_project : R.id.gv_project);
		AbsListView list = (AbsListView) ptr.getRefreshableView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= n);
		return list;
	}

	/** Taps item {@code i} of the list as a finger does, and answers what it opened. */
	private static Intent tap(MyCollectActivity a, AbsListView list, int i) {
		ListAdapter ad = list.getAdapter();
		while (ad.getItem(i) == null) i++;
		list.performItemClick(ad.getView(i, null, list), i, i);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void pagesListTheCollectedAndOpenThem() throws Exception {
		logIn();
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

		list = page(a, 2, 2);
		assertEquals(ProjectDetailsActivity.class.getName(), tap(a, list, 0).getComponent().getClassName());
		in = tap(a, list, 1);
		assertEquals(DiscountDetailsActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("11", in.getStringExtra("project_id"));
		assertEquals("2", in.getStringExtra("service_type"));
		assertEquals(true, in.getStringExtra("cover").startsWith("http://127.0.0.1"));

		DiscountDetailsActivity d = Robolectric.buildActivity(DiscountDetailsActivity.class, in).setup().get();
		TextView name = d.findViewById(R.id.tv_name);
		waitFor(() -> name.getText().length() > 0);
		assertEquals("到店焕肤护理", name.getText().toString());
		assertEquals("50元优惠卷", ((TextView) d.findViewById(R.id.tv_webview)).getText().toString());
		assertEquals(true, ((TextView) d.findViewById(R.id.tv_address)).getText().toString().startsWith("悦颜美容会所"));
		d.findViewById(R.id.rl_info).performClick();
		Intent web = shadowOf(d).getNextStartedActivity();
		assertEquals(RegistWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("DiscountDetailsActivity", web.getStringExtra("type"));
		assertEquals("11", web.getStringExtra("project_id"));
	}
}
