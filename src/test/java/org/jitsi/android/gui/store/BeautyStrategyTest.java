/*
 * Robolectric tests of the beauty-strategy screens. BeautyStrategyActivity and
 * BeautyStrategyFragment both hold a ViewPager with topics at page 0 and questions at page 1, each
 * a pull-to-refresh list with a header row. The tests cover listing, searching and opening items,
 * and publishing a topic with pictures and a question, then seeing both after the publish result.
 * They also cover paging, a failed pull-up, and the refresh after a publish in recreated hosts.
 * Helpers such as text, row, picture, pick and images are imported statically.
 */
package org.jitsi.android.gui.store;

import static org.jitsi.android.gui.store.PicturesAndRepliesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The two pages of beauty strategy, publishing and the refresh after it. */
public class BeautyStrategyTest extends ScreenTestBase {
	/**
	 * FragmentPagerAdapter tags each page fragment "android:switcher:" + pager id + ":" +
	 * position, so a page is found by that tag.
	 */
	private static View page(FragmentActivity a, int page) {
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":" + page).getView();
	}

	/** The page's list; with a header row before the items. */
	private static ListView list(FragmentActivity a, int page) {
		return ((PullToRefreshListView) page(a, page).findViewById(R.id.lv_topic)).getRefreshableView();
	}

	private static int count(ListView lv) {
		// Returns -1 while no adapter is set, so waiting for 0 means a real empty list. Header and
		// footer rows are subtracted.
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	@Test
	public void topicsListSearchAndOpen() {
		BeautyStrategyActivity a = Robolectric.setupActivity(BeautyStrategyActivity.class);
		// The server starts with three topics.
		waitFor(() -> count(list(a, 0)) == 3);
		assertEquals("敏感肌的补水面膜推荐", text(list(a, 0), 0, R.id.tv_title));
		assertEquals("发贴", ((TextView) a.findViewById(R.id.tv_publish)).getText().toString());
		TextView search = (TextView) page(a, 0).findViewById(R.id.et_search);
		search.setText("睫毛");
		// The search is applied as the text changes, and one row means the filtered reply has
		// arrived.
		waitFor(() -> count(list(a, 0)) == 1);
		assertEquals("嫁接睫毛后的护理心得", text(list(a, 0), 0, R.id.tv_title));
		// a pull-down keeps the search
		PullToRefreshListView ptr = (PullToRefreshListView) page(a, 0).findViewById(R.id.lv_topic);
		ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<ListView>>getField(ptr, "mOnRefreshListener2").onPullDownToRefresh(ptr);
		Object topics = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":0");
		// refresh is the topics fragment's private flag, cleared when the reload ends, so the
		// count is checked after the pull-down has finished.
		waitFor(() -> !(boolean) ReflectionHelpers.getField(topics, "refresh"));
		assertEquals(1, count(list(a, 0)));
		ListView lv = list(a, 0);
		// Position 1 is the first topic because position 0 is the header. The opened intent
		// carries that topic's JSON under "content".
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(TopicRelayActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getStringExtra("content").contains("\"id\":\"2\""));
		// a search that matches nothing empties the list
		search.setText("没有这个");
		// A search with no match gives 0 rows, not the -1 of a missing adapter.
		waitFor(() -> count(list(a, 0)) == 0);
	}

	@Test
	public void questionsListAndOpen() {
		BeautyStrategyActivity a = Robolectric.setupActivity(BeautyStrategyActivity.class);
		((RadioGroup) a.findViewById(R.id.rg_topic)).getChildAt(1).performClick();
		waitFor(() -> count(list(a, 1)) == 2);
		// Switching to the questions page also changes the publish label.
		assertEquals("提问", ((TextView) a.findViewById(R.id.tv_publish)).getText().toString());
		assertEquals("烫染同一天做会伤头发吗？", text(list(a, 1), 0, R.id.tv_content));
		ListView lv = list(a, 1);
		// Position 2, after the header, is the second question.
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(QuestionReplyActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getStringExtra("content").contains("上门美甲"));
	}

	@Test
	public void publishedTopicWithPictureAndQuestionShowAfterRefresh() throws Exception {
		logIn();
		// images is a shared static list, so it is cleared and refilled with the two test
		// pictures.
		images.clear();
		images.add(picture("DCIM", "a.png").getPath());
		images.add(picture("DCIM", "b.png").getPath());
		// Installs Media as the provider for the media authority, so the picture picker's queries
		// reach it.
		Robolectric.setupContentProvider(Media.class, "media");
		BeautyStrategyActivity a = Robolectric.setupActivity(BeautyStrategyActivity.class);
		waitFor(() -> count(list(a, 0)) == 3);
		a.findViewById(R.id.tv_publish).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		PublishTopicActivity p = Robolectric.buildActivity(PublishTopicActivity.class, started).setup().get();
		AdapterView<?> gv = (AdapterView<?>) p.findViewById(R.id.gv_image);
		// Cell 0 starts the picker. After two pictures are picked the grid has three cells.
		gv.performItemClick(null, 0, 0);
		pick(p, 2);
		assertEquals(3, gv.getAdapter().getCount());
		// Cell 1 is a picture, and it opens the preview holding both chosen pictures.
		gv.performItemClick(null, 1, 1);
		Intent big = shadowOf(p).getNextStartedActivity();
		assertEquals(ImgPreviewActivity.class.getName(), big.getComponent().getClassName());
		Activity ip = Robolectric.buildActivity(ImgPreviewActivity.class, big).setup().get();
		assertEquals(2, ((ViewPager) ip.findViewById(R.id.img_preview_gallery)).getAdapter().getCount());
		// closing the first picture leaves the second
		row(gv, 0).findViewById(R.id.rl_close).performClick();
		// CheckImgBean's list now holds only the second path, and one picture cell remains.
		assertEquals(images.subList(1, 2), CheckImgBean.getImgBean().getListImg());
		assertEquals(2, gv.getAdapter().getCount());
		((TextView) p.findViewById(R.id.et_title)).setText("新话题");
		((TextView) p.findViewById(R.id.et_content)).setText("分享一下");
		p.findViewById(R.id.tv_publish).performClick();
		waitFor(p::isFinishing);
		// The publish screen's result code is passed back, which reloads the list with the new
		// topic first. That topic carries the one remaining picture.
		shadowOf(a).receiveResult(started, shadowOf(p).getResultCode(), null);
		waitFor(() -> count(list(a, 0)) == 4);
		View topic = row(list(a, 0), 0);
		assertEquals("新话题", text(topic, R.id.tv_title));
		assertEquals(1, ((AdapterView<?>) topic.findViewById(R.id.lv_image)).getAdapter().getCount());

		((RadioGroup) a.findViewById(R.id.rg_topic)).getChildAt(1).performClick();
		waitFor(() -> count(list(a, 1)) == 2);
		a.findViewById(R.id.tv_publish).performClick();
		started = shadowOf(a).getNextStartedActivity();
		PublishQuestionActivity q = Robolectric.buildActivity(PublishQuestionActivity.class, started).setup().get();
		((TextView) q.findViewById(R.id.et_content)).setText("新问题？");
		q.findViewById(R.id.tv_publish).performClick();
		waitFor(q::isFinishing);
		shadowOf(a).receiveResult(started, shadowOf(q).getResultCode(), null);
		// The new question appears first, making three.
		waitFor(() -> count(list(a, 1)) == 3);
		assertEquals("新问题？", text(list(a, 1), 0, R.id.tv_content));
	}

	@Test
	public void tabFragmentRefreshesTopicsAfterPublish() {
		logIn();
		// A bare OSGiActivity hosts the fragment the way a tab host would.
		OSGiActivity host = Robolectric.setupActivity(OSGiActivity.class);
		BeautyStrategyFragment f = new BeautyStrategyFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":0") != null);
		ListView lv = list(host, 0);
		waitFor(() -> count(lv) == 3);
		// two pages of two topics loaded before publishing
		ReflectionHelpers.setField(host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":0"), "total", 2);
		PullToRefreshListView ptr = (PullToRefreshListView) page(host, 0).findViewById(R.id.lv_topic);
		PullToRefreshBase.OnRefreshListener2<ListView> pull = ReflectionHelpers.getField(ptr, "mOnRefreshListener2");
		pull.onPullDownToRefresh(ptr);
		waitFor(() -> count(lv) == 2);
		pull.onPullUpToRefresh(ptr);
		waitFor(() -> count(lv) == 3);
		f.getView().findViewById(R.id.tv_publish).performClick();
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(PublishTopicActivity.class.getName(), started.getComponent().getClassName());
		// The topic is posted straight through HttpUtils rather than the publish screen, so the
		// refresh comes from the RESULT_OK alone.
		Map<String, Object> m = Map.of("phone", "13800000000", "password", "123456", "title", "别处发的话题", "text_content", "内容");
		boolean[] done = { false };
		HttpUtils.post(host, "http://203.0.113.10:5050/beauty/submitTopic.html", m, new AsyncHttpResponseHandler() {
			public void onSuccess(int i, Header[] h, byte[] b) { done[0] = true; }
			public void onFailure(int i, Header[] h, byte[] b, Throwable t) {}
		});
		waitFor(() -> done[0]);
		shadowOf(host).receiveResult(started, Activity.RESULT_OK, null);
		// The refresh starts again from page one: two topics with the new one first, and the
		// appended page dropped.
		waitFor(() -> count(lv) == 2 && "别处发的话题".equals(text(lv, 0, R.id.tv_title)));
	}

	@Test
	public void failedTopicPullUpStopsAndKeepsThePage() {
		BeautyStrategyActivity a = Robolectric.setupActivity(BeautyStrategyActivity.class);
		waitFor(() -> count(list(a, 0)) == 3);
		Object topics = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":0");
		ReflectionHelpers.setField(topics, "total", 2);
		PullToRefreshListView ptr = (PullToRefreshListView) page(a, 0).findViewById(R.id.lv_topic);
		PullToRefreshBase.OnRefreshListener2<ListView> pull = ReflectionHelpers.getField(ptr, "mOnRefreshListener2");
		pull.onPullDownToRefresh(ptr);
		waitFor(() -> count(list(a, 0)) == 2);
		pull.onPullUpToRefresh(ptr);
		waitFor(() -> count(list(a, 0)) == 3);
		// Points HttpUtils at a local port with no server, so the next pull-up fails.
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:1");
		// The widget is marked refreshing, so the wait below shows that the failure ends the
		// refresh.
		ptr.setRefreshing(true);
		pull.onPullUpToRefresh(ptr);
		waitFor(() -> !ptr.isRefreshing());
		// The failed page does not advance page, which stays 1.
		assertEquals(1, (int) ReflectionHelpers.getField(topics, "page"));
	}

	/** A recreated screen, or the tab's fragment in a recreated host, refreshes topics after a publish. */
	@Test
	public void recreatedPagesRefreshAfterPublish() throws Exception {
		logIn();
		ActivityController<BeautyStrategyActivity> c = Robolectric.buildActivity(BeautyStrategyActivity.class).setup();
		// recreate() destroys and rebuilds the activity as on a configuration change. The fragment
		// host is recreated only after its pager pages exist.
		c.recreate();
		ActivityController<OSGiActivity> h = Robolectric.buildActivity(OSGiActivity.class).setup();
		h.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BeautyStrategyFragment(), "f").commit();
		waitFor(() -> h.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":0") != null);
		h.recreate();
		FragmentActivity[] hosts = { c.get(), h.get() };
		for (int i = 0; i < 2; i++) {
			FragmentActivity a = hosts[i];
			String title = "话题" + i;
			waitFor(() -> count(list(a, 0)) >= 3);
			// The topic is posted directly. Then the publish button's started intent is answered
			// with RESULT_OK.
			post("submitTopic", "title", title, "text_content", "内容");
			// The activity's publish button is in its window, and the fragment's button is in the
			// fragment's own view.
			View v = i == 0 ? a.getWindow().getDecorView() : a.getSupportFragmentManager().findFragmentByTag("f").getView();
			v.findViewById(R.id.tv_publish).performClick();
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
			// The new title in row 0 shows that each recreated host still reloads on the result.
			waitFor(() -> title.equals(text(list(a, 0), 0, R.id.tv_title)));
		}
	}
}
