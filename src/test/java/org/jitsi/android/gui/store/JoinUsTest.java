/*
 * Checks that the join-us fragment sends a logged-out user to login, and after logIn opens
 * RegistWebActivity with a "type" extra of "shop" or "artificer" for each row.
 */
package org.jitsi.android.gui.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.jitsi.android.ScreenTestBase;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;

public class JoinUsTest extends ScreenTestBase {

	@Test
	public void joinUsOpensTheRegistrationPagesOnceLoggedIn() {
		OSGiActivity host = Robolectric.setupActivity(OSGiActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new JoinUsFragment()).commit();
		// Runs the commit at once so the fragment's views exist before findViewById.
		host.getSupportFragmentManager().executePendingTransactions();
		host.findViewById(R.id.rl_shop).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		logIn();
		for (String type : new String[] {"artificer", "shop"}) {
			host.findViewById("shop".equals(type) ? R.id.rl_shop : R.id.rl_artificer).performClick();
			Intent page = shadowOf(host).getNextStartedActivity();
			assertEquals(RegistWebActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(type, page.getStringExtra("type"));
		}
	}
}
