/*
 * Tests of the topic and question reply screens and of the picture picker, plus helpers that
 * BeautyStrategyTest also uses. The `Media` provider, registered under the "media" authority,
 * serves the static `images` list as media-store rows, so the picker sees exactly the paths a test
 * puts there. The helpers lay out a reply screen at a fixed size to reach the nested reply list of
 * its one row, read rows with the ListView header offset, and drive the picker from its dialog to
 * its result. The tests cover replies with a camera picture, paging with one reply per page, a
 * failed pull-up, the five-picture limit, and scaling of a wide picture.
 */
package org.jitsi.android.gui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Replies and the picture picker; helpers shared with BeautyStrategyTest. */
public class PicturesAndRepliesTest extends ScreenTestBase {
	/** The device's pictures, as the media store lists them. */
	static final List<String> images = new ArrayList<String>();

	/**
	 * Only `query` and `call` do anything: the others return null or 0.
	 */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Ignores projection, selection and sort, and returns one DATA column with a row for
			// each path in `images`, in list order.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : images) c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public Bundle call(String method, String arg, Bundle extras) {
			// Answers every method with a file uri for the path given as the argument.
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
	}

	static File picture(String dir, String name) throws Exception {
		// The copy runs without REPLACE_EXISTING, so making the same directory and name twice in
		// one run throws.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), dir + "/" + name);
		f.getParentFile().mkdirs();
		Files.copy(new File("src/main/res/drawable/pictures_selected.png").toPath(), f.toPath());
		return f;
	}

	static View row(AdapterView<?> lv, int row) {
		// Adds a ListView's header count so row 0 is always the first data row; other adapter
		// views have no headers.
		return lv.getAdapter().getView(row + (lv instanceof ListView ? ((ListView) lv).getHeaderViewsCount() : 0), null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(AdapterView<?> lv, int row, int id) {
		return text(row(lv, row), id);
	}

	/** The replies under the one row of a reply screen, as laid out. */
	static ListView replies(Activity a) {
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.lv_reply)).getRefreshableView();
		// Measuring and laying out at 480 by 4000 makes the ListView create its children, which
		// are otherwise never built under Robolectric.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		// The child at the header count, minus the first visible position, is the first data row
		// (the topic or question itself), which holds its own lv_reply list.
		View row = lv.getChildAt(lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
		return row == null ? null : (ListView) row.findViewById(R.id.lv_reply);
	}

	static int replyCount(Activity a) {
		ListView lv = replies(a);
		// -1 before the row or its adapter exists, so waits on a reply count cannot match early.
		return lv == null || lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
	}

	/** Picks the first n pictures of the picker started from host, and hands them back. */
	static void pick(Activity host, int n) {
		// Dialog item 0 opens the picker; item 1 opens the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(CheckImgActivity.class.getName(), started.getComponent().getClassName());
		CheckImgActivity check = Robolectric.buildActivity(CheckImgActivity.class, started).setup().get();
		for (int i = 0; i < n; i++) {
			row((AdapterView<?>) check.findViewById(R.id.id_gridView), i).findViewById(R.id.id_item_image).performClick();
		}
		check.findViewById(R.id.check_img_top_complete).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
		// The result carries no data; the chosen paths travel through CheckImgBean's shared list.
		shadowOf(host).receiveResult(started, Activity.RESULT_OK, null);
	}

	@Test
	public void repliesWithCameraPictureShowInTheirLists() throws Exception {
		logIn();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), TopicRelayActivity.class).putExtra("content",
				"{\"id\":\"1\",\"name\":\"小雅\",\"icon\":\"\",\"title\":\"夏天美甲选什么颜色？\",\"text_content\":\"求推荐\",\"time\":\"\",\"image_content\":[]}");
		TopicRelayActivity t = Robolectric.buildActivity(TopicRelayActivity.class, in).setup().get();
		// Topic 1 starts with two replies.
		waitFor(() -> replyCount(t) == 2);
		assertEquals("小雅的话题", ((TextView) t.findViewById(R.id.tv_title)).getText().toString());
		t.findViewById(R.id.rl_send).performClick();
		assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
		// External storage must read as mounted and the media provider must exist before the
		// camera option is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, "media");
		t.findViewById(R.id.rl_add_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(t).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Writes the photo to the very path the screen gave the camera, as the camera app would.
		Files.copy(new File("src/main/res/drawable/pictures_selected.png").toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(t).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, t.findViewById(R.id.gv_image).getVisibility());
		((TextView) t.findViewById(R.id.et_content)).setText("薰衣草紫");
		t.findViewById(R.id.rl_send).performClick();
		waitFor(() -> replyCount(t) == 3);
		View reply = row(replies(t), 2);
		assertEquals("薰衣草紫", text(reply, R.id.tv_content));
		assertEquals(1, ((AdapterView<?>) reply.findViewById(R.id.lv_image)).getAdapter().getCount());
		// Sending clears the chosen pictures and hides their grid.
		assertEquals(View.GONE, t.findViewById(R.id.gv_image).getVisibility());
		// one reply a page: a topic reply sent after a pull-up lists from the first page
		PullToRefreshListView tptr = (PullToRefreshListView) t.findViewById(R.id.lv_reply);
		// With one reply per page, the pull-up adds one to the three shown, and a send afterwards
		// reloads only the first page, whose reply is the one saved here.
		ReflectionHelpers.setField(t, "total", 1);
		String first = text(replies(t), 0, R.id.tv_content);
		ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<ListView>>getField(tptr, "mOnRefreshListener2").onPullUpToRefresh(tptr);
		waitFor(() -> replyCount(t) == 4);
		((TextView) t.findViewById(R.id.et_content)).setText("樱花粉");
		t.findViewById(R.id.rl_send).performClick();
		waitFor(() -> replyCount(t) == 1);
		assertEquals(first, text(replies(t), 0, R.id.tv_content));

		in = new Intent(RuntimeEnvironment.getApplication(), QuestionReplyActivity.class).putExtra("content",
				"{\"id\":\"1\",\"name\":\"阿琳\",\"title\":\"上门美甲需要自己准备什么吗？\",\"time\":\"\",\"floor_num\":\"1\"}");
		QuestionReplyActivity q = Robolectric.buildActivity(QuestionReplyActivity.class, in).setup().get();
		waitFor(() -> replyCount(q) == 1);
		((TextView) q.findViewById(R.id.et_content)).setText("带好心情就行");
		q.findViewById(R.id.rl_send).performClick();
		waitFor(() -> replyCount(q) == 2);
		assertEquals("带好心情就行", text(replies(q), 1, R.id.tv_content));
		// one reply a page: a reply sent after a pull-up lists from the first page; a failed pull-up stops
		PullToRefreshListView ptr = (PullToRefreshListView) q.findViewById(R.id.lv_reply);
		PullToRefreshBase.OnRefreshListener2<ListView> pull = ReflectionHelpers.getField(ptr, "mOnRefreshListener2");
		ReflectionHelpers.setField(q, "total", 1);
		// Pull-down with one per page gives one reply and pull-up a second; sending then reloads
		// from the first page.
		pull.onPullDownToRefresh(ptr);
		waitFor(() -> replyCount(q) == 1);
		pull.onPullUpToRefresh(ptr);
		waitFor(() -> replyCount(q) == 2);
		((TextView) q.findViewById(R.id.et_content)).setText("谢谢");
		q.findViewById(R.id.rl_send).performClick();
		waitFor(() -> replyCount(q) == 1);
		assertTrue(text(replies(q), 0, R.id.tv_content).startsWith("不需要"));
		// Nothing answers at this address, so the pull-up fails; the spinner must stop and `page`
		// stay 0.
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:1");
		ptr.setRefreshing(true);
		pull.onPullUpToRefresh(ptr);
		waitFor(() -> !ptr.isRefreshing());
		assertEquals(0, (int) ReflectionHelpers.getField(q, "page"));
	}

	@Test
	public void pickerRefusesASixthPictureAndPreviewsTheChosen() throws Exception {
		// Seven pictures: six in "Camera" and one in "Other". The shared selection list is cleared
		// because it persists between screens and tests.
		images.clear();
		for (int i = 0; i < 6; i++) {
			images.add(picture("Camera", i + ".png").getPath());
		}
		images.add(picture("Other", "x.png").getPath());
		Robolectric.setupContentProvider(Media.class, "media");
		CheckImgBean.getImgBean().getListImg().clear();
		CheckImgActivity check = Robolectric.setupActivity(CheckImgActivity.class);
		assertEquals("Camera(6张)", text(check.findViewById(R.id.rl_choose_dir), R.id.id_choose_dir));
		TextView complete = (TextView) check.findViewById(R.id.check_img_top_complete);
		assertTrue(!complete.isEnabled());
		AdapterView<?> grid = (AdapterView<?>) check.findViewById(R.id.id_gridView);
		// The sixth tap is refused with a toast, leaving five chosen, in tapping order.
		for (int i = 0; i < 6; i++) {
			row(grid, i).findViewById(R.id.id_item_image).performClick();
		}
		assertEquals("最多选取5张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("完成(5/5)", complete.getText().toString());
		assertEquals(images.subList(0, 5), CheckImgBean.getImgBean().getListImg());
		check.findViewById(R.id.id_total_preview).performClick();
		Intent preview = shadowOf(check).getNextStartedActivity();
		PreviewImgActivity p = Robolectric.buildActivity(PreviewImgActivity.class, preview).setup().get();
		// The preview shows one page per chosen picture.
		assertEquals(5, ((ViewPager) p.findViewById(R.id.img_preview_gallery)).getAdapter().getCount());
	}

	/** A topic picture wider than the screen is scaled down, keeping its shape. */
	@Test
	public void widePictureKeepsItsShape() throws Exception {
		// A 200dp-wide screen; the asserts expect a picture scaled to width 200 to be 150 high, a
		// 4:3 shape.
		RuntimeEnvironment.setQualifiers("w200dp-h400dp");
		String topic = post("topicList", "page", "0", "total", "1", "title", "夏天").getAsJsonArray("data").get(0).toString();
		TopicRelayActivity t = Robolectric.buildActivity(TopicRelayActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TopicRelayActivity.class).putExtra("content", topic)).setup().get();
		// A one-element array lets the lambda hand the bitmap out.
		Bitmap[] b = { null };
		waitFor(() -> {
			// The topic's picture list sits in the same row as its nested reply list.
			ListView images = ((View) replies(t).getParent()).findViewById(R.id.lv_image);
			Drawable d = ((ImageView) images.getChildAt(0).findViewById(R.id.iv_item)).getDrawable();
			b[0] = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
			return b[0] != null && b[0].getWidth() == 200;
		});
		assertEquals(150, b[0].getHeight());
	}
}
