/*
 * Drives the booking screens under Robolectric, using data reached through the inherited server,
 * post and logIn members. The screens covered are the visit list with its brand, category and sort
 * popups and paging, the artificer page with its collect toggle, project details with time and
 * address, the comment list and its adapters, and order confirmation. Helpers read adapter items
 * as JSONObject rows by their "name" field and tap rows through performItemClick. They also pop
 * the next started intent, so each test can check the extras one screen hands to the next. Pull-up
 * paging is fired by calling the listener PullToRefreshBase keeps privately.
 */
package org.jitsi.android.gui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Booking a visit: order visit pages, artificer page, project details, comments, confirm order. */
public class BookingTest extends ScreenTestBase {
	/**
	 * One artificer in the JSON shape the visit list hands on as the "content" extra; its
	 * positive_comment_num of 2 is what the page shows as the good-review count.
	 */
	private static final String ARTIFICER = "{\"id\":\"1\",\"name\":\"陈晓雯\",\"icon\":\"\",\"order_num\":\"128\","
			+ "\"credit_level\":\"12\",\"profession_level\":\"4.9\",\"communication_level\":\"4.8\",\"punctuality_level\":\"5.0\","
			+ "\"positive_comment_num\":\"2\",\"moderate_comment_num\":\"0\",\"negative_comment_num\":\"0\"}";

	/**
	 * Builds the activity with the given intent and runs it through setup, so its views and first
	 * requests exist when the test starts.
	 */
	private <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Returns an empty list while the adapter is still null, so waitFor conditions can poll it
	 * before data arrive; items that are not JSONObject are skipped.
	 */
	private static List<String> names(AdapterView<?> v) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
			if (v.getAdapter().getItem(i) instanceof JSONObject) {
				names.add(((JSONObject) v.getAdapter().getItem(i)).optString("name"));
			}
		}
		return names;
	}

	private static AdapterView<?> list(Activity a, int id) {
		// The ids name PullToRefreshBase wrappers; the adapter lives on the inner refreshable
		// view.
		return (AdapterView<?>) ((PullToRefreshBase<?>) a.findViewById(id)).getRefreshableView();
	}

	private static void tap(AdapterView<?> v, int position) {
		// Builds a fresh row view and passes the position as both position and id, so a listener
		// reading either sees the same index.
		v.performItemClick(v.getAdapter().getView(position, null, v), position, position);
	}

	/** Taps the row whose item has this name. */
	private static void tap(AdapterView<?> v, String name) {
		// Every row with a matching name is tapped, so a name that appears twice is tapped twice,
		// and a name not listed taps nothing.
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			Object item = v.getAdapter().getItem(i);
			if (item instanceof JSONObject && name.equals(((JSONObject) item).optString("name"))) tap(v, i);
		}
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Intent next(Activity a, Class<?> expected) {
		// Pops the intent from the shadow's queue, so each call sees the next one; if nothing was
		// started, i is null and getComponent throws.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> PullToRefreshBase.OnRefreshListener2<V> listener(PullToRefreshBase<V> v) throws Exception {
		// Reads the private mOnRefreshListener2 field by reflection so tests can call
		// onPullUpToRefresh directly instead of simulating a drag.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		return (PullToRefreshBase.OnRefreshListener2<V>) f.get(v);
	}

	private PopupWindow popup() {
		// This is the latest popup shown anywhere in the app, so right after a click it can still
		// be an earlier, dismissed one.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Opens the time popup once the times are known, picks the day (radio 0, 2 or 4) and the slot. */
	private void pickTime(Activity a, int day, int slot) {
		waitFor(() -> {
			// The time row is clicked only while no popup is showing, and the click is retried
			// until one shows, so an early click that opens nothing does not end the wait.
			if (popup() == null || !popup().isShowing()) a.findViewById(R.id.rl_order_time).performClick();
			return popup() != null && popup().isShowing();
		});
		View v = popup().getContentView();
		((RadioButton) ((RadioGroup) v.findViewById(R.id.rg_order_time)).getChildAt(day)).performClick();
		tap((GridView) v.findViewById(R.id.gv_order), slot);
		// Choosing a slot is expected to close the popup by itself.
		assertFalse(popup().isShowing());
	}

	@Test
	public void orderVisitListsArtificersInGradeOrderAndProjects() throws Exception {
		OrderVisitActivity a = Robolectric.setupActivity(OrderVisitActivity.class);
		AdapterView<?> artificers = list(a, R.id.lv_project);
		// Rows arrive asynchronously; three artificers are expected, sorted by grade.
		waitFor(() -> names(artificers).size() == 3);
		assertEquals("[黄美玲, 陈晓雯, 林嘉怡]", names(artificers).toString());
		PullToRefreshBase<View> pull = (PullToRefreshBase<View>) a.findViewById(R.id.lv_project);
		listener(pull).onPullUpToRefresh(pull);// past the last page, then the brands and an order list from the first
		waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.tab1).performClick();
		// tab1 opens the brand popup; its list holds seven brands once loaded.
		AdapterView<?> brands = (AdapterView<?>) popup().getContentView().findViewById(R.id.lv_brank);
		waitFor(() -> brands.getAdapter() != null && brands.getCount() == 7);
		brands.performItemClick(null, 0, 0);
		// Filtering by the first brand leaves a single artificer.
		waitFor(() -> names(artificers).equals(Arrays.asList("黄美玲")));
		listener(pull).onPullUpToRefresh(pull);
		// A second pull-up on the filtered list shows a second toast.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		a.findViewById(R.id.tab3).performClick();
		// rb_up in the sort popup reverses the order, which the next assertion checks end to end,
		// and choosing it closes the popup.
		popup().getContentView().findViewById(R.id.rb_up).performClick();
		waitFor(() -> names(artificers).get(0).equals("林嘉怡"));
		assertEquals("[林嘉怡, 陈晓雯, 黄美玲]", names(artificers).toString());
		assertFalse(popup().isShowing());
		tap(artificers, "陈晓雯");
		// The tapped row's JSON is passed on whole as the "content" extra.
		assertTrue(next(a, ArtificerProjectListActivity.class).getStringExtra("content").contains("陈晓雯"));
		listener(pull).onPullUpToRefresh(pull);// a category after a pull-up lists from the first page
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		a.findViewById(R.id.tab2).performClick();
		AdapterView<?> categories = (AdapterView<?>) popup().getContentView().findViewById(R.id.gv_pop);
		// tab2's grid holds six categories; category 0 keeps one artificer, and the last one, at
		// position 5, keeps none.
		waitFor(() -> categories.getAdapter() != null && categories.getCount() == 6);
		categories.performItemClick(null, 0, 0);
		waitFor(() -> names(artificers).equals(Arrays.asList("陈晓雯")));
		// a category none of them offers empties the list
		a.findViewById(R.id.tab2).performClick();
		categories.performItemClick(null, 5, 5);
		waitFor(() -> names(artificers).isEmpty());

		((RadioButton) ((RadioGroup) a.findViewById(R.id.rg_order)).getChildAt(1)).performClick();
		AdapterView<?> projects = list(a, R.id.gv_project);
		waitFor(() -> names(projects).size() == 13);
		tap(projects, "上门纯色美甲");
		assertEquals("1", next(a, ProjectDetailsActivity.class).getStringExtra("project_id"));
		tap(projects, "到店猫眼美甲");
		// The shop project opens a different screen than the home-service one, with service_type
		// "2" in its extras.
		Intent discount = next(a, DiscountDetailsActivity.class);
		assertEquals("9", discount.getStringExtra("project_id"));
		assertEquals("2", discount.getStringExtra("service_type"));
	}

	@Test
	public void artificerPageListsProjectsAndCollects() throws Exception {
		Intent i = new Intent().putExtra("content", ARTIFICER);
		ArtificerProjectListActivity a = start(ArtificerProjectListActivity.class, i);
		GridView projects = (GridView) a.findViewById(R.id.gv_project);
		waitFor(() -> names(projects).size() == 2);
		assertEquals("[上门纯色美甲, 上门法式美甲]", names(projects).toString());
		// The header renders positive_comment_num from the content JSON.
		assertEquals("好评(2条)", text(a, R.id.positive_comment_num));
		assertEquals(2, ((android.view.ViewGroup) a.findViewById(R.id.ll_level)).getChildCount());

		// Collecting while logged out shows a toast and opens the login screen.
		a.findViewById(R.id.tv_collect).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		next(a, LoginActivity.class);
		logIn();
		a.findViewById(R.id.tv_collect).performClick();
		waitFor(() -> a.findViewById(R.id.rb_collect).isSelected());
		// A second instance starts selected, so the collect state is read back from the server and
		// not kept only on the first screen.
		ArtificerProjectListActivity again = start(ArtificerProjectListActivity.class, i);
		waitFor(() -> again.findViewById(R.id.rb_collect).isSelected());

		tap(projects, "上门法式美甲");
		assertEquals("2", next(a, ProjectDetailsActivity.class).getStringExtra("project_id"));

		PullToRefreshScrollView sv = (PullToRefreshScrollView) a.findViewById(R.id.sv_art);
		// Points requests at a path nothing serves, so the pull-up's request fails; the wait
		// checks that refreshing still stops.
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.port() + "/none");
		sv.setRefreshing(true);
		listener(sv).onPullUpToRefresh(sv);
		waitFor(() -> !sv.isRefreshing());
	}

	@Test
	public void artificerProjectDetailsTakeTimeAndAddress() {
		logIn();
		ProjectDetailsActivity a = start(ProjectDetailsActivity.class,
				new Intent().putExtra("project_id", "1").putExtra("cover", "c"));
		AdapterView<?> blocks = (AdapterView<?>) a.findViewById(R.id.lv_text_iamge);
		waitFor(() -> blocks.getAdapter() != null);
		assertEquals(2, blocks.getAdapter().getCount());
		assertEquals("选用进口甲油胶，色彩饱满持久，可保持三到四周。",
				((TextView) blocks.getAdapter().getView(0, null, blocks).findViewById(R.id.tv_content)).getText().toString());
		assertEquals("陈晓雯", text(a, R.id.tv_user_name));
		a.findViewById(R.id.rl_comment).performClick();
		assertEquals("1", next(a, ArtificerCommentActivity.class).getStringExtra("id"));

		a.findViewById(R.id.btn_choose).performClick();
		// The time is checked before the address, so this toast comes first.
		assertEquals("预约时间不能为空", ShadowToast.getTextOfLatestToast());
		// Radio 2 picks tomorrow and slot 0 is 10:00, giving tomorrow's date plus " 10:00".
		pickTime(a, 2, 0);
		String time = LocalDate.now().plusDays(1) + " 10:00";
		assertEquals(time, text(a, R.id.tv_order_itme));
		a.findViewById(R.id.btn_choose).performClick();
		assertEquals("服务地址不能为空", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.rl_service_address).performClick();
		Intent ask = next(a, ServiceAddressActivity.class);
		// Robolectric only records the started intent, so the address screen is built from it by
		// hand.
		ServiceAddressActivity s = start(ServiceAddressActivity.class, ask);
		s.findViewById(R.id.tv_submit).performClick();
		assertEquals("请填写服务地址", ShadowToast.getTextOfLatestToast());
		// An empty address is refused and the screen stays open.
		assertFalse(s.isFinishing());
		((TextView) s.findViewById(R.id.et_add)).setText("广州市天河区体育西路1号");
		((TextView) s.findViewById(R.id.et_add_detail)).setText("101室");
		s.findViewById(R.id.tv_submit).performClick();
		assertTrue(s.isFinishing());
		// Feeding the result back under the same intent lets onActivityResult match the request;
		// the two address parts are joined with no separator.
		shadowOf(a).receiveResult(ask, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("广州市天河区体育西路1号101室", text(a, R.id.tv_address));

		a.findViewById(R.id.btn_choose).performClick();
		Intent ensure = next(a, EnsureOrderActivity.class);
		assertEquals(time, ensure.getStringExtra("time"));
		assertEquals("广州市天河区体育西路1号101室", ensure.getStringExtra("address"));
		// A project opened without a "type" extra is ordered as service_type "1".
		assertEquals("1", ensure.getStringExtra("service_type"));
		assertEquals("c", ensure.getStringExtra("cover"));
	}

	@Test
	public void shopProjectDetailsUseShopTimes() {
		logIn();
		ProjectDetailsActivity a = start(ProjectDetailsActivity.class, new Intent().putExtra("project_id", "9")
				.putExtra("cover", "c").putExtra("type", "shop").putExtra("address", "广州市天河区天河路208号天河城三楼"));
		AdapterView<?> blocks = (AdapterView<?>) a.findViewById(R.id.lv_text_iamge);
		waitFor(() -> blocks.getAdapter() != null);
		assertEquals(2, blocks.getAdapter().getCount());
		assertEquals("到店猫眼美甲", text(a, R.id.tv_name));
		// With type "shop", the artificer block and the address row are hidden, and the address
		// comes from the intent extra.
		assertEquals(View.GONE, a.findViewById(R.id.ll_artificer).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_service_address).getVisibility());
		// Radio 4 picks two days ahead and slot 1 is 12:00, giving that date plus " 12:00".
		pickTime(a, 4, 1);
		a.findViewById(R.id.btn_choose).performClick();
		Intent ensure = next(a, EnsureOrderActivity.class);
		assertEquals(LocalDate.now().plusDays(2) + " 12:00", ensure.getStringExtra("time"));
		assertEquals("广州市天河区天河路208号天河城三楼", ensure.getStringExtra("address"));
		assertEquals("2", ensure.getStringExtra("service_type"));
	}

	@Test
	public void artificerCommentsListed() throws Exception {
		ArtificerCommentActivity a = start(ArtificerCommentActivity.class, new Intent().putExtra("id", "1"));
		AdapterView<?> comments = list(a, R.id.lv_comment);
		waitFor(() -> names(comments).size() == 2);
		assertEquals("[阿琳, 小雅]", names(comments).toString());
		// a row bound again to an item without name, text or place shows nothing of the last item
		List<JSONObject> items = Arrays.asList(new JSONObject("{\"name\":\"阿琳\",\"content\":\"好\",\"location_x\":\"113.3\",\"location_y\":\"23.1\"}"), new JSONObject());
		ArtificerCommentAdapter c = new ArtificerCommentAdapter(a, items, (JitsiApplication) a.getApplication());
		// Row 1 is bound onto the view made for row 0, so stale text from the first item would
		// show if a field were not cleared.
		View row = c.getView(1, c.getView(0, null, null), null);
		assertEquals("", ((TextView) row.findViewById(R.id.tv_name)).getText() + "" + ((TextView) row.findViewById(R.id.tv_content)).getText());
		ChooseArtificerAdapter d = new ChooseArtificerAdapter((JitsiApplication) a.getApplication(), items, a);
		row = d.getView(1, d.getView(0, null, null), null);
		// ChooseArtificerAdapter must likewise clear the distance when the item has no location.
		assertEquals("", ((TextView) row.findViewById(R.id.tv_distance)).getText().toString());
	}

	@Test
	public void confirmingAnOrderCreatesItOnTheServer() throws Exception {
		String time = LocalDate.now().plusDays(1) + " 14:00";
		Intent i = new Intent().putExtra("time", time).putExtra("address", "广州市天河区体育西路1号").putExtra("cover", "c")
				.putExtra("service_type", "1").putExtra("data", "{\"id\":\"1\",\"name\":\"上门纯色美甲\",\"present_price\":\"88\"}");
		EnsureOrderActivity a = start(EnsureOrderActivity.class, i);
		assertEquals("上门纯色美甲", text(a, R.id.tv_name));
		assertEquals(time, text(a, R.id.tv_time));
		assertEquals("广州市天河区体育西路1号", text(a, R.id.tv_order_address));
		// Submitting while logged out opens login instead of ordering.
		a.findViewById(R.id.tv_submit).performClick();
		next(a, LoginActivity.class);

		logIn();
		a.findViewById(R.id.tv_submit).performClick();
		waitFor(a::isFinishing);
		assertEquals("预约成功，可在我的订单中查看", ShadowToast.getTextOfLatestToast());
		// The newest order of type 2 from the user's order list must be this one, with
		// order_status "1".
		JsonObject order = post("userOrderList", "type", "2", "page", "0", "total", "20")
				.getAsJsonArray("data").get(0).getAsJsonObject();
		assertEquals("上门纯色美甲", order.get("name").getAsString());
		assertEquals("1", order.get("order_status").getAsString());

		EnsureOrderActivity again = start(EnsureOrderActivity.class, i);
		again.findViewById(R.id.tv_submit).performClick();
		// The same intent books the same time again; the server refuses it with a toast and the
		// screen stays open.
		waitFor(() -> "该时间已被预约".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

}
