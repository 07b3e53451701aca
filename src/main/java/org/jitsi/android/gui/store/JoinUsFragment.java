/*
 * Shows a join page with two entry rows, one for technicians and one for shops, and each row leads
 * to a registration web screen once the user is logged in. onCreate caches the application object
 * and the hosting activity. onCreateView inflates the layout and wires both rows to this fragment,
 * which handles their clicks in onClick.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.jitsi.android.JitsiApplication;
import org.jitsi.service.osgi.OSGiFragment;
import org.jitsi.yundian.meilifang.R;

public class JoinUsFragment extends OSGiFragment implements View.OnClickListener{
	
	private View view;
	private JitsiApplication app;
	private Context mContext;
	private boolean isPrepared;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (JitsiApplication) getActivity().getApplication();
		mContext = getActivity();
	}

	@Override
	protected void lazyLoad() {
		if (!isPrepared || !isVisible) {
			return;
		}
		initView();
	}
	
	private void initView() {
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates with no parent, so the root's layout params are not resolved against the
		// container. findView must run after this because it reads from the inflated view.
		view = inflater.inflate(R.layout.f_join_us, null);
		findView();
		return view;
	}
	
	private void findView() {
		((TextView) view.findViewById(R.id.tv_title)).setText("加入我们");
		view.findViewById(R.id.rl_back).setVisibility(View.GONE);
		((RelativeLayout) view.findViewById(R.id.rl_artificer)).setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_shop)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both rows follow one rule. A user who is not logged in is sent to LoginActivity;
		// otherwise RegistWebActivity opens with type set to artificer or shop and an empty
		// top_id.
		switch (v.getId()) {
		case R.id.rl_artificer://技工入驻
			if (!app.isLogin()) {
				startActivity(new Intent(mContext, LoginActivity.class));
			}else {
				startActivity(new Intent(mContext, RegistWebActivity.class).putExtra("type", "artificer").putExtra("top_id", ""));
			}
			break;
		case R.id.rl_shop://店铺入驻
			if (!app.isLogin()) {
				startActivity(new Intent(mContext, LoginActivity.class));
			}else {
				startActivity(new Intent(mContext, RegistWebActivity.class).putExtra("type", "shop").putExtra("top_id", ""));
			}
			break;
		default:
			break;
		}
	}
	
}
