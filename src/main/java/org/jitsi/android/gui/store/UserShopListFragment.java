/*
 * Shows the signed-in user's shop items in a pull-to-refresh grid, paging through results from the
 * server. lazyLoad runs the first load once the view exists and the fragment is visible; pull
 * gestures call requestData directly, without the network check in initView. ProjectHandler parses
 * each reply and posts messages to mHandler, which merges the rows into the list the adapter
 * shares and then finishes or rolls back the page. The page counters, the mode flags and resultObj
 * are shared across these steps, and the order of the messages decides when the flags are reset.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.DateUntil;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.T;
import org.jitsi.service.osgi.OSGiFragment;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户商品列表
 */
public class UserShopListFragment extends OSGiFragment implements AdapterView.OnItemClickListener {

    private JitsiApplication app;
    private JSONObject resultObj;
    /**
     * Created once and then only cleared or appended, because OrderStoreAdapter keeps this same
     * reference.
     */
    private List<JSONObject> projectList;
    private PullToRefreshGridView gv_project;
    private OrderStoreAdapter adapter;

    private Context mContext;
    private View view;

    /**
     * Page sent with the next request; a pull-up increases it before sending.
     */
    private int page = 0;               //页码
    private int total = 20;             //分页每页显示数量
    /**
     * Last page that loaded. If a pull-up from page 0 sends page 1 and fails, page goes back to 0;
     * if it succeeds, currPage becomes 1.
     */
    private int currPage = page;        //当前页      保存前一页的页码
    private boolean loadMore = false;  //是否加载更多
    private boolean refresh = false;   //是否下拉刷新更多

    /**
     * Becomes true only in onCreateView, so lazyLoad waits for the grid.
     */
    private boolean isPrepared;   //是否初始化完成

    private static final String tag = "UserShopListFragment";

    private static final int PREPARE_DATA = 16;     //数据初始化完成
    private static final int NEW_DATA = 17;          //更新新数据
    private static final int OLD_DATA = 18;          //旧数据重载
    private static final int DISMISS_DIALOG = 19;    //隐藏加载框


    @Override
    protected void lazyLoad() {
        // Each lazy load restarts from page 0.
        if(isPrepared && isVisible){
            page = 0;
            currPage = 0;
            initView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        app = (JitsiApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.f_user_shop_list, null);
        findView();

        isPrepared = true;
        lazyLoad();

        return view;
    }


    /**
     *  初始化View
     */
    private void initView(){
        if(HttpUtils.hasNetWork(mContext)){
            // This path always loads the first page, so refresh is set and the merge replaces the
            // list.
            refresh = true;
            requestData();
        }else{
            // With no network the request is skipped and no completion message is posted.
            T.showShort(mContext, R.string.msg_no_connect);
        }
    }


    /**
     *  请求数据
     */
    private void requestData(){
        showDialog(mContext);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("phone", getUserSp().getString("user_phone", ""));
        map.put("password", getUserSp().getString("user_pass", ""));
        map.put("page", page);
        map.put("total", total);
        // The stored phone and password are posted with the paging values, and a new
        // ProjectHandler handles the reply.
        HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/userShopList.html", map, new ProjectHandler());
    }



    /**
     *  分离出数据处理方法
     */
    private void initData() {
        if(projectList == null) {
            projectList = new ArrayList<JSONObject>();
        } else {
            // Only a refresh empties the list; otherwise new rows are appended.
            if (refresh)
                projectList.clear();
        }

        // A reply with no "data" key leaves the list unchanged but still refreshes the grid.
        if (resultObj.has("data")) {
            try {
                JSONArray jsonArray = resultObj.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    projectList.add(jsonArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        initGridView();
    }


    /**
     *  初始化gridview
     */
    private void initGridView() {
        // Cleared here, once the merge that depends on it is done.
        refresh = false;
        // The adapter is made on the first result only; later results change the shared list and
        // only notify it.
        if(adapter == null){
            adapter = new OrderStoreAdapter(app, projectList, mContext);
            gv_project.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
    }



    /**
     *  查找view，实例变量的创建init
     */
    private void findView(){
        gv_project = (PullToRefreshGridView)view.findViewById(R.id.gv_project);
        // BOTH turns on pull-down reload and pull-up paging.
        gv_project.setMode(PullToRefreshBase.Mode.BOTH);
        initIndicator();

        gv_project.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                L.i("下拉刷新");
                // A pull-down resets both counters and sets refresh so the merge replaces the
                // list.
                page = 0;
                currPage = 0;
                refresh = true;
                requestData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                L.i("加载更多");
                // refresh is normally false by now, since each completion clears it, so this page
                // is appended.
                loadMore = true;
                page++;
                requestData();
            }
        });

        gv_project.setOnItemClickListener(this);
    }


    /**
     *  初始化指示器
     */
    private void initIndicator() {
        // (false, true) selects the footer, so only the pull-up labels change.
        ILoadingLayout loadMoreil = gv_project.getLoadingLayoutProxy(false, true);
        loadMoreil.setPullLabel("上拉加载更多");
        loadMoreil.setRefreshingLabel("放开以加载");
        loadMoreil.setReleaseLabel("正在加载");
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item view's tags are set outside this class; only the content tag is passed on.
        L.i("adapter view: " + view.getTag(R.id.tag_id));
        Intent intent = new Intent(mContext, ShopDetailsActivity.class);
        intent.putExtra("content", view.getTag(R.id.tag_content).toString());
        startActivity(intent);
    }


    private void completedSuccess() {
        // currPage advances only after a successful load-more.
        if(loadMore) currPage++;  //加载完 页码自增
        loadMore = false;
        refresh = false;
        gv_project.onRefreshComplete();
        gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
    }

    private void completedFailed() {
        // Rolls page back to the last page that loaded, so the next pull-up asks for the same page
        // again.
        if(loadMore) page = currPage;    //请求失败，页缓存页码恢复
        loadMore = false;
        refresh = false;
        gv_project.onRefreshComplete();
        gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
    }


    /**
     * Messages run in the order sent, so PREPARE_DATA merges the rows before NEW_DATA clears the
     * flags.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case PREPARE_DATA:
                    initData();
                    break;
                case NEW_DATA:
                    completedSuccess();
                    break;
                case OLD_DATA:
                    completedFailed();
                    break;
                case DISMISS_DIALOG:
                    dismiss();
                    break;
            }
        }
    };


    private class ProjectHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            mHandler.sendEmptyMessage(DISMISS_DIALOG);
            // An empty success body counts as a failure, so the page is rolled back.
            if (bytes == null) {
                mHandler.sendEmptyMessage(OLD_DATA);
                T.showShort(mContext, R.string.msg_conn_timeout);
                return;
            }

            Log.i("Request Success Date : ", new String(bytes));

            try {
                resultObj = new JSONObject(new String(bytes));

                // Status "0" rolls the page back and shows the server's reason text.
                if ("0".equals(resultObj.getString("status"))) {
                    mHandler.sendEmptyMessage(OLD_DATA);
                    T.showShort(mContext, resultObj.getString("reason"));

                } else if ("1".equals(resultObj.getString("status"))) {

                    // An empty load-more page skips the merge but still sends NEW_DATA, so
                    // currPage advances to that page.
                    if (!loadMore || resultObj.getJSONArray("data").length() > 0) {
                        mHandler.sendEmptyMessage(PREPARE_DATA);
                    }

                    mHandler.sendEmptyMessage(NEW_DATA);

                    // A load-more reply without "data" makes getJSONArray throw, and the catch
                    // sends OLD_DATA instead.
                    if (loadMore && resultObj.getJSONArray("data").length() <= 0) {
                        T.showShort(mContext, "没有更多数据了");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(OLD_DATA);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            mHandler.sendEmptyMessage(DISMISS_DIALOG);
            // Every HTTP failure rolls back a pending page increase and stops the indicator.
            mHandler.sendEmptyMessage(OLD_DATA);
            if (bytes == null) {
                T.showShort(mContext, R.string.msg_conn_timeout);
            }else{
                Log.i("Request Failure Date : ", new String(bytes));
            }
        }
    }


}
