/*
 * Robolectric tests of the shop registration screen. They check that each required field is
 * refused in order with its own message, that the city comes back from a result and the location
 * from the last known GPS position, and that pictures arrive from the picker and the camera. The
 * shared CheckImgBean list carries picker choices into the screen. A complete form is finally
 * counted by the server as one application.
 */
package org.jitsi.android.gui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jitsi.android.ScreenTestBase;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RegistShopActivityTest extends ScreenTestBase {
	/**
	 * In the order the screen validates them; the messages in the first test line up by index.
	 */
	private static final int[] FIELDS = {R.id.edit_shop_fullname, R.id.edit_shop_name, R.id.edit_shop_regist_number,
			R.id.edit_shop_owner_name, R.id.edit_shop_owner_id_code, R.id.tv_loc_city, R.id.edit_shop_detail_address,
			R.id.edit_shop_telephone, R.id.et_shop_description};
	private RegistShopActivity activity;

	private String submit() {
		activity.findViewById(R.id.tv_regist).performClick();
		// Returns the latest toast, which may be an older one if this submit shows none.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps a view, then a choice of the picture popup; the screen asks for a result. */
	private ShadowActivity.IntentForResult pick(int button, int choice) {
		activity.findViewById(button).performClick();
		// The popup is read from the application shadow; tv_choice opens the picker and tv_photo
		// the camera.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static void writePicture(File file) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			// A 40 by 30 PNG is enough to be decoded as a picture.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void eachEmptyFieldIsRefusedWithItsMessage() {
		logIn();
		activity = Robolectric.setupActivity(RegistShopActivity.class);
		String[] messages = {"请输入店铺全称", "请输入店铺简称", "请输入营业执照注册号", "请输入店主名字", "请输入店主身份证号",
				"请选择所在城市", "请输入店铺详细地址", "请输入店铺电话", "请填写店铺介绍"};
		for (int i = 0; i < FIELDS.length; i++) {
			// Pass i has fields 0 to i-1 filled, so the refusal must name field i.
			assertEquals(messages[i], submit());
			((TextView) activity.findViewById(FIELDS[i])).setText(" 值" + i);
		}
		// With no last known location set, tapping location changes nothing, so the address typed
		// at index 6 remains.
		activity.findViewById(R.id.shop_map_location).performClick(); // no fix to be had: the typed address stays
		ShadowLooper.idleMainLooper();
		assertEquals(" 值6", ((TextView) activity.findViewById(R.id.edit_shop_detail_address)).getText().toString());
		assertEquals("定位失败，请重新地图定位", submit());
	}

	@Test
	public void aFullApplicationIsStoredByTheServer() throws Exception {
		logIn();
		// The screen must not send this leftover choice with the application.
		CheckImgBean.getImgBean().getListImg().add("topic.png"); // chosen on a topic screen and not sent
		activity = Robolectric.setupActivity(RegistShopActivity.class);
		for (int id : FIELDS) {
			((TextView) activity.findViewById(id)).setText("测试" + id);
		}
		activity.findViewById(R.id.rl_loc_city).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("name", "杭州"));
		assertEquals("杭州", ((TextView) activity.findViewById(R.id.tv_loc_city)).getText().toString());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.25);
		here.setLongitude(120.5);
		// The last known GPS position is all the screen reads; the address gets both values with
		// six decimals.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		activity.findViewById(R.id.shop_map_location).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("纬度 :30.25 经度:120.5", ((TextView) activity.findViewById(R.id.tv_shop_location)).getText().toString());
		assertEquals("30.250000,120.500000",
				((TextView) activity.findViewById(R.id.edit_shop_detail_address)).getText().toString());

		// licence from the picker, ID card from the camera
		File licence = new File(activity.getCacheDir(), "licence.png");
		writePicture(licence);
		ShadowActivity.IntentForResult choose = pick(R.id.ib_addImage, R.id.tv_choice);
		assertEquals(CheckImgActivity.class.getName(), choose.intent.getComponent().getClassName());
		CheckImgBean.getImgBean().getListImg().add(licence.getPath());
		shadowOf(activity).receiveResult(choose.intent, Activity.RESULT_OK, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// below 30 Android hands a camera file uri to the media provider, which Robolectric lacks
		activity.getApplicationInfo().targetSdkVersion = 30;
		ShadowActivity.IntentForResult camera = pick(R.id.ib_owner_id_addImage, R.id.tv_photo);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Writes the photo where the screen told the camera to put it.
		writePicture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// With one ID picture chosen, its add button hides.
		assertEquals(View.GONE, activity.findViewById(R.id.ib_owner_id_addImage).getVisibility());
		assertEquals(1, ((android.widget.GridView) activity.findViewById(R.id.gv_owner_id_image)).getAdapter().getCount());

		// choosing the licence again through its picture: two are refused and keep it; one leaves the ID picture
		Bitmap id = ReflectionHelpers.<List<Bitmap>>getField(activity, "id_bmpList").get(0);
		android.widget.GridView licences = (android.widget.GridView) activity.findViewById(R.id.gv_image);
		// n = 2, then 1: two chosen pictures are refused and keep the one licence; one chosen
		// picture replaces it, so the list stays at one either way.
		for (int n = 2; n > 0; n--) {
			licences.performItemClick(null, 0, 0);
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_choice).performClick();
			choose = shadowOf(activity).getNextStartedActivityForResult();
			CheckImgBean.getImgBean().getListImg().clear();
			for (int i = 0; i < n; i++) {
				CheckImgBean.getImgBean().getListImg().add(licence.getPath());
			}
			shadowOf(activity).receiveResult(choose.intent, Activity.RESULT_OK, null);
			assertEquals(1, ReflectionHelpers.<List<Bitmap>>getField(activity, "bmpList").size());
		}
		assertSame(id, ReflectionHelpers.<List<Bitmap>>getField(activity, "id_bmpList").get(0));

		// a removed licence is asked for again
		licences.getAdapter().getView(0, null, licences).findViewById(R.id.rl_close).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_addImage).getVisibility());
		assertEquals("请上传营业执照图片", submit());
		choose = pick(R.id.ib_addImage, R.id.tv_choice);
		CheckImgBean.getImgBean().getListImg().add(licence.getPath());
		shadowOf(activity).receiveResult(choose.intent, Activity.RESULT_OK, null);

		submit();
		waitFor(() -> activity.isFinishing());
		assertEquals("注册成功,请登录", ShadowToast.getTextOfLatestToast());
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/beauty/shopRegister.html")
				.openConnection();
		c.setDoOutput(true);
		// Posts the logged-in user's token directly; the answer counts one application stored for
		// that user.
		c.getOutputStream().write("token={\"phone\":\"13800000000\",\"password\":\"123456\"}".getBytes(StandardCharsets.UTF_8));
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("您已提交 1 份申请"));
	}
}
