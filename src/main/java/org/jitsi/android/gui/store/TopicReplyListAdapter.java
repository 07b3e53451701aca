/*
 * Lists the replies to a topic, one row per JSON object carrying icon, name, text_content, time,
 * floor and an image_content array. Each bind fills the text fields and a floor label, then builds
 * a nested TopicReplyImageAdapter for the reply's images, hiding that list when the array is
 * empty. Each row is tagged with its JSON object under R.id.tag_content, so click handlers can
 * read the reply from the view itself.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.widgets.CircularImage;
import org.jitsi.android.gui.widgets.MyListView;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicReplyListAdapter extends BaseAdapter{

	private static final String tag="QuestionListAdapter";
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Held by reference; additions or removals by the caller show up after notifyDataSetChanged.
	 */
	private List<JSONObject> list;
	private JitsiApplication app;
	public TopicReplyListAdapter(List<JSONObject> list,Context mContext,JitsiApplication app){
		this.list=list;		
		this.mContext=mContext;
		this.app = app;
		inflater=LayoutInflater.from(this.mContext);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public JSONObject getItem(int position) {
		// Returns the reply's JSON object, which getView reads once per field.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView==null) {
			holder=new Holder();
			convertView=inflater.inflate(R.layout.item_topic_reply_list, null);
			holder.iv_photo = (CircularImage)convertView.findViewById(R.id.iv_photo);
			holder.tv_name = (MyTextView)convertView.findViewById(R.id.tv_name);
			holder.tv_content=(MyTextView) convertView.findViewById(R.id.tv_content);
			holder.tv_time=(TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_floor = (TextView) convertView.findViewById(R.id.tv_floor);
			holder.lv_iamge = (MyListView)convertView.findViewById(R.id.lv_image);
			convertView.setTag(R.id.tag_holder, holder);
		}else{
			holder=(Holder) convertView.getTag(R.id.tag_holder);
		}
		// A missing key stops binding at that field; fields set earlier keep their new values, and
		// the image list is left as it was.
		try {
			AppUtils.displayPhoto(holder.iv_photo, getItem(position).getString("icon"));
			holder.tv_name.setText(getItem(position).getString("name"));
			holder.tv_content.setText(getItem(position).getString("text_content"));
			holder.tv_time.setText(getItem(position).getString("time"));
			// The floor value is shown with a fixed suffix appended.
			holder.tv_floor.setText(getItem(position).getString("floor")+"楼");
			JSONArray array =getItem(position).getJSONArray("image_content");
			if(array.length()>0){
				holder.lv_iamge.setVisibility(View.VISIBLE);
				// A new image adapter is built per bind, so a recycled row never keeps another
				// reply's images.
				TopicReplyImageAdapter adapter = new TopicReplyImageAdapter(mContext, array, app);
				holder.lv_iamge.setAdapter(adapter);
			}else{
				holder.lv_iamge.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This is set outside the try, so the tag is correct even when JSON binding failed. It
		// uses a key separate from tag_holder, so both tags coexist.
		convertView.setTag(R.id.tag_content, getItem(position));
		return convertView;
	}

	private class Holder {
		MyTextView tv_name,tv_content;
		TextView tv_time,tv_floor;
		CircularImage iv_photo;
		MyListView lv_iamge;
	}
}
