/*
 * A fragment version of the same two-tab booking screen: it inflates the same layout, hides the
 * back button and links the radio group to a pager with the same two fragments. onCreate takes the
 * application and context from the hosting activity, and onCreateView uses them when it sizes the
 * buttons. The pager adapter is built on the FragmentManager held statically in JitsiApplication,
 * not on this fragment's own manager. lazyLoad does nothing unless isPrepared and the inherited
 * isVisible flag are both true.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.DensityUtils;
import org.jitsi.android.gui.util.TextUntils;
import org.jitsi.android.gui.widgets.BanSlideViewPager;
import org.jitsi.service.osgi.OSGiFragment;
import org.jitsi.yundian.meilifang.R;

/**
 * 上门预约
 */
public class OrderVisitFragment extends OSGiFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {



    private JitsiApplication app;
    private RadioGroup rg_order;
    private BanSlideViewPager vp_order;
    /**
     * 适配器
     */
    private ViewPagerAdapter adapter;
    private View view;
    private Context mContext;
    private boolean isPrepared;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is read in onCreate, so this needs the fragment to be attached already,
        // which it is when onCreate runs.
        app = (JitsiApplication) getActivity().getApplication();
        mContext = getActivity();
    }

    @Override
    protected void lazyLoad() {
        // Both flags must be true; otherwise initView is not reached.
        if (!isPrepared || !isVisible) {
            return;
        }
        initView();
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        // Uses JitsiApplication.fm, a static manager shared across the app, so the page fragments
        // are added to that manager.
        adapter = new ViewPagerAdapter(JitsiApplication.fm);
        vp_order.requestDisallowInterceptTouchEvent(true);
        vp_order.setAdapter(adapter);
        vp_order.setCurrentItem(0);
        vp_order.setOffscreenPageLimit(1);
    }

    /**
     * 初始化RadioButton
     */
    private void initRadioButton() {
        for (int i = 0; i < rg_order.getChildCount(); i++) {
            RadioButton rb = (RadioButton) rg_order.getChildAt(i);
            // Each button id becomes its child index, so onCheckedChanged can pass checkedId
            // straight to the pager.
            rb.setId(i);
            RadioGroup.LayoutParams rlp = (RadioGroup.LayoutParams) rb.getLayoutParams();
            rlp.width = DensityUtils.getImageWeight(app.getWidth(), 138);
            rlp.height = DensityUtils.getImageHeight(app.getHeight(), 36);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 18));
            rb.setLayoutParams(rlp);
        }
        ((RadioButton) rg_order.getChildAt(0)).setChecked(true);
    }

    private void initView() {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // For example, checking the first button (id 0) shows ChooseArtificerFragment.
        vp_order.setCurrentItem(checkedId);
    }

    /**
     * 填充ViewPager的适配器
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Indexes other than 0 and 1 return null; getCount keeps the pager within those two.
            Fragment fragment = null;
            switch (i) {
                case 0:
                    fragment = new ChooseArtificerFragment();
                    break;
                case 1:
                    fragment = new ChooseProjectFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /** 1. 加载布局 */
        view = inflater.inflate(R.layout.activity_ordr_visit, null);
        // findView must run first, because the next two calls use rg_order and vp_order, which it
        // assigns.
        findView();
        initRadioButton();
        initViewPager();
        return view;
    }

    /**
     * 绑定控件
     */
    private void findView() {
        ((RelativeLayout) view.findViewById(R.id.rl_back)).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.tv_title)).setText("预约上门");
        rg_order = (RadioGroup) view.findViewById(R.id.rg_order);
        // The layout is the one the activity version uses, so the same view ids are expected here.
        vp_order = (BanSlideViewPager) view.findViewById(R.id.vp_order);
        view.findViewById(R.id.rl_back).setOnClickListener(this);
        rg_order.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {

    }
}
