/*
 * Shows either the signed-in user's profile panel or a login prompt, depending on app.isLogin(),
 * and sends taps on the menu rows to other activities. Most rows go to LoginActivity instead when
 * nobody is signed in. onCreateView inflates the layout, binds the views and the share popup
 * content, marks the fragment prepared, then calls lazyLoad. lazyLoad runs initView only once the
 * fragment is both prepared and visible. CallBackRefresh re-runs initView so a caller can redraw
 * the panel after the login state changes.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.contactlist.ContactListActivity;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.TextUntils;
import org.jitsi.android.gui.widgets.CircularImage;
import org.jitsi.android.util.GeneralTools;
import org.jitsi.service.osgi.OSGiFragment;
import org.jitsi.yundian.meilifang.R;

public class MyFragment extends OSGiFragment implements View.OnClickListener{
	/**
	 * Set to true only after findView has bound every view field, so lazyLoad cannot reach
	 * initView while those fields are still null.
	 */
	private boolean isPrepared;
	private View view;
	private RelativeLayout rl_child,rl_login;
	private Button btn_login;
	private CircularImage iv_photo;
	private TextView tv_name,tv_phone;
	private JitsiApplication app;
	private Context mContext;
	private View popView;
	private PopupWindow pop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// app and mContext are captured here because findPopView and findView run later, in
		// onCreateView, and both depend on these fields.
		app=(JitsiApplication) getActivity().getApplication();
		mContext=getActivity();
	}

	@Override  
	protected void lazyLoad() {
		// isVisible is inherited. Both flags must be true, so initView runs only after the views
		// exist and the fragment is showing.
		if (isPrepared  && isVisible) { 
			initView();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.f_my,null);
		findView();
		findPopView();
		isPrepared = true;
		lazyLoad();  
		return view;
	}  

	private void findPopView() {
		popView=LayoutInflater.from(mContext).inflate(R.layout.pop_share_friend,null);
		RadioGroup rg_message = (RadioGroup) popView.findViewById(R.id.rg_message);
		RadioButton rb;
		// Each radio button's id is replaced by its index 0..n-1. Its width is capped at a third
		// of app.getWidth(): for example, 1080 gives 360 px.
		for(int i=0;i<rg_message.getChildCount();i++){
			 rb = (RadioButton) rg_message.getChildAt(i);
			rb.setId(i);
			rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext,20));
			rb.setMaxWidth(app.getWidth()/3);
		}


	}

	private void showPop() {
		pop = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, false);
		// 把背景设为透明
		ColorDrawable dw = new ColorDrawable(0);
		pop.setBackgroundDrawable(dw);
		pop.setAnimationStyle(R.style.popupAnimation); // 设置好动画风格
		pop.showAtLocation((View) view.findViewById(R.id.ll_my), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
		pop.setFocusable(true);
		pop.setOutsideTouchable(false);
		pop.setTouchable(true);
		pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		pop.update();
	}

	private void findView() {
		iv_photo = (CircularImage) view.findViewById(R.id.iv_photo);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_phone = (TextView) view.findViewById(R.id.tv_phone);
		rl_child = (RelativeLayout) view.findViewById(R.id.rl_child);
		btn_login = (Button) view.findViewById(R.id.btn_login);
		rl_login = (RelativeLayout) view.findViewById(R.id.rl_login);
		((RelativeLayout) view.findViewById(R.id.rl_order)).setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_shop)).setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_topic)).setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_message)).setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_mycollect)).setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_logout)).setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_info)).setOnClickListener(this);
		// Both the button and the surrounding rl_login row listen, but onClick opens LoginActivity
		// only for btn_login.
		btn_login.setOnClickListener(this);
		rl_login.setOnClickListener(this);
	}

	private void initView() {
// When signed in, the login prompt is hidden and the profile block is filled from the stored user
// values.
if(app.isLogin()) {
	rl_login.setVisibility(View.GONE);
	rl_child.setVisibility(View.VISIBLE);
	// The icon loads only when a non-empty URL is stored. Otherwise iv_photo keeps whatever image
	// it already shows.
	if (!TextUtils.isEmpty(getUserSp().getString("icon",""))) {
		AppUtils.displayImage(iv_photo,  getUserSp().getString("icon",""));
	}
	tv_name.setText(getUserSp().getString("user_name", ""));
	String phone = getUserSp().getString("user_phone", "");
	// The stored phone number is passed through replacePhoneByStar before it is displayed.
	phone = GeneralTools.replacePhoneByStar(phone);
	tv_phone.setText(phone);
}else{
	rl_login.setVisibility(View.VISIBLE);
	rl_child.setVisibility(View.GONE);
}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// rl_info, rl_order and rl_mycollect all follow one pattern: a signed-in user goes to
			// the row's screen, anyone else to LoginActivity.
			case R.id.rl_info:
				if(app.isLogin()){
					startActivity(new Intent(mContext,MyAccountActivity.class));
				}else{
					startActivity(new Intent(mContext,LoginActivity.class));

				}
				break;
			case R.id.rl_shop:
				if(!app.isLogin()){
					startActivity(new Intent(mContext,LoginActivity.class));
				}else{
					// RegistShopActivity receives "type" set to "shop" and an empty "top_id"
					// extra.
					startActivity(new Intent(mContext,RegistShopActivity.class).putExtra("type","shop").putExtra("top_id",""));
				}
				break;
			// This tap is only logged and opens nothing.
			case R.id.rl_login:
				L.i("rl_login");
				break;
			case R.id.btn_login:
				L.i("btn_login");
				startActivity(new Intent(mContext, LoginActivity.class));
				break;
			case R.id.rl_order:
				if(app.isLogin()){
					startActivity(new Intent(mContext,MyOrderActivity.class));
				}else{
					startActivity(new Intent(mContext,LoginActivity.class));

				}				break;
			case R.id.rl_message:
				if(!app.isLogin()){
					startActivity(new Intent(mContext,LoginActivity.class));
				}else{
					startActivity(new Intent(mContext,ContactListActivity.class));
				}				break;
			case R.id.rl_topic:
				if(!app.isLogin()){
					startActivity(new Intent(mContext,LoginActivity.class));
				}else{
					startActivity(new Intent(mContext,BeautyStrategyActivity.class));
				}
				break;
			case R.id.rl_mycollect:
				if(app.isLogin()){
					startActivity(new Intent(mContext,MyCollectActivity.class));
				}else{
					startActivity(new Intent(mContext,LoginActivity.class));

				}				break;
			// Logout calls the static JitsiApplication.shutdownApplication rather than clearing
			// the stored login values here.
			case R.id.rl_logout:
				L.i("btn_login");
				JitsiApplication.shutdownApplication();
				break;
		}
	}

	/**
	 * This does not check isPrepared or isVisible, so it needs onCreateView to have run first, or
	 * the view fields are still null.
	 */
	public void CallBackRefresh() {
		L.i("CallBackRefresh");
		initView();
	}

}
