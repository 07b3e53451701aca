/*
 * Supplies one square image cell for each JSONObject in the given list, loading the picture from
 * its imageUrl field through AppUtils.displayImage. Cells are built in code as an ImageView inside
 * a LinearLayout, and the holder kept under R.id.tag_holder lets a recycled cell skip that build.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicImageAdapter extends BaseAdapter{

	private static final String tag = "item_topic_image";
	private List<JSONObject> imageList;
	private Context mContext;
	private JitsiApplication app;
	
	public TopicImageAdapter(Context context, List<JSONObject> list, JitsiApplication app){
		this.mContext = context;
		this.imageList = list;
		this.app = app;
	}
	
	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return imageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		Holder holder = null;
		if(view==null){
			holder = new Holder();
			holder.iv_image = new ImageView(mContext);
			holder.iv_image.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout ll = new LinearLayout(mContext);
			// The wrapper keeps focus from reaching the ImageView.
			ll.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// Width and height come from the same call, so each cell is square and matches the
			// grid column width that TopicListAdapter sets.
			al.width = AppUtils.getImageWeight(app.getWidth(), 120);
			al.height = AppUtils.getImageWeight(app.getWidth(), 120);
			holder.iv_image.setLayoutParams(al);
			ll.addView(holder.iv_image);
			view = ll;
			view.setTag(R.id.tag_holder, holder);
		}else{
			holder = (Holder) view.getTag(R.id.tag_holder);
		}
		// If imageUrl is missing, a recycled cell keeps showing its previous picture.
		try {
			AppUtils.displayImage(holder.iv_image, getItem(position).getString("imageUrl"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}
	
	private class Holder{
		ImageView iv_image;
	}

}
