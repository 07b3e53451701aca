/*
 * Robolectric tests of the Jitsi shop grid against the test server. The grid's items are
 * JSONObjects from the server's replies, so ids() reads their "id" fields in display order. The
 * tests cover city and location preferences choosing and ordering the shops, and the brand,
 * category and price popups reloading the grid. They also cover paging by pull-up, including a
 * page the server refuses and one that gets no answer. The private fields page, total, loadMore
 * and sort_type are read or set by reflection. The pull listener is taken from the widget's
 * private field, so pulls are triggered without gestures.
 */
package org.jitsi.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class JitsiTest extends ScreenTestBase {

	/** The shop list, once its first page (the five shops of 广州, the default city) is shown. */
	private Jitsi start() {
		Jitsi a = Robolectric.setupActivity(Jitsi.class);
		// Five ids means the first page for the default city has arrived.
		waitFor(() -> ids(a).size() == 5);
		return a;
	}

	static GridView grid(Jitsi a) {
		// The pull-to-refresh widget wraps the real GridView that holds the adapter.
		return ((PullToRefreshGridView) a.findViewById(R.id.gv_project)).getRefreshableView();
	}

	static List<String> ids(Jitsi a) {
		List<String> ids = new ArrayList<>();
		ListAdapter adapter = grid(a).getAdapter();
		// A null adapter yields an empty list, so waitFor conditions can poll before the first
		// reply.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			ids.add(((JSONObject) adapter.getItem(i)).optString("id"));
		}
		return ids;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View popup(int id) {
		// Robolectric keeps only the latest popup, so this reads from whichever popup was opened
		// last.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void listsTheChosenCityShopsNearestFirst() {
		Application app = RuntimeEnvironment.getApplication();
		// The city and coordinates are saved before setup, so the first request uses them.
		SPUtils.saveString(app, "city_default", "深圳");
		SPUtils.saveString(app, "location_service", "22.545");
		SPUtils.saveString(app, "locationAction", "114.0");
		Jitsi a = Robolectric.setupActivity(Jitsi.class);
		waitFor(() -> ids(a).size() == 4);
		// 7, 6, 9, 8 is the server's order for these coordinates, and the first row shows 4.8km.
		assertEquals(Arrays.asList("7", "6", "9", "8"), ids(a));
		View row = grid(a).getAdapter().getView(0, null, grid(a));
		assertEquals("香颂美容中心", text(row, R.id.tv_name));
		assertEquals("4.8km", text(row, R.id.tv_distance));
		a.findViewById(R.id.rl_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void brandCategoryAndPriceChoicesReloadTheMatchingShops() {
		Jitsi a = start();
		// after a pull-up the brand popup still lists every brand
		PullToRefreshGridView view = (PullToRefreshGridView) a.findViewById(R.id.gv_project);
		PullToRefreshBase.OnRefreshListener2<GridView> pull = ReflectionHelpers.getField(view, "mOnRefreshListener2");
		pull.onPullUpToRefresh(view);
		// The first page already holds every shop, so this pull-up ends in the "no more data"
		// toast.
		waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.tab1).performClick();
		AdapterView<?> brands = (AdapterView<?>) popup(R.id.lv_brank);
		// The brand popup still lists all seven brands after the pull-up.
		waitFor(() -> brands.getAdapter() != null && brands.getCount() == 7);
		((EditText) popup(R.id.et_search)).setText("蔻");
		// Typing into the popup's search field narrows the brands to one.
		waitFor(() -> brands.getCount() == 1);
		brands.performItemClick(null, 0, 0);
		waitFor(() -> ids(a).equals(Arrays.asList("2")));
		// sort_type holds "3" followed by the chosen brand's name.
		assertEquals("3兰蔻", ReflectionHelpers.getField(a, "sort_type"));
		pull.onPullUpToRefresh(view);// and a category after a pull-up lists from the first page
		// The second toast shows that a pull-up on the filtered list also finds no more data.
		waitFor(() -> ShadowToast.shownToastCount() == 2);

		a.findViewById(R.id.tab2).performClick();
		AdapterView<?> categories = (AdapterView<?>) popup(R.id.gv_pop);
		waitFor(() -> categories.getAdapter() != null && categories.getCount() == 6);
		categories.performItemClick(null, 1, 1);
		// The category at position 1 lists shops 1 and 3 from the first page. sort_type then holds
		// "4" followed by the category.
		waitFor(() -> ids(a).equals(Arrays.asList("1", "3")));
		assertEquals("4美睫", ReflectionHelpers.getField(a, "sort_type"));

		a.findViewById(R.id.tab3).performClick();
		popup(R.id.rb_up).performClick();
		// rb_up and rb_down give exactly reverse orders over the same five shops.
		waitFor(() -> ids(a).equals(Arrays.asList("5", "1", "3", "2", "4")));
		a.findViewById(R.id.tab3).performClick();
		popup(R.id.rb_down).performClick();
		waitFor(() -> ids(a).equals(Arrays.asList("4", "2", "3", "1", "5")));
	}

	@Test
	public void pullUpAppendsTheNextPageAndAFailedPageIsAskedAgain() {
		Jitsi a = start();
		PullToRefreshGridView view = (PullToRefreshGridView) a.findViewById(R.id.gv_project);
		PullToRefreshBase.OnRefreshListener2<GridView> listener = ReflectionHelpers.getField(view, "mOnRefreshListener2");
		// With total set to 2, each request returns two shops: the pull-down reloads 4 and 2, and
		// the pull-up appends 3 and 1.
		ReflectionHelpers.setField(a, "total", 2);
		listener.onPullDownToRefresh(view);
		waitFor(() -> ids(a).equals(Arrays.asList("4", "2")));
		listener.onPullUpToRefresh(view);
		waitFor(() -> ids(a).equals(Arrays.asList("4", "2", "3", "1")));
		// After one successful pull-up, page is 1.
		assertEquals(1, (int) ReflectionHelpers.getField(a, "page"));

		// refused by the server (status 0)
		ReflectionHelpers.setField(a, "total", 0);
		listener.onPullUpToRefresh(view);
		waitFor(() -> "分页参数错误".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> !(boolean) ReflectionHelpers.getField(a, "loadMore"));
		assertEquals(1, (int) ReflectionHelpers.getField(a, "page"));

		// no answer from the server (HTTP 404)
		ReflectionHelpers.setField(a, "total", 2);
		// Adding /none to the base makes every call a 404. The request fails over HTTP, and the
		// grid keeps its four shops.
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.port() + "/none");
		listener.onPullUpToRefresh(view);
		waitFor(() -> !(boolean) ReflectionHelpers.getField(a, "loadMore"));
		assertEquals(1, (int) ReflectionHelpers.getField(a, "page"));
		assertEquals(4, ids(a).size());

		// a price choice after paging lists from the first page
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
		a.findViewById(R.id.tab3).performClick();
		popup(R.id.rb_up).performClick();
		// The price choice starts again from the first page, so two shops show even though page
		// was 1.
		waitFor(() -> ids(a).equals(Arrays.asList("5", "1")));
	}
}
