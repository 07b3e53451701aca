/*
 * Hosts a two-page pager, with the topic list on page 0 and the question list on page 1, switched
 * by a radio group whose buttons are given their child index as id. That id serves as the page
 * index and as the publish mode stored in type. The publish button opens the topic or question
 * publishing screen for a result. On RESULT_OK, the matching page fragment is found by position in
 * the static fragmentList, which the adapter fills as pages are instantiated, and is told to
 * refresh. onCreate must run findView first, because it binds the views, registers the listeners
 * and resets fragmentList.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.DensityUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.TextUntils;
import org.jitsi.android.gui.widgets.BanSlideViewPager;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;

/**
 * 美丽攻略
 */
public class BeautyStrategyActivity extends OSGiActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private Context mContext;
    /**
     * 管理器
     */
    private ViewPagerAdapter adapter;
    private RadioGroup rg_topic;
    /**
     * 发表话题
     */
    private TextView tv_publish;
    /**
     * 美丽攻略、美丽问答的Fragment
     */
    private BanSlideViewPager vp;
    /**
     * 0是美丽攻略，1是美丽问答
     */
    private int type;
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * publishing screen returned.
     */
    private static final int TOPIC = 0X00FF1;
    private static final int QUESTION = 0X00FF2;
    private JitsiApplication app;
    private static final String tag = BeautyStrategyActivity.class.getSimpleName();
    /**
     * Static, so every instance of this activity shares it; findView replaces it with a new empty
     * list on each onCreate. Index 0 is expected to hold the topic page and index 1 the question
     * page.
     */
    private static List<Fragment> fragmentList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        app = (JitsiApplication) getApplication();
        setContentView(R.layout.a_beauty_stategry);
        // findView must come first: initRadioButton reads rg_topic and checks a button, which
        // fires onCheckedChanged and needs tv_publish and vp to be bound already.
        findView();
        initRadioButton();
        initViewPager();
    }

    /**
     * 为viewPager设置适配器
     */
    private void initViewPager() {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        vp.requestDisallowInterceptTouchEvent(true);//关键语句，解决Viewpager里面使用viewpager的滑动冲突问题
        vp.setAdapter(adapter);
        vp.setCurrentItem(0);
        // With two pages, a limit of 2 keeps both fragments alive once created, so switching tabs
        // does not destroy the page objects held in fragmentList.
        vp.setOffscreenPageLimit(2);
    }

    /**
     * 实例化控件
     */
    private void findView() {
        ((TextView) findViewById(R.id.tv_title)).setText("美丽攻略");//标题
        tv_publish = (TextView) findViewById(R.id.tv_publish);
        tv_publish.setVisibility(View.VISIBLE);
        vp = (BanSlideViewPager) findViewById(R.id.vp);
        rg_topic = (RadioGroup) findViewById(R.id.rg_topic);
        findViewById(R.id.rl_back).setOnClickListener(this);
        tv_publish.setOnClickListener(this);
        rg_topic.setOnCheckedChangeListener(this);
        fragmentList = new ArrayList<>();
    }

    /**
     * 初始化RadioButton
     */
    private void initRadioButton() {
        for (int i = 0; i < rg_topic.getChildCount(); i++) {
            RadioButton rb = (RadioButton) rg_topic.getChildAt(i);
            // Each button gets its child index as id (0, 1, ...), so onCheckedChanged can pass
            // checkedId straight to the pager and store it as type.
            rb.setId(i);
            RadioGroup.LayoutParams rlp = (RadioGroup.LayoutParams) rb.getLayoutParams();
            // Width and height are scaled from the design values 138 and 36 against the screen
            // size held by the application.
            rlp.width=DensityUtils.getImageWeight(app.getWidth(), 138);
            rlp.height=DensityUtils.getImageHeight(app.getHeight(), 36);
            // The unit is pixels because getFontSize's result is passed with COMPLEX_UNIT_PX.
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 18));
            rb.setLayoutParams(rlp);
        }
        ((RadioButton) rg_topic.getChildAt(0)).setChecked(true);
    }

    /**
     * RadioGroup的单选切换事件，还有viewPager联动
     *
     * @param group
     * @param checkedId
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Storing the id makes the publish button follow the current tab; an id other than 0 or 1
        // leaves the button text unchanged.
        type = checkedId;
        switch (checkedId) {
            case 0:
                tv_publish.setText("发贴");
                break;
            case 1:
                tv_publish.setText("提问");
                break;
        }
        // Keeps the pager on the same page as the checked button, since the ids equal the page
        // indexes.
        vp.setCurrentItem(checkedId);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;

            case R.id.tv_publish:
                // type 0 opens the topic publisher under TOPIC and type 1 the question publisher
                // under QUESTION; any other value does nothing.
                switch (type) {
                    case 0://跳转到发布话题
                        startActivityForResult(new Intent(mContext, PublishTopicActivity.class), TOPIC);
                        break;
                    case 1://跳转到发布问题
                        startActivityForResult(new Intent(mContext, PublishQuestionActivity.class), QUESTION);
                        break;
                }
                break;
        }
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two cases in getItem, so getItem never returns its
            // null default.
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            switch (i) {
                case 0:
                    fragment = new TopicFragment();// 美丽攻略
                    break;
                case 1:
                    fragment = new QuestionFragment();// 美丽问答
                    break;
            }
            // Records each newly created page so the refresh methods can reach it by index.
            SaveFragment(fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page restored after the activity is recreated comes back without getItem.
            Object fragment = super.instantiateItem(container, position);
            SaveFragment((Fragment) fragment);
            return fragment;
        }
    }

    /**
     * Adds each page the pager shows only once. List order is the order the pager instantiates
     * them, page 0 first, which the refresh methods treat as the page index.
     */
    private void SaveFragment(Fragment fragment) {
        // contains compares with equals, so a page reported by both getItem and instantiateItem is
        // stored only once.
        if (fragmentList.contains(fragment)) {
        } else {
            fragmentList.add(fragment);
        }
        L.i(tag, "fragmentListSize: " + fragmentList.size());
    }

    /**
     * 刷新美丽攻略的数据
     */
    public void RefreshTopicData() {
        // The cast assumes the topic page was registered first; get throws
        // IndexOutOfBoundsException if no page has been registered yet.
        TopicFragment fragment = (TopicFragment) fragmentList.get(0);
        if (fragment != null) {
            fragment.RefreshData();
        }
    }

    /**
     * 刷新美丽问答
     */
    public void RefreshQuestionData() {
        // Needs at least two registered pages, with the question page second.
        QuestionFragment fragment = (QuestionFragment) fragmentList.get(1);
        if (fragment != null) {
            fragment.RefreshData();
        }
    }

    /**
     * 监听发布美丽攻略、美丽问答的发帖数据处理的监听
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK triggers a refresh, so a cancelled publish leaves both lists as they are.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TOPIC:
                    RefreshTopicData();
                    break;
                case QUESTION:
                    RefreshQuestionData();
                    break;
            }
        }
        // Runs for every result, including those not handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
