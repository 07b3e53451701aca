/*
 * Covers the account screen for a logged-in user: changing the nickname, picking, cropping and
 * uploading a photo, and quitting. The open helper logs in and signs in the chat account through
 * the first registered AccountRegistrationWizard before the screen starts. Child screens are built
 * from recorded intents, and their results are fed back with receiveResult so the account screen
 * reacts as it would on device. Effects are checked through SPUtils, the stored accounts,
 * configuration properties, and an HTTP fetch of the uploaded icon.
 */
package org.jitsi.android.gui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import net.java.sip.communicator.service.gui.AccountRegistrationWizard;
import net.java.sip.communicator.util.account.AccountUtils;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.AndroidGUIActivator;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MyAccountActivityTest extends ScreenTestBase {

	/** Logs the seeded user in with its chat account, as the login screen does. */
	private MyAccountActivity open() throws Exception {
		logIn();
		BundleContext bc = JitsiApplication.getInstance().getBundleContext();
		// Takes the first AccountRegistrationWizard service registered in the bundle context and
		// signs in the seeded chat account.
		bc.getService(bc.getServiceReferences(AccountRegistrationWizard.class, null).iterator().next())
				.signin("1@203.0.113.10", "123456");
		return Robolectric.setupActivity(MyAccountActivity.class);
	}

	@Test
	public void nicknameIsCappedSentAndSaved() throws Exception {
		MyAccountActivity a = open();
		a.findViewById(R.id.rl_name).performClick();
		Intent request = shadowOf(a).getNextStartedActivity();
		ModifyAccountActivity m = Robolectric.buildActivity(ModifyAccountActivity.class, request).setup().get();
		EditText name = (EditText) m.findViewById(R.id.et_account);
		assertEquals("小美", name.getText().toString());
		// Appending nine characters to a two-character name is cut at ten: the name plus the first
		// eight.
		name.getText().append("一二三四五六七八九");
		assertEquals("小美一二三四五六七八", name.getText().toString());
		m.findViewById(R.id.rl_ensure).performClick();
		shadowOf(a).receiveResult(request, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		// The saved name updates asynchronously after the result is delivered.
		waitFor(() -> "小美一二三四五六七八".equals(SPUtils.getString(a, "user_name")));
		assertEquals("小美一二三四五六七八", ((TextView) a.findViewById(R.id.tv_name)).getText().toString());

		// a saved name over ten characters, its first one erased
		m = Robolectric.buildActivity(ModifyAccountActivity.class, request.putExtra("user_name", "一二三四五六七八九十壹贰")).setup().get();
		name = (EditText) m.findViewById(R.id.et_account);
		// A twelve-character name from the extras is shown whole; deleting its first character
		// keeps the other eleven, so the cap does not shorten an edit that makes the name shorter.
		name.setSelection(1);
		name.getText().delete(0, 1);
		assertEquals("二三四五六七八九十壹贰", name.getText().toString());
	}

	@Test
	public void pickedAndCroppedPhotoIsUploadedAndServed() throws Exception {
		MyAccountActivity a = open();
		a.findViewById(R.id.rl_photo).performClick();
		Intent request = shadowOf(a).getNextStartedActivity();
		SelectPhotoActivity select = Robolectric.buildActivity(SelectPhotoActivity.class, request).setup().get();
		select.findViewById(R.id.tv_choice).performClick();
		Intent gallery = shadowOf(select).getNextStartedActivity();
		// A 300x300 PNG in the cache stands as the gallery's pick; -1 is RESULT_OK.
		File picked = new File(select.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(select).receiveResult(gallery, -1, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(select).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);// a photo's detail: over 100 KB as PNG
		// Random pixels from seed 1 make the PNG large and the same on every run.
		cropped.setPixels(new Random(1).ints(40000).toArray(), 0, 200, 0, 0, 200, 200);
		shadowOf(select).receiveResult(crop, -1, new Intent().putExtra("data", cropped));
		assertTrue(select.isFinishing());

		shadowOf(a).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		// Waits until the saved icon is a URL; the server must then serve it as a JPEG with status
		// 200.
		waitFor(() -> SPUtils.getString(a, "icon").startsWith("http"));
		HttpURLConnection icon = (HttpURLConnection) new URL(SPUtils.getString(a, "icon")).openConnection();
		assertEquals(200, icon.getResponseCode());
		assertEquals("image/jpeg", icon.getContentType());
	}

	@Test
	public void otherCropRequestsCropTheGalleryPictureAndReturnIt() throws Exception {
		// Each request type must also go from the gallery to the crop and finish with RESULT_OK.
		for (String type : new String[] {"RegisterMembership", "elistactivity"}) {
			SelectPhotoActivity select = Robolectric.buildActivity(SelectPhotoActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), SelectPhotoActivity.class).putExtra("requestType", type)).setup().get();
			select.findViewById(R.id.tv_choice).performClick();
			Intent gallery = shadowOf(select).getNextStartedActivity();
			File picked = new File(select.getCacheDir(), "picked.png");
			try (FileOutputStream out = new FileOutputStream(picked)) {
				Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			shadowOf(select).receiveResult(gallery, -1, new Intent().setData(Uri.fromFile(picked)));
			Intent crop = shadowOf(select).getNextStartedActivity();
			assertEquals(type, "com.android.camera.action.CROP", crop.getAction());
			shadowOf(select).receiveResult(crop, -1, new Intent().putExtra("data", Bitmap.createBitmap(60, 48, Bitmap.Config.ARGB_8888)));
			assertTrue(type, select.isFinishing());
			assertEquals(-1, shadowOf(select).getResultCode());
		}
	}

	@Test
	public void quitRemovesChatAccountAndSavedUser() throws Exception {
		MyAccountActivity a = open();
		a.findViewById(R.id.btn_queit).performClick();
		assertTrue(a.isFinishing());
		// Quitting removes both the stored chat account and its gui account properties, ends the
		// login state, and clears the saved phone number and password.
		assertTrue(AccountUtils.getStoredAccounts().isEmpty());
		assertTrue(AndroidGUIActivator.getConfigurationService()
				.getPropertyNamesByPrefix("net.java.sip.communicator.impl.gui.accounts", true).isEmpty());
		assertFalse(JitsiApplication.getInstance().isLogin());
		assertEquals("", SPUtils.getString(a, "user_phone") + SPUtils.getString(a, "user_pass"));
	}
}
