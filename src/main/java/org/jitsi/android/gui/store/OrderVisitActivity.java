/*
 * Shows a screen with two radio buttons over a two-page pager that cannot be swiped: page 0 holds
 * ChooseArtificerFragment and page 1 holds ChooseProjectFragment. onCreate must call findView
 * first, because initRadioButton and initViewPager use the fields it fills. initRadioButton sets
 * each button's id to its child index, so checking a button moves the pager to the page of that
 * index.
 */
package org.jitsi.android.gui.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.DensityUtils;
import org.jitsi.android.gui.util.TextUntils;
import org.jitsi.android.gui.widgets.BanSlideViewPager;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;

/**
 * 预约项目,商家
 */
public class OrderVisitActivity extends OSGiActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private JitsiApplication app;
    private RadioGroup rg_order;
    private BanSlideViewPager vp_order;
    /**
     * 适配器
     */
    private ViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordr_visit);
        app = (JitsiApplication) getApplication();

        findView();
        initRadioButton();
        initViewPager();
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Asks the pager's parents not to intercept its touch events.
        vp_order.requestDisallowInterceptTouchEvent(true);
        vp_order.setAdapter(adapter);
        vp_order.setCurrentItem(0);
        // Keeps one page alive on each side, so with only two pages both fragments stay created.
        vp_order.setOffscreenPageLimit(1);
    }

    /**
     * 初始化RadioButton
     */
    private void initRadioButton() {
        for (int i = 0; i < rg_order.getChildCount(); i++) {
            RadioButton rb = (RadioButton) rg_order.getChildAt(i);
            // Replaces the button id with its child index (0, 1), which onCheckedChanged then uses
            // directly as a page index.
            rb.setId(i);
            RadioGroup.LayoutParams rlp = (RadioGroup.LayoutParams) rb.getLayoutParams();
            // Button size is scaled from the app's screen width and height with the fixed values
            // 138 and 36, and the text size from 18.
            rlp.width = DensityUtils.getImageWeight(app.getWidth(), 138);
            rlp.height = DensityUtils.getImageHeight(app.getHeight(), 36);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 18));
            rb.setLayoutParams(rlp);
        }
        ((RadioButton) rg_order.getChildAt(0)).setChecked(true);
    }

    /**
     * 绑定控件
     */
    private void findView() {
        ((TextView) findViewById(R.id.tv_title)).setText("预约上门");
        rg_order = (RadioGroup) findViewById(R.id.rg_order);
        vp_order = (BanSlideViewPager) findViewById(R.id.vp_order);
        findViewById(R.id.rl_back).setOnClickListener(this);
        rg_order.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
        }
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
            Fragment fragment = null;
            // Only indexes 0 and 1 yield a fragment, which matches getCount.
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
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is a child index here, so checking the second button shows page 1.
        vp_order.setCurrentItem(checkedId);
    }
}
