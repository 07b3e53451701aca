package org.jitsi.android.gui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.Jitsi;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ShopDetailsActivityTest extends ScreenTestBase {

	/** Taps the shop at {@code index} of the shop list (广州, price down: 4, 2, 3, 1, 5) and opens what it starts. */
	private ShopDetailsActivity openFromList(int index) {
		Jitsi list = Robolectric.setupActivity(Jitsi.class);
		GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.gv_project)).getRefreshableView();
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5);
		grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ShopDetailsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ShopDetailsActivity.class, intent).setup().get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void aShopOpensItsDetailsWithItsProjects() {
		ShopDetailsActivity a = openFromList(4);
		GridView projects = (GridView) a.findViewById(R.id.gv_project);
		waitFor(() -> projects.getAdapter() != null && projects.getCount() == 2);
		assertEquals("型色造型沙龙", text(a.getWindow().getDecorView(), R.id.tv_name));
		assertEquals("广州市荔湾区上下九步行街76号", text(a.getWindow().getDecorView(), R.id.tv_address));
		View row = projects.getAdapter().getView(1, null, projects);
		assertEquals("到店烫染套餐", text(row, R.id.tv_desc));
		assertEquals("￥388", text(row, R.id.tv_present_price));

		projects.performItemClick(row, 1, 1);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals("org.jitsi.android.gui.store.ProjectDetailsActivity", intent.getComponent().getClassName());
		assertEquals("15", intent.getStringExtra("project_id"));
		assertEquals("shop", intent.getStringExtra("type"));
		assertTrue(intent.getStringExtra("cover").endsWith("/img/p15.png"));
	}

	@Test
	public void collectAsksForLoginThenCollectsAndUncollects() {
		ShopDetailsActivity a = openFromList(0);
		View collect = a.findViewById(R.id.tv_collect), star = a.findViewById(R.id.rb_collect);
		collect.performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals("org.jitsi.android.gui.store.LoginActivity",
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		logIn();
		collect.performClick();
		waitFor(star::isSelected);
		// the server holds it: a details screen opened now shows it collected
		ShopDetailsActivity again = openFromList(0);
		waitFor(again.findViewById(R.id.rb_collect)::isSelected);

		collect.performClick();
		waitFor(() -> !star.isSelected());
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		ShopDetailsActivity third = openFromList(0);
		long until = System.currentTimeMillis() + 500; // time for its collect state to come back
		waitFor(() -> ((GridView) third.findViewById(R.id.gv_project)).getCount() == 1);
		waitFor(() -> System.currentTimeMillis() > until);
		assertFalse(third.findViewById(R.id.rb_collect).isSelected());
	}
}
