/*
 * Renders a whole topic as one list row: the author photo, name, title, body and time come from a
 * single JSON object, followed by two nested lists. The first nested list shows the topic's images
 * through a fresh TopicReplyImageAdapter on every bind. The second shows the replies through one
 * TopicReplyListAdapter that is created lazily and then reused, so later binds only reattach it or
 * ask it to refresh.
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

public class TopicReplyAdapter extends BaseAdapter{

	private static final String tag="TopicReplyAdapter";
	private Context mContext;
	private LayoutInflater inflater;
	private TopicReplyListAdapter adapter;
	/**
	 * Topic JSON read on each bind; it must hold the keys icon, name, title, text_content and
	 * time, plus an image_content array.
	 */
	private JSONObject dataObj;
	/**
	 * Reply objects passed by reference to the nested reply adapter, so changes the caller makes
	 * show up when that adapter is notified.
	 */
	private List<JSONObject> topicList;
	private JitsiApplication app;
	
	public TopicReplyAdapter(List<JSONObject> topicList,JSONObject dataObj,Context mContext,JitsiApplication app){
		this.topicList = topicList;
		this.dataObj=dataObj;
		this.mContext=mContext;
		this.app = app;
		inflater=LayoutInflater.from(this.mContext);
	}
	
	@Override
	public int getCount() {
		// The topic is always exactly one row, and its replies live inside that row's nested list
		// view.
		return 1;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView==null) {
			holder=new Holder();
			convertView=inflater.inflate(R.layout.item_topic_reply, null);
			holder.tv_title=(MyTextView) convertView.findViewById(R.id.tv_title);
			holder.tv_content=(MyTextView) convertView.findViewById(R.id.tv_content);
			holder.tv_time=(TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_name=(MyTextView) convertView.findViewById(R.id.tv_name);
			holder.lv_reply=(MyListView) convertView.findViewById(R.id.lv_reply);
			holder.lv_iamge=(MyListView) convertView.findViewById(R.id.lv_image);
			holder.iv_photo = (CircularImage)convertView.findViewById(R.id.iv_photo);
			// The holder is stored under the R.id.tag_holder key rather than the default tag, so
			// the default tag stays free.
			convertView.setTag(R.id.tag_holder, holder);
		}else{
			holder=(Holder) convertView.getTag(R.id.tag_holder);
		}
			
		// A missing key throws partway through: fields already set keep their values, and the
		// image and reply list steps below are skipped for this bind.
		try {
				AppUtils.displayPhoto(holder.iv_photo, dataObj.getString("icon"));
				holder.tv_name.setText(dataObj.getString("name"));
				holder.tv_title.setText(dataObj.getString("title"));
				holder.tv_content.setText(dataObj.getString("text_content"));
				holder.tv_time.setText(dataObj.getString("time"));
			
			JSONArray array = dataObj.getJSONArray("image_content");
			if(array.length()>0) {
				holder.lv_iamge.setVisibility(View.VISIBLE);
				// A new image adapter is built on every bind, because each bind gets the array
				// fresh from dataObj.
				TopicReplyImageAdapter imageAdapter =new TopicReplyImageAdapter(mContext, array, app);
				holder.lv_iamge.setAdapter(imageAdapter);
			}else{
				holder.lv_iamge.setVisibility(View.GONE);
			}
			
			// The first bind creates the reply adapter. A recycled or new row whose list holds a
			// different adapter gets it attached. Otherwise the same list already shows it, and it
			// is only told to refresh.
			if (adapter==null) {
				adapter=new TopicReplyListAdapter(topicList, mContext, app);
				holder.lv_reply.setAdapter(adapter);		
			}else if (holder.lv_reply.getAdapter()!=adapter) {
				holder.lv_reply.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class Holder {
		MyTextView tv_title,tv_name,tv_content;
		TextView tv_time;
		MyListView lv_reply,lv_iamge;
		CircularImage iv_photo;
	}
}
