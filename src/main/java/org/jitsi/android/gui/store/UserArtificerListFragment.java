/*
 * Shows a paged pull-to-refresh list of the user's artificers fetched by HTTP POST. Once the view
 * exists and the fragment is visible, lazyLoad calls initIndicator, which starts a first load.
 * Pull-down and pull-up go through initView, then requestData, then ProjectHandler. The handler
 * posts messages to mHandler: PREPARE_DATA merges the response into projectList, NEW_DATA or
 * OLD_DATA settles the paging counters and ends the refresh animation, and DISMISS_DIALOG closes
 * the progress dialog. page, currPage, loadMore, refresh and resultObj are state shared by these
 * steps.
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
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class UserArtificerListFragment extends OSGiFragment implements android.widget.AdapterView.OnItemClickListener{
    private ChooseArtificerAdapter adapter;
    private PullToRefreshListView lv_project;

    private Context mContext;
    private JitsiApplication app;

    private View view;

    private boolean isPrepared;

    private List<JSONObject> projectList;
    private JSONObject resultObj;

    /**
     * page is the page being requested and total is the page size sent to the server. currPage is
     * the last page confirmed by a successful response, and is used to roll page back after a
     * failure.
     */
    private int page=0,total=20;
    private int currPage=page;
    /**
     * loadMore marks a pull-up in progress, and refresh marks a reload from page 0; both are
     * cleared when a request ends.
     */
    private boolean loadMore=false;
    private boolean refresh=false;

    private static final int PREPARE_DATA=16,NEW_DATA=17,OLD_DATA=18,DISMISS_DIALOG=19;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * Response callbacks post here instead of touching the list and views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app=(JitsiApplication) getActivity().getApplication();
        mContext=getActivity();
    }

    @Override
    protected void lazyLoad() {
        // isVisible comes from OSGiFragment. Both conditions must hold, so loading waits until
        // onCreateView has found the list view.
        if(isPrepared && isVisible) {
            initIndicator();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.f_user_artificer_list, null);

        findView();

        isPrepared=true;
        lazyLoad();
        return view;
    }



    private void findView(){
        lv_project=(PullToRefreshListView) view.findViewById(R.id.lv_project);
        // BOTH enables pull-down to reload and pull-up to fetch the next page.
        lv_project.setMode(PullToRefreshBase.Mode.BOTH);

        lv_project.setOnItemClickListener(this);
    }

    private void initView(){
        if(HttpUtils.hasNetWork(mContext)) {
            requestData();
        }else {
            org.jitsi.android.gui.util.T.showShort(mContext, R.string.msg_no_connect);
            // Without a network, OLD_DATA still ends the refresh animation and rolls back a
            // pull-up's page increment.
            mHandler.sendEmptyMessage(OLD_DATA);
        }
    }

    private void initData(){
        // The first response creates the list. A reload clears it so page 0 replaces the old rows,
        // while a pull-up appends.
        if(projectList==null){
            projectList=new ArrayList<>();
        }else if(refresh){
            projectList.clear();
        }
        // resultObj is written by ProjectHandler before PREPARE_DATA is sent, so this reads the
        // latest response.
        if(resultObj.has("data")){
            try {
                JSONArray jsonArray=resultObj.getJSONArray("data");
                for(int i=0;i<jsonArray.length();i++){
                    projectList.add(jsonArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        initListView();
    }

    private void requestData(){
        showDialog(mContext);

        // Sends the stored phone and password with the page number and page size; the response is
        // handled by ProjectHandler.
        Map<String,Object> map = new HashMap<>();
        map.put("phone", getUserSp().getString("user_phone", ""));
        map.put("password", getUserSp().getString("user_pass", ""));
        map.put("page",page);
        map.put("total",total);
        HttpUtils.post(mContext, "http://203.0.113.10:5050/beauty/userArtificerList.html", map, new ProjectHandler());

    }

    private void initIndicator(){
        // The arguments select only the pull-up (end) loading layout, so these labels apply to
        // loading more.
        ILoadingLayout loadMoreil = lv_project.getLoadingLayoutProxy(false, true);
        loadMoreil.setPullLabel("\u4e0a\u62c9\u52a0\u8f7d\u66f4\u591a");
        loadMoreil.setRefreshingLabel("\u6b63\u5728\u52a0\u8f7d");
        loadMoreil.setReleaseLabel("\u653e\u5f00\u4ee5\u52a0\u8f7d");

        lv_project.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                L.i("\u4e0b\u62c9\u5237\u65b0");
                page=0;
                currPage=0;
                refresh=true;
                initView();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                L.i("\u52a0\u8f7d\u66f4\u591a");
                loadMore=true;
                // page is advanced before the request. Example: with currPage 2, a pull-up
                // requests page 3; success sets currPage to 3, while failure puts page back to 2.
                page++;
                initView();
            }
        });
        // The first load behaves like a pull-down and shows the refresh indicator while the
        // request runs.
        lv_project.setRefreshing(true);
        page=0;
        currPage=0;
        refresh=true;
        initView();
    }

    private void initListView(){
        // Cleared here so that a later append does not clear the list again.
        refresh=false;
        if(adapter==null){
            adapter=new ChooseArtificerAdapter(app,projectList,mContext);
            lv_project.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
    }

    private void completedSuccess(){
        // Only a pull-up advances currPage, bringing it level with the page just fetched.
        if(loadMore){
            currPage++;
        }
        loadMore=false;
        refresh=false;
        lv_project.onRefreshComplete();
        lv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
    }

    private void completedFailed(){
        if(loadMore){
            page=currPage;
        }
        loadMore=false;
        refresh=false;
        lv_project.onRefreshComplete();
        lv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
    }

    private class ProjectHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            mHandler.sendEmptyMessage(DISMISS_DIALOG);
            if (response == null) {
                mHandler.sendEmptyMessage(OLD_DATA);
                T.showShort(mContext,R.string.msg_conn_timeout);
            }else {
                Log.i("Request Success Date : ",new String(response));
                try {
                    resultObj=new JSONObject(new String(response));
                    // Status "0" ends the request as a failure and shows the server's reason. Any
                    // status other than "0" or "1" sends neither OLD_DATA nor NEW_DATA, so the
                    // refresh indicator is not completed.
                    if("0".equals(resultObj.getString("status"))){
                        mHandler.sendEmptyMessage(OLD_DATA);
                        T.showShort(mContext,resultObj.getString("reason"));
                    }else if("1".equals(resultObj.getString("status"))){
                        // An empty page on pull-up skips PREPARE_DATA, leaving the list unchanged,
                        // but NEW_DATA still advances currPage. PREPARE_DATA is queued first, so
                        // initData reads refresh before completedSuccess clears it.
                        if(!loadMore||resultObj.getJSONArray("data").length()>0){
                            mHandler.sendEmptyMessage(PREPARE_DATA);
                        }
                        mHandler.sendEmptyMessage(NEW_DATA);
                        if(loadMore&&resultObj.getJSONArray("data").length()<=0){
                            T.showShort(mContext, "\u6ca1\u6709\u66f4\u591a\u6570\u636e\u4e86");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(OLD_DATA);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] response,	Throwable throwable) {
            // Both messages are queued, so the dialog closes and a pull-up's page rolls back
            // whatever the body held.
            mHandler.sendEmptyMessage(DISMISS_DIALOG);
            mHandler.sendEmptyMessage(OLD_DATA);
            if (response == null) {
                T.showShort(mContext,R.string.msg_conn_timeout);
            }else {
                Log.i("Request Failure Date : ",new String(response));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // Reads the JSON row stored on the clicked view under R.id.tag_content and passes its
        // string form as the "content" extra.
        startActivity(new Intent(mContext,ArtificerProjectListActivity.class).putExtra("content", view.getTag(R.id.tag_content).toString()));
    }

}
