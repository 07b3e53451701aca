/*
 * Robolectric tests of the order list screen, whose radio tabs filter one pull-to-refresh list.
 * Orders are created for tomorrow with `submitOrder`, optionally finished and commented through
 * server posts, and then read back by the text of each row's state view. `rows` rebuilds those
 * texts on each call, so waits poll it until the list matches. The tests cover tab filtering, the
 * end-of-data toast, confirming and commenting (including the empty and logged-out refusals), and
 * a failed pull that must not advance paging.
 */
package org.jitsi.android.gui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MyOrderActivityTest extends ScreenTestBase {

	/** Posts a call to the stand-in as the seeded user. */
	/** Does what a pull on the view does: calls the listener the screen set. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static void pull(PullToRefreshBase v, boolean down) throws Exception {
		// Reads the listener through the field declared on PullToRefreshBase, so it works for any
		// subclass. It does not set the refreshing state; callers that wait on `isRefreshing` set
		// it first.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2 l = (PullToRefreshBase.OnRefreshListener2) f.get(v);
		if (down) l.onPullDownToRefresh(v);
		else l.onPullUpToRefresh(v);
	}

	private String order(String project, int hour) throws Exception {
		// `LocalDate` prints as yyyy-MM-dd, so project "9" at hour 10 sends "<tomorrow> 10:00".
		// Service type is "1" only for project "1" and "2" otherwise. The new order's id is read
		// from the answer.
		return post("submitOrder", "project_id", project, "time", LocalDate.now().plusDays(1) + " " + hour + ":00",
				"address", "天河路1号", "service_type", project.equals("1") ? "1" : "2").get("order_id").getAsString();
	}

	private String status(String orderId) throws Exception {
		// Looks only at the first page of up to 20 orders of type "1", and returns null when the
		// id is not among them.
		for (var o : post("userOrderList", "type", "1", "page", "0", "total", "20").getAsJsonArray("data")) {
			if (orderId.equals(o.getAsJsonObject().get("order_id").getAsString())) return o.getAsJsonObject().get("order_status").getAsString();
		}
		return null;
	}

	/** The states shown by the list's rows, and the rows. */
	private static List<View> rows(MyOrderActivity a, List<String> states) {
		// Each call clears and refills `states`, so it always reflects the current adapter. It
		// never returns null, so the `rows(...) != null &&` in the waits only serves to refresh
		// `states` before the comparison.
		ListAdapter ad = ((com.handmark.pulltorefresh.library.PullToRefreshListView) a.findViewById(R.id.lv_comment)).getRefreshableView().getAdapter();
		List<View> rows = new ArrayList<>();
		states.clear();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			// Null items are header or footer rows of the wrapped adapter and carry no state view.
			if (ad.getItem(i) == null) continue;
			// A freshly inflated row still has the adapter's click listeners, so tests click its
			// state view to act on that order.
			View v = ad.getView(i, null, null);
			rows.add(v);
			states.add(((TextView) v.findViewById(R.id.tv_state)).getText().toString());
		}
		return rows;
	}

	private void load(MyOrderActivity a, int tab, List<String> states, List<String> expected) throws Exception {
		((RadioButton) ((android.widget.RadioGroup) a.findViewById(R.id.rg_comment)).getChildAt(tab)).setChecked(true);
		// A pull-down reloads the newly chosen tab; the wait needs an exact match of states, in
		// order.
		pull((PullToRefreshBase<?>) a.findViewById(R.id.lv_comment), true);
		waitFor(() -> rows(a, states) != null && states.equals(expected));
	}

	@Test
	public void listsTheThreeKindsAndSaysWhenNoMore() throws Exception {
		logIn();
		// Three orders: project 9 stays open, project 10 is finished, and project 1 is finished
		// and commented. The assertion below expects them newest first.
		order("9", 10);
		post("orderFinish", "order_id", order("10", 12));
		String done = order("1", 14);
		post("orderFinish", "order_id", done);
		post("submitComment", "order_id", done, "content", "很好");
		MyOrderActivity a = Robolectric.setupActivity(MyOrderActivity.class);
		assertEquals("我的预约", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		List<String> states = new ArrayList<>();
		waitFor(() -> rows(a, states).size() == 3);
		assertEquals(List.of("已完成", "评价", "确定完成"), states);
		load(a, 2, states, List.of("评价"));
		load(a, 1, states, List.of("确定完成"));
		// The tab holds only one order, so a pull-up gets nothing more: the toast appears and the
		// single row stays.
		pull((PullToRefreshBase<?>) a.findViewById(R.id.lv_comment), false);
		waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(a, states).size());
	}

	@Test
	public void confirmFinishedThenCommentMakesTheOrderDone() throws Exception {
		logIn();
		String id = order("1", 16);
		ActivityController<MyOrderActivity> c = Robolectric.buildActivity(MyOrderActivity.class).setup();
		MyOrderActivity a = c.get();
		List<String> states = new ArrayList<>();
		waitFor(() -> rows(a, states).size() == 1);
		// Tapping the state of an open order confirms it as finished; the server then reports
		// status "2" and the row changes to the comment state.
		rows(a, states).get(0).findViewById(R.id.tv_state).performClick();
		waitFor(() -> rows(a, states) != null && states.equals(List.of("评价")));
		assertEquals("2", status(id));

		// Tapping the comment state only starts the comment screen for that order.
		rows(a, states).get(0).findViewById(R.id.tv_state).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("order_id"));
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		comment.findViewById(R.id.tv_submit).performClick();
		assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast());
		((TextView) comment.findViewById(R.id.et_content)).setText("技师很专业");
		JitsiApplication app = (JitsiApplication) RuntimeEnvironment.getApplication();
		// Logged out, the submit is refused and the login screen is started instead of the
		// request.
		app.setLogin(false);
		comment.findViewById(R.id.tv_submit).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals("org.jitsi.android.gui.store.LoginActivity", shadowOf(comment).getNextStartedActivity().getComponent().getClassName());
		app.setLogin(true);
		comment.findViewById(R.id.tv_submit).performClick();
		waitFor(comment::isFinishing);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		assertEquals("3", status(id));

		// Resuming reloads the list. The old comment screen's submit is then refused by the server
		// because the order no longer awaits a comment, and no screen is started.
		c.pause().resume();
		waitFor(() -> rows(a, states) != null && states.equals(List.of("已完成")));
		comment.findViewById(R.id.tv_submit).performClick();
		waitFor(() -> "该订单不是待评价的订单".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(comment).getNextStartedActivity());
	}

	@Test
	public void aFailureStopsTheSpinnerAndAReloadListsFromTheFirstPage() throws Exception {
		logIn();
		order("9", 10);
		post("orderFinish", "order_id", order("10", 12));
		ActivityController<MyOrderActivity> c = Robolectric.buildActivity(MyOrderActivity.class).setup();
		MyOrderActivity a = c.get();
		PullToRefreshListView lv = (PullToRefreshListView) a.findViewById(R.id.lv_comment);
		List<String> states = new ArrayList<>();
		List<String> both = List.of("评价", "确定完成"), first = List.of("评价");
		waitFor(() -> rows(a, states) != null && states.equals(both));
		// With one order per page a pull-down lists only the first.
		ReflectionHelpers.setField(a, "total", 1);
		pull(lv, true);
		waitFor(() -> rows(a, states) != null && states.equals(first));

		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.port() + "/none");
		// Set to refreshing so the wait ends only when the screen stops the spinner after the
		// failing request.
		lv.setRefreshing(true);
		pull(lv, false);
		waitFor(() -> !lv.isRefreshing());
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
		// With the base restored, a pull-up brings the second order, which shows the failed pull
		// did not advance the page.
		pull(lv, false);
		waitFor(() -> rows(a, states) != null && states.equals(both));

		c.pause().resume();// back on the screen
		// Resuming lists from the first page again, and switching to tab 2 shows only the order
		// awaiting comment.
		waitFor(() -> rows(a, states) != null && states.equals(first));
		pull(lv, false);
		waitFor(() -> rows(a, states) != null && states.equals(both));
		((RadioButton) ((android.widget.RadioGroup) a.findViewById(R.id.rg_comment)).getChildAt(2)).setChecked(true);
		waitFor(() -> rows(a, states) != null && states.equals(first));

		((RadioButton) ((android.widget.RadioGroup) a.findViewById(R.id.rg_comment)).getChildAt(0)).setChecked(true);
		// Lets the tab's own reload finish before pulling, so the pull-up is not lost in a running
		// refresh.
		waitFor(() -> !lv.isRefreshing());
		pull(lv, false);
		waitFor(() -> rows(a, states) != null && states.equals(both));
		rows(a, states).get(1).findViewById(R.id.tv_state).performClick();// confirm finished
		// Confirming a row reloads from the first page, so `page` must be back at 0.
		waitFor(() -> rows(a, states) != null && states.equals(first) && (int) ReflectionHelpers.getField(a, "page") == 0);
	}
}
