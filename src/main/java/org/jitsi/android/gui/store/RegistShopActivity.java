/*
 * Collects a shop-registration form and submits it as one POST. The form has text fields, a city
 * picked in CityListActivity, coordinates from the location client and one image each for the
 * business licence and the owner's ID. Picked or captured image paths pass through the shared
 * CheckImgBean list. uploadType (1 = licence, 2 = ID) decides which bitmap list and grid setData
 * fills from that list. uploadType must be set before a picker or camera result returns, and
 * setData empties the shared list after each use. The submit click validates everything, then
 * RegistRequst Base64-encodes the first bitmap of each list and posts the map.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.P;
import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.util.Utils;
import org.jitsi.android.gui.widgets.MyGridView;
import org.jitsi.android.util.GeneralTools;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册店铺
 * 
 */
public class RegistShopActivity extends OSGiActivity implements View.OnClickListener {

	/**
	 * Request code for CheckImgActivity; onActivityResult treats it the same as the preview
	 * result.
	 */
	private static final int RESPONSE_NUM = 1;

	// 预览图片
	private static final int PREVIEW_IMG_NUM = 2;
	/**
	 * Request code for CityListActivity; on RESULT_OK its "name" extra becomes the city label
	 * text.
	 */
	private static final int CITYCODE = 10000;

	/**
	 * Camera output target; onActivityResult adds its path to the shared list only if the camera
	 * actually wrote the file.
	 */
	private File file;

	private EditText edit_shop_fullname,edit_shop_name,edit_shop_regist_number,edit_shop_owner_name,edit_shop_owner_id_code,edit_shop_detail_address,
					 edit_shop_telephone, et_shop_description;
	private RelativeLayout rl_loc_city,shop_map_location;
	private TextView tv_loc_city,tv_shop_location,tv_regist,tv_image_cancle,tv_choice , tv_photo;


	private ImageButton ib_addImage;
	private ImageButton ib_owner_id_addImage;
	private MyGridView gv_image;
	private MyGridView gv_owner_id_image;
	private RegistShopImageGridViewAdapter imageAdapter;

	private RegistShopImageGridViewAdapter imageIDAdapter;

	private Context mContext;
	private LayoutInflater inflater;
	private JitsiApplication app;
	private View viewImage;
	private PopupWindow popImage;

	/**
	 * Snapshots of the trimmed form values, taken on each submit click and read afterwards by
	 * RegistRequst.
	 */
	private String fullname,name,regist_number,ownername,idcode;
	private String city,detailaddress,telephone,description;

	/**
	 * Absolute path of the file most recently made by createImageFile.
	 */
	private String iconPath;
	/**
	 * Request code for the system camera intent.
	 */
	private final int CAMERA_INTENT_REQUEST = 0x0000ff02;

	private Intent intent;

	private Intent mIntent;

	// 获取图片
	private List<Bitmap> bmpList = null;
	/**
	 * bmpList holds the licence bitmap and id_bmpList the ID bitmap; each stays null until setData
	 * first runs for its type. Submission needs both to be non-empty and sends only element 0.
	 */
	private List<Bitmap> id_bmpList = null;
	private List<String> list = null;

	/**
	 * Chooses the target section for the next image result; the add buttons and grid clicks set
	 * it, and setData reads it.
	 */
	private int uploadType = 1;

	/**
	 * Receives fixes once mLocationClient is started from the map-location row.
	 */
	public BDLocationListener myListener = new MyLocationListener();
	public LocationClient mLocationClient = null;
	/**
	 * Stay null until a fix arrives with a non-empty address, so submission is refused until the
	 * map location succeeds.
	 */
	private Double lat=null,lng=null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_shop);
		app = (JitsiApplication) this.getApplication();
		mContext = this;
		inflater = LayoutInflater.from(mContext);
		// findPopView must run before any showOption, because the popup reuses viewImage, and
		// InitLocation must run before the map row is tapped.
		findView();
		findPopView();
		InitLocation();
		// Empties the shared path list so images picked on another screen are not applied here.
		CheckImgBean.getImgBean().getListImg().clear();
	}

	/**
	 * init the views
	 */
	private void findView() {
		((TextView) findViewById(R.id.tv_title)).setText("申请开店");

		tv_regist = (TextView) findViewById(R.id.tv_regist);
		tv_loc_city = (TextView) findViewById(R.id.tv_loc_city);
		tv_shop_location = (TextView) findViewById(R.id.tv_shop_location);


		edit_shop_fullname = (EditText) findViewById(R.id.edit_shop_fullname);
		edit_shop_name = (EditText) findViewById(R.id.edit_shop_name);
		edit_shop_regist_number = (EditText) findViewById(R.id.edit_shop_regist_number);
		edit_shop_owner_name = (EditText) findViewById(R.id.edit_shop_owner_name);
		edit_shop_owner_id_code = (EditText) findViewById(R.id.edit_shop_owner_id_code);
		edit_shop_detail_address = (EditText) findViewById(R.id.edit_shop_detail_address);
		edit_shop_telephone = (EditText) findViewById(R.id.edit_shop_telephone);
		et_shop_description = (EditText) findViewById(R.id.et_shop_description);
		ib_addImage = (ImageButton) findViewById(R.id.ib_addImage);
		ib_owner_id_addImage = (ImageButton) findViewById(R.id.ib_owner_id_addImage);
		ib_addImage.setOnClickListener(this);
		rl_loc_city = (RelativeLayout) findViewById(R.id.rl_loc_city);
		rl_loc_city.setOnClickListener(this);

		shop_map_location = (RelativeLayout) findViewById(R.id.shop_map_location);
		shop_map_location.setOnClickListener(this);

		ib_owner_id_addImage.setOnClickListener(this);

		findViewById(R.id.rl_back).setOnClickListener(this);
		
		tv_regist.setOnClickListener(this);

		gv_image = (MyGridView) findViewById(R.id.gv_image);
		gv_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Unlike the add button, this click sets uploadType before showOption, and the
				// comparison uses the shared pending-path count rather than this grid's bitmap
				// count.
				uploadType = 1;
				if (position == CheckImgBean.getImgBean().getListImg().size()) {
					showOption();
				} else {
					intent = new Intent(mContext, PreviewImgActivity.class);
					intent.putExtra("sid", position);
					startActivityForResult(intent, PREVIEW_IMG_NUM);
				}
			}
		});


		gv_owner_id_image = (MyGridView) findViewById(R.id.gv_owner_id_image);
		gv_owner_id_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				uploadType = 2;
				if (position == CheckImgBean.getImgBean().getListImg().size()) {
					showOption();
				} else {
					intent = new Intent(mContext, PreviewImgActivity.class);
					intent.putExtra("sid", position);
					startActivityForResult(intent, PREVIEW_IMG_NUM);
				}
			}
		});


	}

	/**
	 * Only configures the client (high accuracy, 5000 ms scan interval, address lookup, GPS);
	 * scanning begins when the map row is clicked.
	 */
	private void InitLocation() {
		// 定位初始化
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();

		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		mLocationClient.setLocOption(option);
	}

	@Override
	public void onClick(View v) {
		// Also handles the three popup entries, because findPopView registers this activity as
		// their listener.
		switch (v.getId()) {
			case R.id.ib_addImage:
				showOption();
				uploadType = 1;
				break;
			case R.id.rl_back:
				finish();
				break;
			case R.id.tv_regist:

				// All fields are read first, then checked in form order; the first empty one shows
				// its toast and returns, so each tap reports at most one problem.
				regist_number = edit_shop_regist_number.getText().toString().trim();
				fullname = edit_shop_fullname.getText().toString().trim();
				name = edit_shop_name.getText().toString().trim();
				ownername = edit_shop_owner_name.getText().toString().trim();
				idcode = edit_shop_owner_id_code.getText().toString().trim();
				city = tv_loc_city.getText().toString().trim();
				detailaddress = edit_shop_detail_address.getText().toString().trim();
				telephone = edit_shop_telephone.getText().toString().trim();
				description = et_shop_description.getText().toString().trim();


				if (TextUtils.isEmpty(fullname)) {
					T.showShort(this, "请输入店铺全称");
					return;
				}

				if (TextUtils.isEmpty(name)) {
					T.showShort(this, "请输入店铺简称");
					return;
				}

				if (TextUtils.isEmpty(regist_number)) {
					T.showShort(this, "请输入营业执照注册号");
					return;
				}

				if (TextUtils.isEmpty(ownername)) {
					T.showShort(this, "请输入店主名字");
					return;
				}

				if (TextUtils.isEmpty(idcode)) {
					T.showShort(this, "请输入店主身份证号");
					return;
				}

				if (TextUtils.isEmpty(city)) {
					T.showShort(this, "请选择所在城市");
					return;
				}
				if (TextUtils.isEmpty(detailaddress)) {
					T.showShort(this, "请输入店铺详细地址");
					return;
				}

				if (TextUtils.isEmpty(telephone)) {
					T.showShort(this, "请输入店铺电话");
					return;
				}

				if (TextUtils.isEmpty(description)) {
					T.showShort(this, "请填写店铺介绍");
					return;
				}
				
				// Coordinates come only from MyLocationListener, never from the typed address.
				if (lat == null || lng == null) {
					T.showShort(this, "定位失败，请重新地图定位");
					return;
				}


				// The bitmap lists are filled only by setData after a picker or camera result.
				if (bmpList == null || bmpList.size() == 0) {
					T.showShort(this, "请上传营业执照图片");
					return;
				}

				if (id_bmpList == null || id_bmpList.size() == 0) {
					T.showShort(this, "请上传店主身份证图片");
					return;
				}

				// With no network the request is not built, and the images are not encoded.
				if (HttpUtils.hasNetWork(this)){
					RegistRequst();
				}else {
					T.showShort(this,R.string.msg_no_connect);
				}

				break;
			case R.id.tv_regis_protocol:
				startActivity(new Intent(this, UserActivity.class));
				break;
			case R.id.rl_loc_city:
				startActivityForResult(new Intent(mContext, CityListActivity.class),
						CITYCODE);
				break;
			case R.id.shop_map_location:
				// Starts scanning; the listener stops the client after the first fix with an
				// address.
				mLocationClient.start();
				break;
			case R.id.ib_owner_id_addImage:
				showOption();
				uploadType = 2;
				break;
			case R.id.tv_choice:
				mIntent = new Intent(mContext, CheckImgActivity.class);
				// The picker's result arrives under RESPONSE_NUM, and setData then fills the
				// section chosen by uploadType.
				startActivityForResult(mIntent, RESPONSE_NUM);
				popImage.dismiss();
				break;
			case R.id.tv_photo:
				takePhoto();
				popImage.dismiss();
				break;
			case R.id.tv_image_cancle:
				if (popImage != null && popImage.isShowing()) {
					popImage.dismiss();
				}

				break;
		}

	}

	/**
	 * Runs only when external storage is mounted. It creates a timestamped file and passes its
	 * file Uri as EXTRA_OUTPUT so the camera writes the full image there. If createImageFile
	 * throws, file keeps its previous value.
	 */
	private void takePhoto() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			//调用系统照相机
			try {
				file = createImageFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, CAMERA_INTENT_REQUEST);
		} else {
			T.showShort(mContext, "sdcard无效或没有插入!");
		}
	}

	/**
	 * The name is a yyyyMMdd_HHmmss timestamp plus ".jpg" in the album directory, so two captures
	 * within the same second get the same path.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = timeStamp + ".jpg";
		File image = new File(P.getAlbumDir(), imageFileName);
		iconPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Inflates the chooser content once; showOption builds a new PopupWindow around this same view
	 * each time.
	 */
	private void findPopView() {

		viewImage = inflater.inflate(R.layout.pop_choice_image, null);

		tv_image_cancle = (TextView) viewImage.findViewById(R.id.tv_image_cancle);
		tv_choice = (TextView) viewImage.findViewById(R.id.tv_choice);
		tv_photo = (TextView) viewImage.findViewById(R.id.tv_photo);

		tv_choice.setOnClickListener(this);
		tv_photo.setOnClickListener(this);
		tv_image_cancle.setOnClickListener(this);

	}

	/**
	 * Acts as a toggle: an open popup is dismissed. Otherwise a new one is anchored at the bottom
	 * centre of the regist_shop root, and the background is dimmed to 0.5; the dismiss listener
	 * restores alpha 1.0.
	 */
	private void showOption() {

		if (popImage != null && popImage.isShowing()) {
			popImage.dismiss();
		} else {
			popImage = new PopupWindow(viewImage, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, false);
			ColorDrawable dw = new ColorDrawable(0x00000000);
			popImage.setBackgroundDrawable(dw);
			popImage.setAnimationStyle(R.style.anim_popup_dir);
			popImage.setFocusable(true);
			popImage.setOutsideTouchable(false);
			popImage.setTouchable(true);
			// 设置popwindow状态监听
			popImage.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					setBgAlpha(1.0f);
				}
			});
			// 软键盘挡住PopupWindow
			popImage.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popImage.showAtLocation((View) findViewById(R.id.regist_shop), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			popImage.update();

			setBgAlpha(0.5f);

		}

	}

	/**
	 * Only RESULT_OK is handled, so a cancelled picker, preview or camera leaves the shared list
	 * and both bitmap lists untouched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case RESPONSE_NUM:
				case PREVIEW_IMG_NUM:
					try {
						// This reassigns file and iconPath before setData reads whatever paths the
						// shared list already holds.
						file = createImageFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					setData();
					break;
				case CITYCODE:
					tv_loc_city.setText(data.getStringExtra("name"));
					break;
				case CAMERA_INTENT_REQUEST:

					// file is null if createImageFile failed, and it does not exist if the camera
					// saved nothing.
					if (file != null) {
						if (file.exists()) {
							CheckImgBean.getImgBean().getListImg().add(file.getPath());
							setData();
						}
					}
					break;
			}
		}
	}

	/**
	 * Called from the adapter's remove button so the licence add button reappears once its image
	 * is gone.
	 */
	public void showAdd() {
		ib_addImage.setVisibility(View.VISIBLE);
	}

	public void showAdd_id() {
		ib_owner_id_addImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Rejects more than one pending path with a toast and keeps the list. Otherwise it rebuilds
	 * the target bitmap list from the shared paths via Utils.AbbreviationsIcon. Example: one
	 * camera path with uploadType 2 gives id_bmpList one bitmap, shows the ID grid and hides the
	 * ID add button.
	 */
	public void setData() {
		if (CheckImgBean.getImgBean().getListImg().size() > 1){
			T.showShort(this,"只能上传一张图片");
			return;
		}

		if (uploadType == 1){
			if (bmpList == null) {
				bmpList = new ArrayList<Bitmap>();
			} else {
				// The list is cleared rather than replaced because the adapter holds this same
				// list object, so notifyDataSetChanged sees the new contents.
				bmpList.clear();
			}
		}else if (uploadType == 2){
			if (id_bmpList == null) {
				id_bmpList = new ArrayList<Bitmap>();
			} else {
				id_bmpList.clear();
			}
		}

		// With no pending paths the target list is left empty and the visibility of the grid and
		// button is unchanged.
		if (CheckImgBean.getImgBean().getListImg().size() > 0) {
			if (uploadType == 1) {
				for (String img_url : CheckImgBean.getImgBean().getListImg()) {
					bmpList.add(Utils.AbbreviationsIcon(img_url));
				}
				gv_image.setVisibility(View.VISIBLE);
				ib_addImage.setVisibility(View.GONE);
			}else if (uploadType == 2) {
				for (String img_url : CheckImgBean.getImgBean().getListImg()) {
					id_bmpList.add(Utils.AbbreviationsIcon(img_url));
				}
				gv_owner_id_image.setVisibility(View.VISIBLE);
				ib_owner_id_addImage.setVisibility(View.GONE);
			}
		}

		if (uploadType == 1){
			// Each adapter is created once, on the first setData for its type, and bound to that
			// section's list.
			if (null == imageAdapter) {
				imageAdapter = new RegistShopImageGridViewAdapter(this, app, bmpList,uploadType);
				gv_image.setAdapter(imageAdapter);
			} else {
				imageAdapter.notifyDataSetChanged();
			}
		}else if (uploadType == 2){
			if (null == imageIDAdapter) {
				imageIDAdapter = new RegistShopImageGridViewAdapter(this, app, id_bmpList,uploadType);
				gv_owner_id_image.setAdapter(imageIDAdapter);
			} else {
				imageIDAdapter.notifyDataSetChanged();
			}
		}



		// Emptying the shared list and resetting mCount to 0 makes the next pick start from
		// nothing.
		CheckImgBean.getImgBean().getListImg().clear();
		CheckImgBean.getImgBean().mCount = CheckImgBean.getImgBean().getListImg().size();
	}

	/**
	 * Shows the progress dialog, which RegisterHandler dismisses on both success and failure. It
	 * relies on onClick having checked that both bitmap lists are non-empty, since get(0) is
	 * called on each.
	 */
	private void RegistRequst() {
		showDialog(this);

		Map<String, Object> map = new HashMap<String, Object>();

		map.put("device_id", app.getDevice_id());//设备号
		map.put("device_name", app.getDevice_name());//设备名称
		// The push token field reuses the device id.
		map.put("push_token", app.getDevice_id());//Push Token 目前使用的是设备号
		map.put("user_id", JitsiApplication.getloginName());//当前用户
		map.put("regist_number", regist_number);
		map.put("fullname", fullname);
		map.put("name", name);
		map.put("ownername", ownername);
		map.put("idcode", idcode);
		map.put("city", city);
		map.put("detailaddress", detailaddress);
		map.put("telephone", telephone);
		map.put("description", description);
		map.put("lat", lat);
		map.put("lng", lng);
		String zhuce_image = "";
		byte[] imageByteArray = GeneralTools.bitmap2Bytes(bmpList.get(0));
		// Base64.DEFAULT output contains line breaks, and the encoded text goes into the map like
		// any other string field.
		zhuce_image = Base64.encodeToString(imageByteArray, Base64.DEFAULT);

		String id_image = "";
		byte[] idImageByteArray = GeneralTools.bitmap2Bytes(id_bmpList.get(0));
		id_image = Base64.encodeToString(idImageByteArray, Base64.DEFAULT);

		map.put("zhuceimage", zhuce_image);
		map.put("idimage", id_image);

		HttpUtils.post(this, "http://203.0.113.10:5050/beauty/submitShopRegisterInfo.html", map,
				new RegisterHandler());
	}

	/**
	 * Parses the body as JSON. A status of "0" shows the server's reason, and "1" shows success
	 * and finishes the activity. Any other status does nothing, and unparsable JSON is only
	 * printed.
	 */
	private class RegisterHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			dismiss();

			if (responseBody == null)
				T.showShort(RegistShopActivity.this, R.string.msg_conn_timeout);
			else {
				Log.i("Request Date : ", new String(responseBody));
				try {
					JSONObject resultObj = new JSONObject(new String(responseBody));
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(RegistShopActivity.this, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						T.showShort(RegistShopActivity.this, "注册成功,请登录");
						RegistShopActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * A null body is reported as a connection timeout; otherwise the body is only logged.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							  Throwable error) {
			dismiss();

			if (responseBody == null)
				T.showShort(RegistShopActivity.this, R.string.msg_conn_timeout);
			else {
				Log.i("Request Date : ", new String(responseBody));
			}
		}
	}

	@Override
	protected void onStop() {

		// Stops scanning when the screen is no longer visible; otherwise a started client keeps
		// scanning every 5000 ms.
		mLocationClient.stop();
		super.onStop();
	}
	/**
	 * Ignores null fixes and accepts a fix only if it carries a non-empty address. Then it stores
	 * lat and lng, shows them, overwrites the detail-address field with that address and stops the
	 * client. A fix without an address shows a failure text and leaves the client scanning.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				String address = location.getAddrStr();
				if (!TextUtils.isEmpty(address)){
					lat = location.getLatitude();
					lng = location.getLongitude();
					tv_shop_location.setText("纬度 :"+String.valueOf(lat)+" 经度:"+String.valueOf(lng));
					edit_shop_detail_address.setText(address);
					mLocationClient.stop();
				}else {
					tv_shop_location.setText("定位失败");
				}

			}
		}

	}



	TextWatcher accountWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
}
