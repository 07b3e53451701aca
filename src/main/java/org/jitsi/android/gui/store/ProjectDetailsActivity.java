/*
 * Shows one service project fetched by its project id and lets the user favorite it, pick an
 * appointment slot and a service address, chat with the artisan, or go on to order confirmation.
 * onCreate binds the views and the slot popup, then posts to a shop or artisan detail endpoint
 * chosen by the "type" extra. ProjectHandler stores the reply and posts PREPARE_DATA to mHandler,
 * whose initView fills the screen and starts the favorite-state and schedule steps. Slot
 * availability lives in timeObj and is split into three per-day arrays that the popup grid reads
 * through the shared field current. A chosen slot reaches the order-time label only when the popup
 * is dismissed.
 */
package org.jitsi.android.gui.store;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.java.sip.communicator.service.contactlist.MetaContact;
import net.java.sip.communicator.service.contactlist.MetaContactGroup;
import net.java.sip.communicator.service.contactlist.MetaContactListException;
import net.java.sip.communicator.service.contactlist.MetaContactListService;
import net.java.sip.communicator.service.protocol.ProtocolProviderService;
import net.java.sip.communicator.util.account.AccountUtils;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.AndroidGUIActivator;
import org.jitsi.android.gui.chat.ChatSessionManager;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.util.DateUntil;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.util.TextUntils;
import org.jitsi.android.gui.widgets.CircularImage;
import org.jitsi.android.gui.widgets.MyListView;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectDetailsActivity extends OSGiActivity implements View.OnClickListener{

    private static final String TAG = "ProjectDetailsActivity";
	
    /**
     * What codes mHandler dispatches on; SERVICE_ADDRESS is not a message code but the request
     * code passed to the address picker and matched in onActivityResult.
     */
    private static final int PREPARE_DATA = 16;
    private static final int SET_LEVEL = 17;
    private static final int SET_IMAGE_TEXT = 18;
    private static final int DISMISS_DIALOG = 19;
    private static final int ORDER_TIME = 20;
    private static final int SERVICE_ADDRESS = 30;
	
    private TextView tv_webview;//优惠信息
    private ScrollView scroll;
    private RelativeLayout rl;
    private ImageView iv_cover;
    private MyTextView tv_name;
    private MyTextView tv_saled_num;//已售
    private MyTextView tv_present_price;//现价
    private TextView tv_original_price;//原价
    private MyTextView tv_description;//描述
    private MyTextView tv_service_info;//服务内容
    private MyTextView tv_service_area;//服务区域
    private ImageButton rb_collect;//是否被收藏
    private MyListView lv_text_iamge;
    private ImageButton ib_arrow;
    private MyTextView tv_more;
    private RelativeLayout rl_more;//更多图文详情
    private LinearLayout ll_artificer;
    private RelativeLayout rl_service_area;
    
    private CircularImage iv_photo;
    private MyTextView tv_user_name;
    private LinearLayout ll_level;
    private MyTextView tv_profession;
    private MyTextView tv_skill;
    private MyTextView tv_punctuality;
    private MyTextView tv_comment_num;
    private MyTextView tv_order_itme;//预约时间
    private MyTextView tv_address;//服务地址
    private Button btn_choose;//选中这个
    private RelativeLayout rl_order_time;
    private RelativeLayout rl_service_address;
    private RelativeLayout rl_comment;
    private RelativeLayout rl_chat_area;
    private GridView gv_order;
    
    
    /**
     * Values from the launching intent; user_id and name are overwritten in initView when the
     * project data carries an artificer object.
     */
    private String project_id;
    private String cover;
    private String type;
    private String address;
    private String user_id;//聊天要用
    private String name;//聊天要用
    
    /**
     * Per-day slot flags, one string per slot in the order 10:00, 12:00 … 20:00, where "1" means
     * bookable; current is a reference to one of the three arrays, not a copy, and is what both
     * adapter and click listener index.
     */
    private String[] today;
    private String[] tomorrow;
    private String[] dayAfterTomorrow;
    private String[] current;
    /**
     * currentDay holds the date string of the checked day tab; selectedTime is "date time" from
     * the last bookable grid click and is only pushed to the label in the popup's dismiss
     * listener.
     */
    private String currentDay;
    private String selectedTime;
	/* 数据 */
    private JSONObject resultObj;
    /**
     * dataObj is the "data" object of the detail reply, artificerObj its "artificer" child, and
     * timeObj the schedule with keys data1 to data3, from the server or from getTimeObj.
     */
    private JSONObject dataObj;
    private JSONObject artificerObj;
    private JSONObject timeObj;
    private ImageTextAdapter adapter;
    private OrderTimeAdapter timeAdapter;
    /**
     * contentList is filled by initView; currContentList is pointed at that same list when the
     * adapter is first created, so later clear/add on contentList shows up after
     * notifyDataSetChanged.
     */
    private List<JSONObject> contentList;
    private List<JSONObject> navContentList;
    private List<JSONObject> currContentList;
    
    
    /**
     * A new PopupWindow is built on every showPop; this field keeps the latest so onClick can tell
     * whether it is open.
     */
    private PopupWindow pop;
    private View popView;
    private JitsiApplication app;
    
    /**
     * Created in a field initializer, so it binds to the looper of the thread building the
     * activity; every message case touches views and therefore runs there.
     */
    private Handler mHandler=new Handler()
    {
    	public void handleMessage(Message msg) {
    		
    	switch (msg.what) {
		case PREPARE_DATA:
			initView();
			break;
		case SET_LEVEL:
			setLevel();
			break;
		case SET_IMAGE_TEXT:
			setImageText();
			break;
		case DISMISS_DIALOG:
			dismiss();
			break;
		case ORDER_TIME:
			intOrderTimeData();
			break;
		default:
			break;
		}
    	}
    	
    };
	
	/**
	 * Splits each day's comma list, so "1,1,0,1,1,1" becomes six strings; a missing key leaves
	 * that day's previous array in place. current is then reset to today whichever tab is checked,
	 * and a JSONException stops the remaining days.
	 */
	private void intOrderTimeData() {
		try {
			if(timeObj.has("data1")){
				JSONObject o=timeObj.getJSONObject("data1");
				today=o.getString("time").split(",");
			}
			if(timeObj.has("data2")){
				JSONObject o2=timeObj.getJSONObject("data2");
				tomorrow=o2.getString("time").split(",");
			}
			if(timeObj.has("data3")){
				JSONObject o3=timeObj.getJSONObject("data3");
				dayAfterTomorrow=o3.getString("time").split(",");
			}
			current=today;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_details);
		
		app=(JitsiApplication) getApplication();
		project_id=getIntent().getStringExtra("project_id");
		cover=getIntent().getStringExtra("cover");
		type=getIntent().getStringExtra("type");
		address=getIntent().getStringExtra("address");
		user_id=getIntent().getStringExtra("user_id");
		name=getIntent().getStringExtra("name");
		
		findView();
		findPopView();
		
		initNet();//请求网络
        
	}

	/**
	 * Without a network the empty content area is shown with a toast and no request is made;
	 * nothing retries later.
	 */
	private void initNet() {
		if(HttpUtils.hasNetWork(this)){
			showLoading();
			requestData();
		}else {
			showOther();
			T.showShort(this, R.string.msg_no_connect);
		}
	}

	/**
	 * Needs dataObj, so it runs only from initView; credentials come from stored user_phone and
	 * user_pass, defaulting to empty strings, and a missing id leaves project_id out of the map.
	 */
	private void requestCollectState() {
		Map<String,Object> map=new HashMap<String, Object>();
		try {
			map.put("project_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/userFromProject.html", map, new CollectHandler());
	}
	
	/**
	 * The reply lands in TimeHandler, which replaces timeObj wholesale.
	 */
	private void requestPopData(String id) {
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("artificer_id", id);
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/artificerTime.html", map, new TimeHandler());
		
	}

	/**
	 * Only the exact value "shop" picks the shop endpoint; null, empty or any other type uses the
	 * artisan endpoint.
	 */
	private void requestData() {
		String url;
		if(!TextUtils.isEmpty(type)&&type.equals("shop"))
			url="http://203.0.113.10:5050/beauty/shopProjectInfo.html";
		else url="http://203.0.113.10:5050/beauty/artificerProjectInfo.html";
		Map<String,Object> map=new HashMap<String, Object>();
		map.put("project_id", project_id);
		HttpUtils.post(this, url , map, new ProjectHandler());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		// The request chosen depends on the button's current selected state; the state itself is
		// flipped only in the response handlers, not here.
		case R.id.tv_collect://滚去服务器
			if(!app.isLogin()){
				T.showShort(this, R.string.msg_login_first);
				startActivity(new Intent(this, LoginActivity.class));
			}else {
				if(rb_collect.isSelected()){
					requestCancleCollect();
				}else {
					requestCollect();
				}
			}
			break;
		case R.id.rl_comment:
			try {
				startActivity(new Intent(this,ArtificerCommentActivity.class)
				.putExtra("id", artificerObj.getString("id")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
		// Tapping again closes an open popup; it only opens once current holds at least one slot,
		// i.e. after intOrderTimeData has run.
		case R.id.rl_order_time:
			if(pop!=null&&pop.isShowing()){
				pop.dismiss();
			}else {
				if(current!=null&&current.length>0)
				showPop();
			}
			break;
		case R.id.rl_service_address:
			startActivityForResult(new Intent(this,ServiceAddressActivity.class), SERVICE_ADDRESS);
			break;
		// A time is always required; the address check applies only when type is null or empty,
		// and for "shop" the launching intent's address is sent instead of the label text, with
		// service_type "2" versus "1".
		case R.id.btn_choose:
			if(!app.isLogin()){
				startActivity(new Intent(this,LoginActivity.class));
				return;
			}
			if(TextUtils.isEmpty(tv_order_itme.getText().toString().trim())){
				T.showShort(this, "预约时间不能为空");
				return;
			}
			if(TextUtils.isEmpty(type)&&TextUtils.isEmpty(tv_address.getText().toString().trim())){
				T.showShort(this, "服务地址不能为空");
				return;
			}
			Intent intent=new Intent(this,EnsureOrderActivity.class);
			intent.putExtra("time", tv_order_itme.getText().toString().trim());
			intent.putExtra("data", dataObj.toString());
			if(!TextUtils.isEmpty(type)&&type.equals("shop")){
				intent.putExtra("address", address);
				intent.putExtra("service_type", "2");
			}else {
				intent.putExtra("address", tv_address.getText().toString().trim());
				intent.putExtra("service_type", "1");
			}
			
			intent.putExtra("cover", cover);
			startActivity(intent);
			break;
		// Views such as rb_collect, rl_more and ib_arrow also register this listener but have no
		// case here and fall to default.
		case R.id.rl_to_chat_area:
			if(!app.isLogin()){
				startActivity(new Intent(this,LoginActivity.class));
				return;
			}
			startChatActivity();
			break;
		default:
			break;
		}
		
	}

	/**
	 * 开启聊天页面的Activity
	 */
	public void startChatActivity()
	{
	     // Currently we implement using intent
	     String barejid = user_id + "@" + "203.0.113.10";
		 
	     MetaContact metaContact = null;

	     // Every meta contact for the bare jid is walked and the last one returned is kept.
	     Iterator<MetaContact> contacts = AndroidGUIActivator
	                     .getContactListService()
	                     .findAllMetaContactsForAddress(barejid);

	     while (contacts.hasNext())
	     {
	             metaContact = contacts.next();
	     }

	     // With no existing contact, one is created in the root group on the first registered
	     // provider and renamed to the artisan name taken in initView.
	     if (metaContact == null)
	     {
	             Iterator<ProtocolProviderService> i = AccountUtils.getRegisteredProviders().iterator();
	             // No registered provider means no contact can be created, so the method stops
	             // after a toast.
	             if (!i.hasNext())
	             {
	                     T.showShort(this, R.string.service_gui_ACCOUNT_CREATION_FAILED);
	                     return;
	             }
	             MetaContactListService clsrv = AndroidGUIActivator.getContactListService();
	             MetaContactGroup group = clsrv.getRoot();
	             ProtocolProviderService pps = i.next();
	             try {
	                     metaContact = AndroidGUIActivator.getContactListService()
	                                     .createMetaContact(pps, group, barejid);
	                     AndroidGUIActivator.getContactListService()
                         .renameMetaContact(metaContact, name);
	             } catch (MetaContactListException ex) {
	                     T.showShort(this, "聊天联系人创建失败");
	             }
	     }

	     // This screen finishes only when a chat intent is obtained, so back from the chat does
	     // not return here.
	     Intent chat = ChatSessionManager.getChatIntent(metaContact);

	     if (chat != null)
	     {
	             startActivity(chat);
	             finish();
	     }
	}
	
	/**
	 * Same parameters as requestCollect and requestCollectState; only the endpoint and handler
	 * differ.
	 */
	private void requestCancleCollect() {
		Map<String,Object> map=new HashMap<String, Object>();
		try {
			map.put("project_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/userCancleProject.html", map, new CancleCollectHandler());
	}
	
	private void requestCollect() {
		Map<String,Object> map=new HashMap<String, Object>();
		try {
			map.put("project_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/userToProject.html", map, new ToCollectHandler());
	}

	/**
	 * The grid adapter is created on first show and only refreshed afterwards, so it always reads
	 * whatever array current points to at that moment.
	 */
	private void showPop() {
		
		if (timeAdapter == null) {
			timeAdapter = new OrderTimeAdapter();
			gv_order.setAdapter(timeAdapter);
		} else {
			timeAdapter.notifyDataSetChanged();
		}
		pop = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// Fully transparent background so only the inflated popup layout is visible.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		pop.setBackgroundDrawable(dw);
		pop.setAnimationStyle(R.style.popupAnimation);
		pop.showAtLocation((View) findViewById(R.id.project_details),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL ,0, 0);
		// These flags change after showAtLocation, so pop.update() below is needed for them to
		// apply to the window already shown.
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setTouchable(true);
		// Any dismissal copies selectedTime to the label, so closing without a pick keeps the last
		// choice, or empty text before any choice.
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (tv_order_itme != null) {
					tv_order_itme.setText(selectedTime);
				}
			}
		});
		pop.setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		pop.update();
	}

    /**
     * Runs on the looper of mHandler via PREPARE_DATA. Artisan data triggers a server schedule
     * request, shop data a locally built schedule, and content a list rebind; initData then fills
     * the fields, and favorite state is asked only for a logged-in user. A JSONException at any
     * step skips everything after it.
     */
    private void initView() {
    	if (contentList == null) {
			contentList = new ArrayList<JSONObject>();
		}else {
			contentList.clear();
		}
		
    	try {
			if(resultObj.has("data")){
				dataObj=resultObj.getJSONObject("data");
				if(dataObj.has("artificer")){
					artificerObj=dataObj.getJSONObject("artificer");
					user_id=artificerObj.getString("user_id");
					name=artificerObj.getString("name");
					requestPopData(artificerObj.getString("id"));
				}
				if(dataObj.has("shop")){
					timeObj=new JSONObject(getTimeObj());
					mHandler.sendEmptyMessage(ORDER_TIME);
				}
				if(dataObj.has("content")){
					JSONArray array=dataObj.getJSONArray("content");
					for (int i = 0; i < array.length(); i++) {
						contentList.add(array.getJSONObject(i));
					}
					mHandler.sendEmptyMessage(SET_IMAGE_TEXT);
				}
				initData();
				if (app.isLogin()) {
					requestCollectState();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * discount_type "1" appends a cash suffix, "2" a coupon suffix and "3" shows the content as
	 * is, so type 1 with content "20" reads "20元现金优惠"; empty content hides the view, and other
	 * types leave its text unchanged.
	 */
	private void initData() throws JSONException {
		if(dataObj.has("discount_type")){
			String discount_type=dataObj.getString("discount_type");
			if(TextUtils.isEmpty(dataObj.getString("discount_content"))){
				tv_webview.setVisibility(View.GONE);
			}else {
				tv_webview.setVisibility(View.VISIBLE);
				if("1".equals(discount_type))
					tv_webview.setText(dataObj.getString("discount_content")+"元现金优惠");
				else if("2".equals(discount_type))
					tv_webview.setText(dataObj.getString("discount_content")+"元优惠卷");
				else if("3".equals(discount_type))
					tv_webview.setText(dataObj.getString("discount_content"));
			}
		}
		
		// show_image and the name and price keys are read with getString/getJSONObject, so a
		// missing key throws and aborts the rest of initView.
		AppUtils.displayImage(iv_cover, 
				dataObj.getJSONObject("show_image").getString("imageUrl"));
		
		tv_name.setText(dataObj.getString("name")+"");
		tv_saled_num.setText(dataObj.getString("order_num")+"");
		tv_present_price.setText("￥"+dataObj.getString("present_price"));
		tv_original_price.setText(dataObj.getString("original_price")+"");
		tv_description.setText(dataObj.getString("description")+"");
		tv_service_info.setText(dataObj.getString("service_info")+"");
		// The artisan block assumes artificerObj was set in initView; the address label is
		// prefilled with the saved default that onActivityResult writes.
		if(TextUtils.isEmpty(type)||!type.equals("shop")){
			tv_user_name.setText(artificerObj.getString("name")+"");
			AppUtils.displayImage(iv_photo, artificerObj.getString("icon"));
			tv_profession.setText(artificerObj.getString("profession_level"));
			tv_skill.setText(artificerObj.getString("communication_level"));
			tv_punctuality.setText(artificerObj.getString("punctuality_level"));
			tv_comment_num.setText(artificerObj.getString("comment_num")+"条");
			tv_service_area.setText(artificerObj.getString("service_area")+"");
			tv_address.setText(getUserSp().getString("address_default", ""));
			mHandler.sendEmptyMessage(SET_LEVEL);
		}
	}

	/**
	 * Adds an icon at each multiple of five above zero; for credit_level 12 the loop runs i =
	 * 0..11 and adds icons at i = 5 and 10, so two, while 5 or less adds none. Sizes and margin
	 * are raw pixels.
	 */
	private void setLevel() {
		try {
			int baseNum=5;
			for (int i = 0; i < Integer.valueOf(artificerObj.getString("credit_level")); i++) {
				if(i!=0&&i%baseNum==0){
					ImageView iv=new ImageView(this);
					iv.setBackgroundResource(R.drawable.grade);
					LinearLayout.LayoutParams ll=new LinearLayout.LayoutParams(32, 29);
					ll.setMargins(5, 0, 0, 0);
					iv.setLayoutParams(ll);
					ll_level.addView(iv);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Status "1" with is_store "1" marks the button selected; any other reply leaves its state
	 * untouched.
	 */
	private class CollectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			if (bytes != null) {
				JSONObject jb;
				Log.i("Request Success Date : ", new String(bytes));
				try {
					jb = new JSONObject(new String(bytes));
					if ("0".equals(jb.getString("status"))) {
						T.showShort(ProjectDetailsActivity.this, jb.getString("reason"));
					} else if ("1".equals(jb.getString("status"))) {
						if(jb.getString("is_store").equals("1")){
							rb_collect.setSelected(true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes,
				Throwable throwable) {
			if (bytes != null) {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}

	}
	
	/**
	 * A "0" reply reverts the button to unselected, undoing nothing else; "1" confirms it
	 * selected.
	 */
	private class ToCollectHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			if (bytes != null) {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					JSONObject jb = new JSONObject(new String(bytes));
					if ("0".equals(jb.getString("status"))) {
						L.i(TAG, jb.getString("reason"));
						rb_collect.setSelected(false);
					} else if ("1".equals(jb.getString("status"))) {
						rb_collect.setSelected(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes,
				Throwable throwable) {
			if (bytes != null) {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}
	
	
	/**
	 * Mirror of ToCollectHandler: "0" keeps the item selected, "1" clears it.
	 */
	private class CancleCollectHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			if (bytes != null) {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					JSONObject jb = new JSONObject(new String(bytes));
					if ("0".equals(jb.getString("status"))) {
						L.i(TAG, jb.getString("reason"));
						rb_collect.setSelected(true);
					} else if ("1".equals(jb.getString("status"))) {
						rb_collect.setSelected(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes,
				Throwable throwable) {
			if (bytes != null) {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}

    /**
     * First call binds the adapter to contentList; later calls only refresh, since currContentList
     * already points at the same list.
     */
    private void setImageText() {
    	if(adapter==null){
    		currContentList=contentList;
    		adapter=new ImageTextAdapter();
    		lv_text_iamge.setAdapter(adapter);
    	}else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each row is "text" or "image" by its style key; a row with any other style keeps the
	 * layout's default visibility for both views.
	 */
	public class ImageTextAdapter extends BaseAdapter{

		private static final String TAG="ImageTextAdapter";
		@Override
		public int getCount() {
			return currContentList.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return currContentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused; Holder only
			// groups the two views locally.
			Holder holder = new Holder();
			View view = LayoutInflater.from(ProjectDetailsActivity.this).inflate(
					R.layout.item_image_text, null);
			holder.tv_content=(MyTextView) view.findViewById(R.id.tv_content);
			holder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
			try {
				if(getItem(position).getString("style").equals("text")){
					holder.tv_content.setVisibility(View.VISIBLE);
					holder.iv_image.setVisibility(View.GONE);
					holder.tv_content.setText(getItem(position).getString("textContent"));
				}else if(getItem(position).getString("style").equals("image")){
					holder.iv_image.setVisibility(View.VISIBLE);
					holder.tv_content.setVisibility(View.GONE);
					AppUtils.displayImage(holder.iv_image, 
							getItem(position).getString("imageUrl"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
		
		class Holder{
			MyTextView tv_content;
			ImageView iv_image;
		}
		
	}
	
	/**
	 * Grid of one day's slots; the count follows current, so switching days re-reads a possibly
	 * different array.
	 */
	private class OrderTimeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return current.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}
 
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(ProjectDetailsActivity.this).inflate(
						R.layout.item_order_gv, null);

				holder.tv_time = (MyTextView) convertView.findViewById(R.id.tv_time);
				holder.rb_order = (RadioButton) convertView.findViewById(R.id.rb_order);
				convertView.setTag(R.id.tag_holder, holder);
			} else {
				holder = (Holder) convertView.getTag(R.id.tag_holder);
			}
			holder.rb_order.setTextSize(TypedValue.COMPLEX_UNIT_PX,TextUntils.getFontSize(ProjectDetailsActivity.this, 25));
			// Labels exist for positions 0 to 5 only, matching the six slots built in getTimeObj;
			// a later position keeps whatever text the row had.
			switch (position) {
			case 0:
				holder.tv_time.setText("10点");
				break;
			case 1:
				holder.tv_time.setText("12点");
				break;
			case 2:
				holder.tv_time.setText("14点");
				break;
			case 3:
				holder.tv_time.setText("16点");
				break;
			case 4:
				holder.tv_time.setText("18点");
				break;
			case 5:
				holder.tv_time.setText("20点");
				break;
			default:
				break;
			}
			// A checked radio button marks a bookable slot; "0" is shown unchecked, labelled "预约"
			// for shops and "被预约" otherwise.
			if(!TextUtils.isEmpty(type)&&type.equals("shop")){
				if(current[position].equals("0")){ 
					holder.rb_order.setText("预约");
					holder.rb_order.setChecked(false);
				}else{
					holder.rb_order.setText("可预约");
					holder.rb_order.setChecked(true);
				}
			}else {
				if(current[position].equals("0")){ 
					holder.rb_order.setText("被预约");
					holder.rb_order.setChecked(false);
				}else{
					holder.rb_order.setText("可预约");
					holder.rb_order.setChecked(true);
				}
			}
			return convertView;
		}

		
		class Holder {

			MyTextView tv_time;
			RadioButton rb_order;

		}
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        if(requestCode==SERVICE_ADDRESS&&resultCode==ServiceAddressActivity.ADDRESS_CODE){
        	tv_address.setText(data.getStringExtra("address"));
        	SPUtils.saveString(this, "address_default", data.getStringExtra("address"));
        }
    }
	
	/**
	 * Must run after app is set; each radio child's id is its child index, and the day listener
	 * and slot click both rely on ids 0, 2 and 4.
	 */
	private void findPopView() {
		popView = LayoutInflater.from(this).inflate(R.layout.pop_order_time,
				null);
		gv_order = (GridView) popView.findViewById(R.id.gv_order);
		final RadioGroup rg_order_time=(RadioGroup) popView.findViewById(R.id.rg_order_time);
		// every second child is a radio button; the ids 0, 2, 4 select the day
		for (int i = 0; i < rg_order_time.getChildCount(); i++) {
			RadioButton rb=(RadioButton) rg_order_time.getChildAt(i);
			rb.setId(i);
			rb.setTextSize(TypedValue.COMPLEX_UNIT_PX,TextUntils.getFontSize(this, 20));
			rb.setMaxWidth(app.getWidth()/3);
			i++;
		}
		((RadioButton) rg_order_time.getChildAt(0)).setChecked(true);
		
		rg_order_time.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching tabs repoints current and refreshes the grid; ids other than 0, 2, 4
				// change nothing.
				switch (checkedId) {
				case 0:
					current=today;
					break;
				case 2:
					current=tomorrow;
					break;
				case 4:
					current=dayAfterTomorrow;
					break;
				default:
					break;
				}
				if(timeAdapter!=null)
				timeAdapter.notifyDataSetChanged();
			}
		});
		
		
		gv_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Kept on the listener, so a position beyond 5 reuses the previous click's time.
			String time;
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
				case 0:
					time="10:00";
					break;
				case 1:
					time="12:00";
					break;
				case 2:
					time="14:00";
					break;
				case 3:
					time="16:00";
					break;
				case 4:
					time="18:00";
					break;
				case 5:
					time="20:00";
					break;
				default:
					break;
				}
				// The date is taken from timeObj for the checked tab; a missing day object keeps
				// the previous currentDay.
				try {
					switch (rg_order_time.getCheckedRadioButtonId()) {
					case 0:
						currentDay=timeObj.getJSONObject("data1").getString("date");
						break;
					case 2:
						currentDay=timeObj.getJSONObject("data2").getString("date");
						break;
					case 4:
						currentDay=timeObj.getJSONObject("data3").getString("date");
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only "1" slots are accepted; with tab id 2 checked and position 3 on date D,
				// selectedTime becomes "D 16:00" and the dismiss listener writes it to the label.
				if(current[position].equals("1")){
					selectedTime=currentDay+" "+time;
					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}
				}
				
			}
		});
	}

	/**
	 * rl is the loading area and scroll the content; exactly one is visible at a time.
	 */
	@Override
	protected void showLoading() {
		rl.setVisibility(View.VISIBLE);
		scroll.setVisibility(View.GONE);
	}
	@Override
	protected void showOther() {
		rl.setVisibility(View.GONE);
		scroll.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Either callback hides the loading area first; status "1" defers screen building to the
	 * looper via PREPARE_DATA, status "0" shows the server's reason, and an empty body shows the
	 * timeout message.
	 */
	private class ProjectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			showOther();
			if (bytes != null) {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					resultObj = new JSONObject(new String(bytes));
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(ProjectDetailsActivity.this, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(PREPARE_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				T.showShort(ProjectDetailsActivity.this, R.string.msg_conn_timeout);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes,
				Throwable throwable) {
			showOther();
			if (bytes != null) {
				Log.i("Request Failure Date : ", new String(bytes));
			}else {
				T.showShort(ProjectDetailsActivity.this, R.string.msg_conn_timeout);
			}
		}

	}
	
	/**
	 * Expects the same data1 to data3 layout that getTimeObj builds; a "1" status posts ORDER_TIME
	 * to reparse it.
	 */
	private class TimeHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			if (bytes != null) {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					timeObj = new JSONObject(new String(bytes));
					if ("0".equals(timeObj.getString("status"))) {
						T.showShort(ProjectDetailsActivity.this, timeObj.getString("reason"));
					} else if ("1".equals(timeObj.getString("status"))) {
						mHandler.sendEmptyMessage(ORDER_TIME);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes,
				Throwable throwable) {
			if (bytes != null) {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}

	private void findView() {
		tv_webview=(TextView) findViewById(R.id.tv_webview);
		tv_service_area=(MyTextView) findViewById(R.id.tv_service_area);
		tv_description=(MyTextView) findViewById(R.id.tv_description);
		tv_service_info=(MyTextView) findViewById(R.id.tv_service_info);
		ll_artificer=(LinearLayout) findViewById(R.id.ll_artificer);
		rl_service_area=(RelativeLayout) findViewById(R.id.rl_service_area);
		
		
		scroll=(ScrollView) findViewById(R.id.scroll);
		rl=(RelativeLayout) findViewById(R.id.rl);
		
		iv_cover=(ImageView) findViewById(R.id.iv_cover);
		LinearLayout.LayoutParams ll=(LinearLayout.LayoutParams) iv_cover.getLayoutParams();
		// The cover's height is set to app.getWidth(), so the image area is as tall as that width.
		ll.height=app.getWidth();
		iv_cover.setLayoutParams(ll);
		
		tv_name=(MyTextView) findViewById(R.id.tv_name);
		tv_saled_num=(MyTextView) findViewById(R.id.tv_saled_num);
		tv_present_price=(MyTextView) findViewById(R.id.tv_present_price);
		tv_original_price=(TextView) findViewById(R.id.tv_original_price);
		// Strikes through the original price, shown beside the present price.
		tv_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		rb_collect=(ImageButton) findViewById(R.id.rb_collect);
		
		lv_text_iamge=(MyListView) findViewById(R.id.lv_text_iamge);
		
		rl_more=(RelativeLayout) findViewById(R.id.rl_more);
		tv_more=(MyTextView) findViewById(R.id.tv_more);
		ib_arrow=(ImageButton) findViewById(R.id.ib_arrow);
		
		
		iv_photo=(CircularImage) findViewById(R.id.iv_photo);
		tv_user_name=(MyTextView) findViewById(R.id.tv_user_name);
		ll_level=(LinearLayout) findViewById(R.id.ll_level);
		tv_profession=(MyTextView) findViewById(R.id.tv_profession);
		tv_skill=(MyTextView) findViewById(R.id.tv_skill);
		tv_punctuality=(MyTextView) findViewById(R.id.tv_punctuality);
		tv_comment_num=(MyTextView) findViewById(R.id.tv_comment_num);
		tv_order_itme=(MyTextView) findViewById(R.id.tv_order_itme);
		tv_address=(MyTextView) findViewById(R.id.tv_address);
		btn_choose=(Button) findViewById(R.id.btn_choose);
		rl_order_time=(RelativeLayout) findViewById(R.id.rl_order_time);
		rl_service_address=(RelativeLayout) findViewById(R.id.rl_service_address);
		rl_comment=(RelativeLayout) findViewById(R.id.rl_comment);
		rl_chat_area=(RelativeLayout) findViewById(R.id.rl_to_chat_area);
		
		findViewById(R.id.rl_back).setOnClickListener(this);
		rb_collect.setOnClickListener(this);
		rl_more.setOnClickListener(this);
		ib_arrow.setOnClickListener(this);
		findViewById(R.id.tv_collect).setOnClickListener(this);
		rl_comment.setOnClickListener(this);
		rl_order_time.setOnClickListener(this);
		rl_service_address.setOnClickListener(this);
		rl_chat_area.setOnClickListener(this);
		btn_choose.setOnClickListener(this);
		// Shop projects hide the address, artisan and service-area sections, matching onClick's
		// use of the intent address instead of the label.
		if(!TextUtils.isEmpty(type)&&type.equals("shop")){
			rl_service_address.setVisibility(View.GONE);
			ll_artificer.setVisibility(View.GONE);
			rl_service_area.setVisibility(View.GONE);
			btn_choose.setText("预约该项目");
		}else {
			rl_service_address.setVisibility(View.VISIBLE);
			ll_artificer.setVisibility(View.VISIBLE);
			rl_service_area.setVisibility(View.VISIBLE);
			btn_choose.setText("选中该项目");
		}
	}
	
	/**
	 * Builds a schedule in the same JSON shape as the server's, for the next three dates. A today
	 * slot is "0" once the current time is past its start, so at 13:30 today reads "0,0,1,1,1,1",
	 * while the two later days are all "1".
	 */
	private String getTimeObj(){
		String data1=DateUntil.getNowDate();
		String data2=DateUntil.getNextDate();
		String data3 = DateUntil.getNextNextDate();
		long nowTime=DateUntil.getSystemMillis();
		// t1 to t18 hold six flags per day; fromat is the pattern used to turn each today slot
		// into milliseconds.
		String t1,t2,t3,t4,t5,t6,t7,t8,t9,t10,t11,t12,t13,t14,t15,t16,t17,t18,fromat="yyyy-MM-dd HH:mm:ss";
		if(nowTime>DateUntil.getSystemMillis(data1+" 10:00:00", fromat))t1="0";
		else t1="1";
		if(nowTime>DateUntil.getSystemMillis(data1+" 12:00:00", fromat))t2="0";
		else t2="1";
		if(nowTime>DateUntil.getSystemMillis(data1+" 14:00:00", fromat))t3="0";
		else t3="1";
		if(nowTime>DateUntil.getSystemMillis(data1+" 16:00:00", fromat))t4="0";
		else t4="1";
		if(nowTime>DateUntil.getSystemMillis(data1+" 18:00:00", fromat))t5="0";
		else t5="1";
		if(nowTime>DateUntil.getSystemMillis(data1+" 20:00:00", fromat))t6="0";
		else t6="1";
		t7=t8=t9=t10=t11=t12="1";
		t13=t14=t15=t16=t17=t18="1";

		return "{" +
				"\"status\":\"1\"" +
				",\"data1\":{" +
				"\"date\":\""+data1+"\",\"time\":\""+t1+","+t2+","+t3+","+t4+","+t5+","+t6+"\"},"
				+"\"data2\":{\"date\":\""+data2+"\",\"time\":\""+t7+","+t8+","+t9+","+t10+","+t11+","+t12+"\"},"
				+"\"data3\":{\"date\":\""+data3+"\",\"time\":\""+t13+","+t14+","+t15+","+t16+","+t17+","+t18+"\"}}";
	}
	
}
