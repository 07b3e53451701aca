/*
 * Checks that SimpleOperation.execute shows a progress dialog while a TaskDelegate's doTask runs
 * and then closes it. It also checks that taskDone gets the flag with either the result or null
 * when doTask throws.
 */
package org.jitsi.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jitsi.android.ScreenTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SimpleOperationTest extends ScreenTestBase {

	@Test
	public void taskDoneGetsTheResultOrNullAfterAThrow() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		final List<Object[]> done = new ArrayList<Object[]>();
		TaskDelegate delegate = new TaskDelegate() {
			@Override
			public Object doTask(int flag, Object... params) throws Exception {
				if (flag == 2) {
					throw new IOException("断网");
				}
				return "第" + params.length + "页";
			}

			@Override
			public void taskDone(int flag, Object o) {
				done.add(new Object[] {flag, o});
			}
		};
		// With no flag or params given, doTask sees flag 0 and an empty params array, which gives
		// 第0页.
		SimpleOperation.execute(delegate, activity);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> done.size() == 1);
		assertEquals(0, done.get(0)[0]);
		assertEquals("第0页", done.get(0)[1]);
		assertFalse(progress.isShowing());

		// Flag 2 makes doTask throw, yet taskDone still runs with null. The latest dialog is still
		// the first one, so no new dialog replaced it.
		SimpleOperation.execute(delegate, activity, 2, null, "a");
		waitFor(() -> done.size() == 2);
		assertEquals(2, done.get(1)[0]);
		assertNull(done.get(1)[1]);
		assertTrue(ShadowDialog.getLatestDialog() == progress);
	}
}
