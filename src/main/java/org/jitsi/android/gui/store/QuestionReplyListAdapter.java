/*
 * Binds reply JSONObjects to rows of item_question_reply_list showing the replier's photo, name,
 * text, time and floor number. Rows are recycled through a Holder under tag_holder, and each also
 * carries its JSONObject under tag_content. The list is kept by reference, so changes appear once
 * notifyDataSetChanged is called.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.widgets.CircularImage;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionReplyListAdapter extends BaseAdapter {
	private final static String tag = QuestionListAdapter.class
			.getSimpleName();
	/**
	 * Shared with the caller, not copied; getCount and getItem read it live.
	 */
	private List<JSONObject> list;
	private Context mContext;
	private LayoutInflater inflater;
	private JitsiApplication app;

	public QuestionReplyListAdapter(List<JSONObject> list, Context mContext,
			JitsiApplication app) {
		this.list = list;
		this.mContext = mContext;
		this.app = app;
		inflater = LayoutInflater.from(mContext);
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
		// Positions serve as ids, so they shift when replies are inserted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_question_reply_list, null);
			holder.iv_photo = (CircularImage) convertView
					.findViewById(R.id.iv_photo);
			holder.tv_name = (MyTextView) convertView.findViewById(R.id.tv_name);
			holder.tv_content = (MyTextView) convertView
					.findViewById(R.id.tv_content);
			holder.tv_time = (MyTextView) convertView
					.findViewById(R.id.tv_time);
			holder.tv_floor = (MyTextView) convertView
					.findViewById(R.id.tv_floor);
			convertView.setTag(R.id.tag_holder, holder);
		} else {
			// A recycled view already carries its Holder, so lookups run once per inflated row.
			holder = (Holder) convertView.getTag(R.id.tag_holder);
		}
		// A missing key throws at that getString and skips the rest, leaving those fields as the
		// recycled view had them; the floor value gets the "楼" suffix.
		try {
			AppUtils.displayPhoto(holder.iv_photo, getItem(position)
					.getString("icon"));
			holder.tv_name.setText(getItem(position).getString("name"));
			holder.tv_content.setText(getItem(position)
					.getString("text_content"));
			holder.tv_time.setText(getItem(position)
					.getString("time"));
			holder.tv_floor.setText(getItem(position)
					.getString("floor")+"楼");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set outside the try so the row carries its JSONObject even when a field failed to parse.
		convertView.setTag(R.id.tag_content, getItem(position));
		return convertView;
	}

	private class Holder {
		CircularImage iv_photo;
		MyTextView tv_name;
		MyTextView tv_content;
		MyTextView tv_time;
		MyTextView tv_floor;
	}

}
