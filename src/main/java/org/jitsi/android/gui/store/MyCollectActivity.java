/*
 * Shows three collection lists (artisans, products and cases) as fragments in a paged view that a
 * radio group switches between. Each radio button's id is reset to its index, so the checked id
 * doubles as the page number passed to setCurrentItem. Button sizes and text size are computed
 * from the app's screen dimensions.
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
 * 我的收藏Activity(工匠，商品，作品)
 *
 */
public class MyCollectActivity extends OSGiActivity implements  View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = MyCollectActivity.class.getSimpleName();
    
    private RadioGroup rg_order;
    private BanSlideViewPager vp_order;
    private ViewPagerAdapter adapter;
    private JitsiApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collect);
        app = (JitsiApplication) getApplication();

        findView();
        initRadioButton();
        initViewPager();

    }

    /**
     * 获取组件
     */
    private void findView() {
        ((TextView) findViewById(R.id.tv_title)).setText("我的收藏");
        rg_order = (RadioGroup) findViewById(R.id.rg_order);
        vp_order = (BanSlideViewPager) findViewById(R.id.vp_order);
        findViewById(R.id.rl_back).setOnClickListener(this);
        rg_order.setOnCheckedChangeListener(this);
    }

    /**
     * 初始化ViewPager组件
     */
    private void initViewPager() {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        vp_order.requestDisallowInterceptTouchEvent(true);
        vp_order.setAdapter(adapter);
        vp_order.setCurrentItem(0);
        // A limit of 2 keeps all three pages alive once they are created.
        vp_order.setOffscreenPageLimit(2);
    }

    /**
     * 初始化RadioButton组件，代码处理RadioButton大小
     */
    private void initRadioButton() {
        // Must run before the first button is checked, since setChecked fires onCheckedChanged
        // with the new index id.
        for (int i = 0; i < rg_order.getChildCount(); i++) {
            RadioButton rb = (RadioButton) rg_order.getChildAt(i);
            // Setting ids to 0, 1 and 2 makes them equal to the adapter positions.
            rb.setId(i);
            RadioGroup.LayoutParams rlp = (RadioGroup.LayoutParams) rb.getLayoutParams();
            // Width and height come from DensityUtils using the app's screen size and the
            // reference values 138 and 36; text size is set in pixels.
            rlp.width = DensityUtils.getImageWeight(app.getWidth(), 138);
            rlp.height = DensityUtils.getImageHeight(app.getHeight(), 36);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this,18));
            rb.setLayoutParams(rlp);
        }

        ((RadioButton) rg_order.getChildAt(0)).setChecked(true);
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back:  // 返回
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is the child index assigned in initRadioButton, so it maps straight to a page.
        vp_order.setCurrentItem(checkedId);
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0, 1 or 2 returns null; getCount keeps the pager within that
            // range.
            Fragment fragment = null;
            switch (position) {
                case 0:  // 工匠
                    fragment = new UserArtificerListFragment();
                    break;
                case 1:  // 商品
                    fragment = new UserShopListFragment();
                    break;
                case 2: // 案例
                    fragment = new UserProjectListFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Matches the three cases in getItem and the index ids given to the radio buttons.
            return 3;
        }

    }
}
