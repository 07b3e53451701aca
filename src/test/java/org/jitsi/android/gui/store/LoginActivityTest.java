/*
 * Covers the login screen's input checks, a successful login and its effect on the main screen's
 * my tab, and logging in after a password reset. The login helper resets toasts and waits for
 * either a toast or the activity finishing, so a null result means success without a message.
 * Other screens are started from the intents Robolectric records, and results are checked through
 * SPUtils, JitsiApplication and the stored chat accounts.
 */
package org.jitsi.android.gui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.java.sip.communicator.util.account.AccountUtils;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.MainActivity;
import org.jitsi.android.gui.contactlist.ContactListActivity;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ScreenTestBase {

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Clicks login and returns the toast shown. */
	private String login(LoginActivity a, String phone, String pass) {
		// Without the reset a toast from an earlier attempt could be returned, and a successful
		// login could not be told apart by its null text.
		ShadowToast.reset();
		type(a, R.id.et_account, phone);
		type(a, R.id.et_pass, pass);
		a.findViewById(R.id.tv_login).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null || a.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void refusesBadInputAndWrongPassword() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		// Checks run in order: empty name, a ten-digit number, empty password, then a wrong
		// password refused by the server.
		assertEquals("用户名不能为空", login(a, "", "123456"));
		assertEquals("请输入有效的手机号码", login(a, "1380000000", "123456"));
		assertEquals("请输入密码", login(a, "13800000000", ""));
		assertEquals("用户名或密码错误", login(a, "13800000000", "654321"));
		assertFalse(a.isFinishing());
		assertFalse(JitsiApplication.getInstance().isLogin());
		// A failed login leaves no saved phone number.
		assertEquals("", SPUtils.getString(a, "user_phone"));

		a.findViewById(R.id.tv_protocol).performClick();
		Intent agreement = shadowOf(a).getNextStartedActivity();
		UserActivity user = Robolectric.buildActivity(UserActivity.class, agreement).setup().get();
		assertEquals(a.getString(R.string.msg_user_protecol),
				((TextView) user.findViewById(R.id.tv_content)).getText().toString());
	}

	@Test
	public void goodLoginStoresUserSignsInChatAndFillsMyTab() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((RadioGroup) main.findViewById(R.id.rg_home)).getChildAt(4).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, main.findViewById(R.id.rl_child).getVisibility());
		main.findViewById(R.id.rl_order).performClick();// a row asks for the login first
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btn_login).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();

		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		// Success finishes the screen without showing a toast.
		assertEquals(null, login(a, "13800000000", "123456"));
		assertTrue(a.isFinishing());
		assertTrue(JitsiApplication.getInstance().isLogin());
		assertEquals("123456", SPUtils.getString(a, "user_pass"));
		assertEquals(0, a.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);// the stored password stays out of backups
		assertEquals("1", SPUtils.getString(a, "meilifang_user_id"));
		// The chat account stored at login is built from the user id "1" that the server returned.
		assertEquals("Jabber:1@203.0.113.10", AccountUtils.getStoredAccounts().get(0).getAccountUniqueID());

		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_child).getVisibility());
		assertEquals("小美", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
		// The phone number shows its first three and last four digits, with the middle four
		// masked: 13800000000 becomes 138****0000.
		assertEquals("138****0000", ((TextView) main.findViewById(R.id.tv_phone)).getText().toString());
		main.findViewById(R.id.rl_info).performClick();
		assertEquals(MyAccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.rl_logout).performClick();
		// Logging out from the my tab finishes the main screen.
		assertTrue(main.isFinishing());

		// a new start after 退出 has the chat services and the account again
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		((RadioGroup) again.findViewById(R.id.rg_home)).getChildAt(4).performClick();
		again.findViewById(R.id.rl_message).performClick();
		// Opening the message list and the account screen on the new start must succeed with the
		// chat services brought back.
		Robolectric.buildActivity(ContactListActivity.class, shadowOf(again).getNextStartedActivity()).setup();
		again.findViewById(R.id.rl_info).performClick();
		Robolectric.buildActivity(MyAccountActivity.class, shadowOf(again).getNextStartedActivity()).setup();
		assertEquals("Jabber:1@203.0.113.10", AccountUtils.getStoredAccounts().get(0).getAccountUniqueID());
	}

	@Test
	public void foundPasswordLogsIn() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		a.findViewById(R.id.tv_forget_pass).performClick();
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		type(find, R.id.et_account, "13800000000");
		find.findViewById(R.id.tv_verifi_code).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("验证码已发送,注意查收", ShadowToast.getTextOfLatestToast());
		// Once the code is sent, the button turns into a countdown starting at 60 seconds.
		assertEquals("60秒", ((TextView) find.findViewById(R.id.tv_verifi_code)).getText().toString());
		// The code the server sent is read back through server.lastCode.
		type(find, R.id.et_verifi_code, server.lastCode("13800000000"));
		type(find, R.id.et_pass, "abc1234");
		find.findViewById(R.id.tv_regist).performClick();
		waitFor(find::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		// After the reset the old password is refused and the new one logs in.
		assertEquals("用户名或密码错误", login(a, "13800000000", "123456"));
		login(a, "13800000000", "abc1234");
		assertTrue(a.isFinishing());
	}
}
