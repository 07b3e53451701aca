/*
 * Lets the user pick images from the device's media store, grouped by folder, with the picks kept
 * in the shared CheckImgBean list. onCreate resets the picked count from that list and sets up the
 * Done and Preview buttons from it. getImages then groups every image path by folder and shows the
 * folder with the most images. A dialog switches folders, Preview opens PreviewImgActivity, and
 * Done returns RESULT_OK to the caller.
 */
package org.jitsi.android.gui.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jitsi.android.gui.util.T;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;

/**
 * 选择图片：按文件夹显示手机里的图片，最多选5张
 */
public class CheckImgActivity extends OSGiActivity implements View.OnClickListener {
	private GridView mGirdView;
	private TextView tv_complete, tv_preview, tv_dir;
	/** 文件夹及其中的图片名 */
	private Map<String, List<String>> dirs = new LinkedHashMap<String, List<String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_img);
		((TextView) findViewById(R.id.tv_title)).setText("选择图片");
		mGirdView = (GridView) findViewById(R.id.id_gridView);
		tv_complete = (TextView) findViewById(R.id.check_img_top_complete);
		tv_preview = (TextView) findViewById(R.id.id_total_preview);
		tv_dir = (TextView) findViewById(R.id.id_choose_dir);
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.rl_choose_dir).setOnClickListener(this);
		tv_complete.setOnClickListener(this);
		tv_preview.setOnClickListener(this);
		// The count comes from the shared list, e.g. two earlier picks show "完成(2/5)" and "预览(2)";
		// with no picks both buttons are disabled and grey.
		CheckImgBean.getImgBean().mCount = CheckImgBean.getImgBean().getListImg().size();
		int n = CheckImgBean.getImgBean().mCount;
		tv_complete.setText("完成(" + n + "/5)");
		tv_preview.setText("预览(" + n + ")");
		tv_complete.setEnabled(n > 0);
		tv_preview.setEnabled(n > 0);
		tv_complete.setTextColor(getResources().getColor(n > 0 ? R.color.white : R.color.hit));
		tv_preview.setTextColor(getResources().getColor(n > 0 ? R.color.white : R.color.hit));
		getImages();
	}

	/**
	 * 从媒体库读出图片，按文件夹归类，先显示图片最多的文件夹
	 */
	private void getImages() {
		// Only the file path column is read, newest modified first.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				File file = new File(cursor.getString(0));
				// Images are grouped by parent folder path; each list holds file names only, so a
				// full path is the folder plus the name.
				if (!dirs.containsKey(file.getParent())) {
					dirs.put(file.getParent(), new ArrayList<String>());
				}
				dirs.get(file.getParent()).add(file.getName());
			}
			cursor.close();
		}
		String biggest = null;
		for (String dir : dirs.keySet()) {
			// The strict comparison keeps the earlier folder on a tie, e.g. A(3), B(5), C(5) picks
			// B.
			if (biggest == null || dirs.get(dir).size() > dirs.get(biggest).size()) {
				biggest = dir;
			}
		}
		// With no images at all the grid gets no adapter and a no-images label is shown.
		if (biggest == null) {
			tv_dir.setText("没有图片");
		} else {
			showDir(biggest);
		}
	}

	private void showDir(String dir) {
		tv_dir.setText(new File(dir).getName() + "(" + dirs.get(dir).size() + "张)");
		// The adapter gets the folder path along with its file names and the two counter views.
		mGirdView.setAdapter(new CheckImgAdapter(this, dirs.get(dir), R.layout.check_img_grid_item,
				dir, tv_complete, tv_preview));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_choose_dir:
			if (dirs.isEmpty()) {
				T.showShort(this, "没有图片");
				break;
			}
			// The captured names array maps the dialog's row index back to the folder path.
			final String[] names = dirs.keySet().toArray(new String[0]);
			String[] items = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				items[i] = new File(names[i]).getName() + "(" + dirs.get(names[i]).size() + "张)";
			}
			new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDir(names[which]);
				}
			}).show();
			break;
		case R.id.id_total_preview:
			startActivity(new Intent(this, PreviewImgActivity.class));
			break;
		case R.id.check_img_top_complete:
			// No intent data is returned; the picks stay in CheckImgBean.
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
}
