/*
 * Shows the images in CheckImgBean's shared list as pages in a ViewPager. initData creates one
 * blank full-size ImageView per entry and passes the list and these views to PictureAdatper, which
 * fills the pages. The back text and the back key both close the screen.
 */
package org.jitsi.android.gui.store;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jitsi.yundian.meilifang.R;

/**
 * 图片预览
 */
public class PreviewImgActivity extends Activity {

	private TextView img_preview_top_back;  //返回
	private ViewPager img_preview_gallery;  //当前大图
	private PictureAdatper preImgAdapter;  //适配器
	private List<ImageView> imageList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.img_preview);
		initView();
		initData();
	} 

	/**
	 * 初始化控件
	 */
	private void initView() {
		img_preview_top_back = (TextView) findViewById(R.id.img_preview_top_back);
		img_preview_gallery = (ViewPager) findViewById(R.id.img_preview_gallery);
		
		img_preview_top_back.setOnClickListener(new ViewClick());
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		// The list is reused and cleared, so a repeated call does not stack old views onto new
		// ones.
		if (imageList == null) {
			imageList = new ArrayList<ImageView>();
		} else {
			imageList.clear();
		}
		// The number of views is taken from the shared list at this moment; later changes to that
		// list are not reflected until initData runs again.
		for (int i = 0; i < CheckImgBean.getImgBean().getListImg().size(); i++) {
			ImageView iv_image = new ImageView(this);
			ViewGroup.LayoutParams al = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			iv_image.setLayoutParams(al);
			imageList.add(iv_image);
		}
		preImgAdapter = new PictureAdatper(this, CheckImgBean.getImgBean().getListImg(), imageList);

		img_preview_gallery.setAdapter(preImgAdapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press event finishes the activity; repeats from a held key and all
		// other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 控件监听器
	 */
	class ViewClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_preview_top_back:
				finish();
				break;

			default:
				break;
			}
		}
		
	}
}
