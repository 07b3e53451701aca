/*
 * Holds the images picked for posting in one process-wide instance shared by the picker, preview
 * and publish screens. showOption offers gallery or camera and starts the matching screen for a
 * result with one of two request codes. On return, the calling screen passes the codes to
 * addPhoto, which adds a taken photo. Positions marked in reMoveList are removed together by
 * removeMarked.
 */
package org.jitsi.android.gui.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jitsi.android.gui.util.P;
import org.jitsi.android.gui.util.T;
import org.jitsi.yundian.meilifang.R;

/**
 * 已选图片：选图、预览与发布界面共用
 */
public class CheckImgBean {
	/**
	 * A single shared instance; its lists live as long as the process, so picks persist between
	 * screens until they are removed.
	 */
	private static CheckImgBean imgBean = new CheckImgBean();
	/** 已选图片的路径 */
	private List<String> listImg = new ArrayList<String>();
	/** 待删除图片的位置 */
	private List<Integer> reMoveList = new ArrayList<Integer>();
	/** 已选数量 */
	public int mCount;

	private static final int CHECK_IMG = 0x0021;
	private static final int CAMERA = 0x0022;
	/** 拍照时照片存放的文件 */
	private File photo;

	public static CheckImgBean getImgBean() {
		return imgBean;
	}

	public List<String> getListImg() {
		return listImg;
	}

	public List<Integer> getReMoveList() {
		return reMoveList;
	}

	/** 删去待删除的图片，返回余下的图片 */
	public List<String> removeMarked() {
		// Removing from the highest position down keeps the lower positions valid, e.g. marks [1,
		// 3] remove index 3 and then index 1; the int loop variable makes remove take an index,
		// not an object.
		Collections.sort(reMoveList, Collections.reverseOrder());
		for (int position : reMoveList) {
			listImg.remove(position);
		}
		reMoveList.clear();
		// mCount is resynced to the remaining count.
		mCount = listImg.size();
		return listImg;
	}

	/** 选图：相册或拍照，结果回到该界面的 onActivityResult */
	public static void showOption(final Activity activity) {
		new AlertDialog.Builder(activity).setItems(new String[] { "从相册选择", "拍照" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							activity.startActivityForResult(new Intent(activity, CheckImgActivity.class), CHECK_IMG);
						} else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
							// The file is named by the current time in milliseconds and kept on
							// the bean so addPhoto can find it after the camera returns.
							imgBean.photo = new File(P.getAlbumDir(), System.currentTimeMillis() + ".jpg");
							activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
									.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgBean.photo)), CAMERA);
						} else {
							T.showShort(activity, R.string.no_sdcard);
						}
					}
				}).show();
	}

	/** 拍照返回时把照片加入已选图片 */
	public void addPhoto(int requestCode, int resultCode) {
		// Adds only when the camera request succeeded and the file was written; a gallery result
		// changes nothing here.
		if (resultCode == Activity.RESULT_OK && requestCode == CAMERA && photo != null && photo.exists()) {
			listImg.add(photo.getPath());
		}
	}
}
