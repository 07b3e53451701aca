/*
 * A fragment version of the beauty-strategy screen: the same radio group drives a two-page pager
 * of topics and questions, and the publish button starts the matching publishing screen for a
 * result and refreshes that page on RESULT_OK. onCreateView inflates the layout, binds the views,
 * sizes the buttons and installs the pager adapter. It then marks the fragment prepared and calls
 * lazyLoad, which installs a fresh adapter again only when the inherited isVisible flag is also
 * set. Pages are looked up by position in a static fragmentList that findView resets and the
 * adapter fills. CallBackRefresh lets outside code rebuild the pager.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.DensityUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.TextUntils;
import org.jitsi.android.gui.widgets.BanSlideViewPager;
import org.jitsi.service.osgi.OSGiFragment;
import org.jitsi.yundian.meilifang.R;

/**
 * 美丽攻略
 */
public class BeautyStrategyFragment extends OSGiFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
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
    private static final int TOPIC = 0X00FF1;
    private static final int QUESTION = 0X00FF2;
    private JitsiApplication app;
    private static final String tag = BeautyStrategyActivity.class.getSimpleName();
    /**
     * Static, so every instance of this fragment shares it; each findView call replaces it with a
     * new empty list.
     */
    private static List<Fragment> fragmentList;
    private View view;
    /**
     * Set only after onCreateView has bound the views; until then lazyLoad returns without
     * touching the pager.
     */
    private boolean isPrepared;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the host activity, so the fragment must already be attached when onCreate runs.
        app = (JitsiApplication) getActivity().getApplication();
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // any container.
        view = inflater.inflate(R.layout.a_beauty_stategry, null);
        findView();
        initRadioButton();
        initViewPager();
        isPrepared = true;
        // If the fragment is already visible, lazyLoad calls initViewPager again, and each call
        // installs a new adapter.
        lazyLoad();
        return view;
    }

    @Override
    protected void lazyLoad() {
        // isVisible is inherited from OSGiFragment; both flags must be true before the pager is
        // rebuilt.
        if (!isPrepared || !isVisible) {
            return;
        }
        initViewPager();
    }

    /**
     * 为viewPager设置适配器
     */
    private void initViewPager() {
        // Pages are added through the activity's fragment manager rather than this fragment's
        // child manager, so the page fragments belong to the host activity.
        adapter = new ViewPagerAdapter(getActivity().getSupportFragmentManager());
        vp.requestDisallowInterceptTouchEvent(true);//关键语句，解决Viewpager里面使用viewpager的滑动冲突问题
        vp.setAdapter(adapter);
        vp.setCurrentItem(0);
        vp.setOffscreenPageLimit(2);
    }

    /**
     * 实例化控件
     */
    private void findView() {
        ((TextView) view.findViewById(R.id.tv_title)).setText("美丽攻略");//标题
        tv_publish = (TextView) view.findViewById(R.id.tv_publish);
        tv_publish.setVisibility(View.VISIBLE);
        vp = (BanSlideViewPager) view.findViewById(R.id.vp);
        rg_topic = (RadioGroup) view.findViewById(R.id.rg_topic);
        view.findViewById(R.id.rl_back).setOnClickListener(this);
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
            // Child index becomes the button id, so checkedId equals the page index in
            // onCheckedChanged.
            rb.setId(i);
            RadioGroup.LayoutParams rlp = (RadioGroup.LayoutParams) rb.getLayoutParams();
            rlp.width=DensityUtils.getImageWeight(app.getWidth(), 138);
            rlp.height=DensityUtils.getImageHeight(app.getHeight(), 36);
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
        // type drives which publishing screen onClick opens; ids other than 0 and 1 leave the
        // button text unchanged.
        type = checkedId;
        switch (checkedId) {
            case 0:
                tv_publish.setText("发贴");
                break;
            case 1:
                tv_publish.setText("提问");
                break;
        }
        vp.setCurrentItem(checkedId);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // Only tv_publish has a case; clicks on any other view do nothing here.
            case R.id.tv_publish:
                switch (type) {
                    case 0://跳转到发布话题
                        // Started from the fragment, so the result is delivered to this fragment's
                        // onActivityResult.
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
            // Two pages, matching the cases in getItem.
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
            // Registers each new page so RefreshTopicData and RefreshQuestionData can find it by
            // index.
            SaveFragment(fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page still held by the manager when the view is rebuilt comes back without getItem.
            Object fragment = super.instantiateItem(container, position);
            SaveFragment((Fragment) fragment);
            return fragment;
        }
    }

    private void SaveFragment(Fragment fragment) {
        // Duplicates are detected with equals, so a page passed in by both adapter callbacks is
        // added once.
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
        // The cast assumes the topic page was registered first; an empty list makes get throw.
        TopicFragment fragment = (TopicFragment) fragmentList.get(0);
        if (fragment != null) {
            fragment.RefreshData();
        }
    }

    /**
     * 刷新美丽问答
     */
    public void RefreshQuestionData() {
        // Needs at least two registered pages, with the question page at index 1.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is a static constant of Activity, read here through the host activity; other
        // result codes skip the refresh.
        if (resultCode == getActivity().RESULT_OK) {
            switch (requestCode) {
                case TOPIC:
                    RefreshTopicData();
                    break;
                case QUESTION:
                    RefreshQuestionData();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the pager with a new adapter and returns it to page 0; the checked radio button and
     * type are left as they were.
     */
    public void CallBackRefresh(){
        L.i("CallBackRefresh");
        initViewPager();
    }
}
