/*
 * Caches one list row's inflated layout and its child views, so an adapter can reuse a row instead
 * of inflating it again. get() inflates a new row when no recycled view is passed and stores the
 * holder as a tag on it. A recycled view returns the holder kept under that tag. getView() looks
 * each id up once and keeps the result in a sparse array, and the setters return the holder so
 * calls can be chained.
 */
package org.jitsi.android.gui.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.jitsi.yundian.meilifang.R;

/**
 * 一行的控件缓存
 */
public class ViewHolder {
	private final SparseArray<View> mViews = new SparseArray<View>();
	private View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mConvertView.setTag(R.id.tag_holder, this);
	}

	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// A recycled view is assumed to come from this class with the same layout, because the
		// holder is read back from its tag.
		return (ViewHolder) convertView.getTag(R.id.tag_holder);
	}

	public View getConvertView() {
		return mConvertView;
	}

	public View getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return view;
	}

	public ViewHolder setImageResource(int viewId, int drawableId) {
		((ImageView) getView(viewId)).setImageResource(drawableId);
		return this;
	}

	/** 显示本地图片 */
	public ViewHolder setImageByUrl(int viewId, String path) {
		ImageLoader.getInstance().displayImage("file://" + path, (ImageView) getView(viewId));
		return this;
	}
}
