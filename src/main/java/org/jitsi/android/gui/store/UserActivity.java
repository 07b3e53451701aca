/*
 * Shows the user agreement, a fixed title above text from a string resource, with a back control
 * that closes the screen.
 */
package org.jitsi.android.gui.store;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;

/**
 * 用户协议
 */
public class UserActivity extends OSGiActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_user);
		((TextView) findViewById(R.id.tv_title)).setText("用户协议");
		((TextView) findViewById(R.id.tv_content)).setText(R.string.msg_user_protecol);
		findViewById(R.id.rl_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back control has this listener, so any click closes the screen.
		finish();
	}
}
