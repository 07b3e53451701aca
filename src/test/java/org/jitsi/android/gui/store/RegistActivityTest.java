/*
 * Drives registration: the protocol link, then a code request whose 60-second countdown appears
 * once the server has recorded a code for the number, then a wrong code that is refused and the
 * right one that finishes the screen.
 */
package org.jitsi.android.gui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.jitsi.android.ScreenTestBase;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RegistActivityTest extends ScreenTestBase {

	@Test
	public void wrongThenRightCodeRegisters() {
		RegistActivity a = Robolectric.setupActivity(RegistActivity.class);
		a.findViewById(R.id.tv_regis_protocol).performClick();
		assertEquals(UserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		TextView code = (TextView) a.findViewById(R.id.tv_verifi_code);
		((TextView) a.findViewById(R.id.et_account)).setText("13900000001");
		code.performClick();
		waitFor(() -> server.lastCode("13900000001") != null);
		// Runs the main-thread messages the countdown posts, so its first text shows.
		ShadowLooper.idleMainLooper();
		assertEquals("60秒", code.getText().toString());

		String right = server.lastCode("13900000001");
		((TextView) a.findViewById(R.id.et_pass)).setText("abc1234");
		((TextView) a.findViewById(R.id.et_verifi_code)).setText(right.equals("000000") ? "111111" : "000000");
		a.findViewById(R.id.tv_regist).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		((TextView) a.findViewById(R.id.et_verifi_code)).setText(right);
		a.findViewById(R.id.tv_regist).performClick();
		waitFor(a::isFinishing);
		assertEquals("注册成功,请登录", ShadowToast.getTextOfLatestToast());
	}
}
