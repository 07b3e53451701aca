/*
 * Shows a grid of chosen bitmaps followed by one extra slot for adding an image. getView looks up
 * a view for the position in viewMap and otherwise inflates a new cell with a square image. A
 * cell's close button adds its position to CheckImgBean's remove list and calls setData on the
 * hosting activity, so context must be a PublishTopicActivity.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.yundian.meilifang.R;

/**
 * 添加照片的GriView
 */
public class PublishImageGridViewAdapter extends BaseAdapter {

	private List<Bitmap> data;
	private Context context;
	private JitsiApplication app;
	private HashMap<Integer, View> viewMap;
	
	public PublishImageGridViewAdapter(Context context, JitsiApplication app,
			List<Bitmap> data) {
		this.context = context;
		this.data = data;
		this.app = app;
		viewMap = new HashMap<Integer, View>();
	}
	
	@Override
	public int getCount() {
		// One more cell than bitmaps: with 3 bitmaps there are 4 cells, and the last one is the
		// add slot.
		return data.size() + 1;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder viewHolder;
		final View v;
		if (viewMap.containsKey(position) 
				&& viewMap.get(position) != null) {
			v = viewMap.get(position);
			viewHolder = (Holder) v.getTag();
		} else {
			viewHolder = new Holder();
			v = LayoutInflater.from(context).inflate(R.layout.item_publish_image, parent, false);
			viewHolder.iv_image = (ImageView) v.findViewById(R.id.iv_image);
			viewHolder.rl_close = (RelativeLayout) v.findViewById(R.id.rl_close);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) viewHolder.iv_image.getLayoutParams();
			// Width and height both come from the screen width, so the image is square.
			rl.width = AppUtils.getImageWeight(app.getWidth(), 112);
			rl.height = AppUtils.getImageWeight(app.getWidth(), 112);
			viewHolder.iv_image.setLayoutParams(rl);
		}
		
		// Positions below the size of the shared image list show the bitmap from data at the same
		// index together with its close button.
		if (position < CheckImgBean.getImgBean().getListImg().size()) {
			viewHolder.iv_image.setImageBitmap(data.get(position));
			viewHolder.rl_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is queued for removal, and the activity's setData applies it
					// and refreshes the grid.
					CheckImgBean.getImgBean().getReMoveList().add(position);
					((PublishTopicActivity) context).setData();
				}
			});
			viewHolder.rl_close.setVisibility(View.VISIBLE);
		} else if (position == 5) {
			viewHolder.rl_close.setVisibility(View.GONE);
		} else {
			// Any other trailing slot shows the upload icon as its background.
			viewHolder.iv_image.setBackgroundResource(R.drawable.ic_upload_image);
			viewHolder.rl_close.setVisibility(View.GONE);
		}
		return v;
	}
	
	private class Holder {
		ImageView iv_image;
		RelativeLayout rl_close;

	}

}
