/*
 * Binds each topic JSONObject to an item_topic row showing the avatar, name, title, text, time,
 * reply count and up to three images in a nested grid fed by TopicImageAdapter. The list is the
 * same object that TopicFragment fills, so notifying the adapter shows the fragment's appends and
 * clears. Both the fragment's item click and the grid's touch listener send the topic JSON as the
 * content extra to TopicRelayActivity.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.widgets.CircularImage;
import org.jitsi.android.gui.widgets.MyGridView;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicListAdapter extends BaseAdapter {

	private static final String tag = "QuestionListAdapter";
	private List<JSONObject> list;
	private LayoutInflater inflater;
	private Context mContext;
	private JitsiApplication app;

	public TopicListAdapter(List<JSONObject> list, Context mContext, JitsiApplication app) {
		this.list = list;
		this.mContext = mContext;
		this.app = app;
		this.inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public JSONObject getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		Holder holder = null;
		if (view == null) {
			holder = new Holder();
			view = inflater.inflate(R.layout.item_topic, null);
			holder.iv_photo = (CircularImage) view.findViewById(R.id.iv_photo);
			holder.tv_name = (MyTextView) view.findViewById(R.id.tv_name);
			holder.tv_title = (MyTextView) view.findViewById(R.id.tv_title);
			holder.tv_content = (MyTextView) view.findViewById(R.id.tv_content);
			holder.tv_time = (MyTextView) view.findViewById(R.id.tv_time);
			holder.tv_num = (MyTextView) view.findViewById(R.id.tv_num);
			holder.lv_iamge = (MyGridView) view.findViewById(R.id.lv_image);
			// Matches the size of the cells TopicImageAdapter builds, so each column fits one
			// square image.
			holder.lv_iamge.setColumnWidth(AppUtils.getImageWeight(app.getWidth(), 120));
			view.setTag(R.id.tag_holder, holder);
		} else {
			holder = (Holder) view.getTag(R.id.tag_holder);
		}
		try {
			AppUtils.displayPhoto(holder.iv_photo, getItem(position).getString("icon"));
			holder.tv_name.setText(getItem(position).getString("name"));
			holder.tv_title.setText(getItem(position).getString("title"));
			holder.tv_content.setText(getItem(position).getString("text_content"));
			holder.tv_time.setText(getItem(position).getString("time"));
			holder.tv_num.setText(getItem(position).getString("floor_num")+"人回复");
			JSONArray array = getItem(position).getJSONArray("image_content");
			
			// Copies at most the first three images; for example, with five images, indices 0 to 2
			// are shown while the loop still runs up to 4.
			if(array.length()>0){
				List<JSONObject> imageList = new ArrayList<JSONObject>();
				for(int i=0;i<array.length();i++){
					if(i<3){
						imageList.add(array.getJSONObject(i));
					}
				}
				// A new image adapter and touch listener on each bind tie the grid to this row's
				// topic, not to the topic the recycled view showed before.
				TopicImageAdapter adapter = new TopicImageAdapter(mContext, imageList, app);
				holder.lv_iamge.setAdapter(adapter);
				holder.lv_iamge.setOnTouchListener(new MyGridView.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Opens the topic on ACTION_UP anywhere in the grid; returning false
						// leaves the event to the grid's own handling.
						switch(event.getAction()){		
						case MotionEvent.ACTION_UP:	
							L.i("ACTION_DOWN");
							mContext.startActivity(new Intent(mContext, TopicRelayActivity.class).putExtra("content", getItem(position).toString()));
						}
						return false;
					}
				});
				
				holder.lv_iamge.setVisibility(View.VISIBLE);
			}else{
				// Hidden when the array is empty, so a recycled row does not show old images.
				holder.lv_iamge.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set outside the try, so the row keeps its topic even when a field is missing and binding
		// stopped early; TopicFragment's item click reads this tag.
		view.setTag(R.id.tag_content, getItem(position));
		return view;
	}

	private class Holder {
		CircularImage iv_photo;
		MyTextView tv_name;
		MyTextView tv_title;
		MyTextView tv_content;
		MyTextView tv_time;
		MyTextView tv_num;
		MyGridView lv_iamge;
	}

}
