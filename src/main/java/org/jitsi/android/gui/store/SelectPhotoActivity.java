/*
 * Lets the user take a photo with the camera or pick one from the gallery, optionally sends it
 * through the system crop action, and returns the crop to the caller. Clicks start the camera or
 * gallery request. onActivityResult then locates the resulting file and routes it by the
 * requestType extra: some types get a 1:1 crop, some a 3:2 crop, and the rest go to PhotoIssue.
 * The crop returns under CUT_PHOTO_REQUEST_CODE, and PhotoCutedIssue hands its extras to the
 * caller as the result. imgName links TakePhoto to the camera result, because the file path is
 * rebuilt from it.
 */
package org.jitsi.android.gui.store;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jitsi.android.util.FileUtil;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;

@SuppressLint("SimpleDateFormat")
public class SelectPhotoActivity extends OSGiActivity implements View.OnClickListener
{
	public static final String TAG = SelectPhotoActivity.class
		.getSimpleName();
	/**
	 * Request codes that onActivityResult switches on; they must stay distinct from each other.
	 */
	private final static int CUT_PHOTO_REQUEST_CODE = 3;
	private final static int PHOTO_WITH_CAMERA = 1;// 拍摄照片
	private final static int PHOTO_WITH_DATA = 2;// 从相册中选择
	private final static String PHOTO_FILE = "/sdcard/clinixapp/";
	private File capturefile;
	/**
	 * Bounds used by getMaxSizeBitmap when it is asked to choose the sample size itself.
	 */
	public static long MAX_HEIGHT_BIG = 800;
	public static long MAX_WIDTH_BIG = 480;
	public static long MAX_HEIGHT = 300;
	
	/**
	 * Path relative to external storage; TakePhoto and the camera result both build the photo path
	 * from this and imgName.
	 */
	private String TempImgDirName = "clinixapp" + "/" + "camera";

	private TextView tv_image_cancle;
	private TextView tv_choice;
	private TextView tv_photo;
	private int ScreenWidth;

	private String banji;

	private String picPath;

	byte[] imageData;

	private String activityType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_select);
		mContext = this;
		Intent requestIntent = getIntent();
		// requestType decides cropping in onActivityResult and PhotoCutedIssue, which call equals
		// on it, so the caller has to set it.
		activityType = requestIntent.getStringExtra("requestType");
		banji = requestIntent.getStringExtra("banji");
		init();
	}

	public void init()
	{
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		ScreenWidth = metric.widthPixels;

		tv_image_cancle = (TextView) findViewById(R.id.tv_image_cancle);
		tv_choice = (TextView) findViewById(R.id.tv_choice);
		tv_photo = (TextView) findViewById(R.id.tv_photo);
		tv_choice.setOnClickListener(this);
		tv_photo.setOnClickListener(this);
		tv_image_cancle.setOnClickListener(this);

	}

	/**
	 * Any touch not taken by a child view closes the screen, so tapping outside the buttons acts
	 * as cancel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		finish();
		return true;
	}

	@Override
	public void onClick(View v)
	{
		int viewid = v.getId();
	
		switch (viewid)
		{
		case R.id.tv_choice:
			
			GetPhotoFromGallery();
			break;
		case R.id.tv_photo:
			TakePhoto();
			break;
		case R.id.tv_image_cancle:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Set by TakePhoto and read back when the camera returns; the camera writes to this name
	 * because the file Uri is passed as EXTRA_OUTPUT.
	 */
	private String imgName = null;
	private void TakePhoto()
	{
		// 定义文件名
		imgName = getPhotoFileName();

		// 保证外部存储可用
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{

			try
			{
				// 指定储存目录
				File dir = new File(
					Environment.getExternalStorageDirectory()
						+ "/"
						+ TempImgDirName);
				// mkdirs creates the whole relative path when it is missing, so the camera has a
				// directory to write into.
				if (!dir.exists())
					dir.mkdirs();
				Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
				File file = new File(dir, imgName);
				Uri uri = Uri.fromFile(file);
				intent.putExtra("orientation", 0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, PHOTO_WITH_CAMERA);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, "没有找到储存目录", Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			Toast.makeText(
				mContext,
				SelectPhotoActivity.this
					.getString(R.string.no_sdcard),
					Toast.LENGTH_SHORT).show();
		}
	}

	// 从相册中选择照片,然后启动剪切功能
	private void GetPhotoFromGallery()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "选择照片浏览程序"),
			PHOTO_WITH_DATA);
	}

	private Context mContext;
	private Intent intent = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data)
	{
		// Only successful results are handled; a cancelled camera, gallery or crop request leaves
		// this screen open.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{

			case PHOTO_WITH_CAMERA:
				capturefile = new File(Environment.getExternalStorageDirectory() + "/" + TempImgDirName + "/" + imgName);
				// The first group of types gets a 1:1 crop, the second a 3:2 crop, and any other
				// type is passed on uncropped; the gallery case below uses the same routing.
				if (activityType.equals("aarchive") || activityType.equals("RegisterCodeRegInfodata") || activityType.equals("RegisterMembership"))
				{
					String path = Environment.getExternalStorageDirectory() + "/" + TempImgDirName + "/" + imgName;
					Log.i("photopath", path+"::");
					photoCropTools(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/" + TempImgDirName + "/" + imgName));
				} else if (activityType.equals("elistactivity") || activityType.equals("RegisterMembershipp"))
				{
					photoCropToolsx(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/" + TempImgDirName + "/" + imgName));
				} else
				{
					// 不经过裁剪的图片处理
					String photopathString = Environment.getExternalStorageDirectory() + "/" + TempImgDirName + "/" + imgName;
					PhotoIssue(photopathString);

				}

				break;
			case PHOTO_WITH_DATA:
				try
				{
					// 获得图片的uri
					Uri originalUri = data.getData();
					// The picked content is handed to FileUtil with the current milliseconds as
					// its name, and the returned file's path feeds the crop or PhotoIssue.
					InputStream is = getContentResolver().openInputStream(originalUri);
					File imgFile = FileUtil.saveLocalChatImageByStream(is, System.currentTimeMillis() + "");
					String photopathString = imgFile.getAbsolutePath();

					if (activityType.equals("aarchive") || activityType.equals("RegisterCodeRegInfodata") || activityType.equals("RegisterMembership"))
					{
						photoCropTools(Uri.parse("file://" + photopathString));
					} else if (activityType.equals("elistactivity") || activityType.equals("RegisterMembershipp"))
					{
						photoCropToolsx(Uri.parse("file://" + photopathString));
					} else
					// 不剪裁直接处理图片
					{
						PhotoIssue(photopathString);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(this, "读取照片失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case CUT_PHOTO_REQUEST_CODE:

				// With return-data set, the cropped bitmap travels in the extras, which are passed
				// on unchanged.
				Bundle bundle = data.getExtras();
				PhotoCutedIssue(bundle);
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void PhotoIssue(final String picPath)
	{
	}

	private void PhotoCutedIssue(Bundle bundle)
	{

		// Matches the types that onActivityResult sends to a crop; the extras go back with
		// RESULT_OK and the screen closes.
		if (activityType.equals("aarchive") || activityType.equals("RegisterCodeRegInfodata") || activityType.equals("RegisterMembership")
			|| activityType.equals("elistactivity") || activityType.equals("RegisterMembershipp"))
		{
			intent = new Intent(SelectPhotoActivity.this,
				MyAccountActivity.class);
			intent.putExtras(bundle);
			SelectPhotoActivity.this.setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * 用当前时间给取得的图片命名
	 */
	private String getPhotoFileName()
	{
		// The quoted IMG is literal text, so names are IMG_ followed by date and time digits plus
		// .jpg; two shots taken in the same second get the same name.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
			"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * 剪裁图片方法
	 * 
	 * @param uri
	 */
	private void photoCropTools(Uri uri)
	{
		// Square crop scaled to 200 by 200; return-data makes the crop activity put the bitmap
		// into the result extras rather than write a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 显示View为可裁剪的
		intent.putExtra("crop", "true");
		// 裁剪的宽高的比例为1:1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200); // 裁剪输出大小

		intent.putExtra("return-data", true);
		Log.i("picPath", uri + "剪切...");
		startActivityForResult(intent, CUT_PHOTO_REQUEST_CODE);
	}

	/**
	 * 剪裁图片方法
	 * 
	 * @param uri
	 */
	private void photoCropToolsx(Uri uri)
	{
		// Same crop flow, with a 3:2 frame and a 60 by 48 output.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 显示View为可裁剪的
		intent.putExtra("crop", "true");
		// 裁剪的宽高的比例为3:2
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 2);

		intent.putExtra("outputX", 60);
		intent.putExtra("outputY", 48); // 裁剪输出大小

		intent.putExtra("return-data", true);
		Log.i("picPath", picPath + "剪切...");
		startActivityForResult(intent, CUT_PHOTO_REQUEST_CODE);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	// 压缩bitmap
	public static Bitmap getMaxSizeBitmap(File f, int sampleSize)
	{

		// Decodes twice: the first pass only fills outWidth and outHeight, and the second decodes
		// the pixels at the chosen sample size.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		opts.inJustDecodeBounds = false;
		if (sampleSize != 0)
		{
			opts.inSampleSize = sampleSize;
		}
		else
		{
			// With sampleSize 0, the scale averages the height and width ratios against 800 and
			// 480 and adds one. A 1600 by 960 image gives (2 + 2) / 2 + 1 = 3, and a 400 by 300
			// image gives 0 + 1 = 1.
			int scaleByHeight = (int) ((float) opts.outHeight
					/ MAX_HEIGHT_BIG);
			int scaleByWidth = (int) ((float) opts.outWidth
					/ MAX_WIDTH_BIG);
			int scale = (scaleByHeight + scaleByWidth) / 2 + 1;
			if (scale <= 0)
				scale = 1;
			opts.inSampleSize = scale;
		}
		return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

}
