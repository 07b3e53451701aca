/*
 * Pager adapter for the large image preview. Each page reuses an ImageView supplied by the caller
 * and fills it with a bitmap decoded from the path at the same index. The page count comes from
 * imageList, so paths needs at least as many entries.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import org.jitsi.android.gui.util.Utils;

/**
 * 大图预览的适配器
 */
public class PictureAdatper extends PagerAdapter {
	private List<String> paths;
	private List<ImageView> imageList;

	public PictureAdatper(Context context, List<String> paths, List<ImageView> imageList) {
		this.paths = paths;
		this.imageList = imageList;
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so a simple identity check
		// matches a page to its view.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv = imageList.get(position);
		// The bitmap is decoded again every time the pager creates this page, including when a
		// page that was scrolled away comes back.
		iv.setImageBitmap(Utils.AbbreviationsIcon(paths.get(position)));
		container.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
