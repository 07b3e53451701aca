/*
 * Feeds a list view with one row per comment JSON object, showing an avatar, name, time and text,
 * plus a strip of square thumbnails when the object carries a show_image array. getView reuses
 * recycled row views through a Holder kept under the tag_holder key, so each row view is inflated
 * and searched for its children only once. initShowImage then rebuilds the thumbnail strip for
 * whichever item the row currently shows.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 技师评价
 * 
 */
public class ArtificerCommentAdapter extends BaseAdapter {
	private static final String TAG = "ArtificerCommentAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	private List<JSONObject> commentList;
	private JitsiApplication app;
	
	public ArtificerCommentAdapter(Context context, List<JSONObject> commentList, JitsiApplication app) {
		this.mContext = context;
		this.commentList = commentList;
		this.app = app;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of failing, so the adapter can be attached before
		// data arrives.
		return commentList != null ? commentList.size() : 0;
	}

	@Override
	public JSONObject getItem(int position) {
		return commentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list is reordered or items
		// are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.item_lv_comment, null);
			
			holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.tv_name = (MyTextView) convertView.findViewById(R.id.tv_name);
			holder.tv_time = (MyTextView) convertView.findViewById(R.id.tv_time);
			holder.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
			holder.ll_image = (LinearLayout) convertView.findViewById(R.id.ll_image);
			
			// Stored under a keyed tag and read back with the same key below whenever the row view
			// is recycled.
			convertView.setTag(R.id.tag_holder, holder);
		} else {
			holder = (Holder) convertView.getTag(R.id.tag_holder);
		}
		
		try {
			// A recycled row still holds the previous item's thumbnails, so the strip is emptied
			// first; otherwise images would pile up across scrolls.
			holder.ll_image.removeAllViews();
			AppUtils.displayImage(holder.iv_photo, getItem(position).optString("icon"));
			holder.tv_name.setText(getItem(position).optString("name"));
			holder.tv_time.setText(getItem(position).optString("time"));
			holder.tv_content.setText(getItem(position).optString("content"));
			// Items without show_image keep an empty strip; if the key holds something other than
			// an array, the JSONException is caught below after the text fields are already set.
			if(getItem(position).has("show_image")) {
				initShowImage(holder.ll_image, getItem(position).getJSONArray("show_image"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Adds one square image per element, sized by AppUtils.getImageWeight(app.getWidth(), 120) in
	 * both dimensions with a 5-pixel right gap; an element lacking imageUrl is skipped by its own
	 * catch so the remaining images still load.
	 */
	private void initShowImage(LinearLayout ll_image, JSONArray show_image) {
		if(show_image.length() > 0) {
			for(int i=0; i< show_image.length(); i++) {
				try {
					String url = show_image.getJSONObject(i).getString("imageUrl");
					ImageView imageView = new ImageView(mContext);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							AppUtils.getImageWeight(app.getWidth(), 120),		//宽度
							AppUtils.getImageWeight(app.getWidth(), 120));					//高度
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); 
					layoutParams.setMargins(0, 0, 5, 0);
			    	imageView.setLayoutParams(layoutParams);

			    	AppUtils.displayImage(imageView, url);
			    	ll_image.addView(imageView);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Cached child views of one row, created once per inflated row view.
	 */
	class Holder {
		ImageView iv_photo;
		MyTextView tv_name;
		MyTextView tv_time;
		MyTextView tv_content;
		LinearLayout ll_image;
	}
}
