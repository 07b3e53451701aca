/*
 * Supplies a single row showing the question's title, time and answer count from dataObj, with a
 * nested MyListView listing the replies. The nested QuestionReplyListAdapter is built on the first
 * getView over the same qeuestionList the activity fills, so later calls only notify it that the
 * replies changed.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.widgets.MyListView;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionReplyAdapter extends BaseAdapter {
	private final static String tag = QuestionReplyAdapter.class.getSimpleName();
	private List<JSONObject> qeuestionList;
	private JSONObject dataObj;
	private Context mContext;
	private JitsiApplication app;
	private LayoutInflater inflater;
	
	private QuestionReplyListAdapter adapter;
	
	public QuestionReplyAdapter(List<JSONObject> qeuestionList,JSONObject dataObj,Context mContext,
            JitsiApplication app) {
		this.qeuestionList = qeuestionList;
		this.dataObj = dataObj; 
		this.mContext = mContext;
		this.app = app;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// One row whatever the list size; the replies are counted by the nested adapter instead.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, as there is no backing item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null){
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_question_reply, null);
			holder.tv_content = (MyTextView)convertView.findViewById(R.id.tv_content);
			holder.tv_time = (MyTextView)convertView.findViewById(R.id.tv_time);
			holder.tv_num  = (MyTextView)convertView.findViewById(R.id.tv_num);
			holder.lv_reply = (MyListView)convertView.findViewById(R.id.lv_reply);
			convertView.setTag(R.id.tag_holder, holder);
		}else{
			holder = (Holder)convertView.getTag(R.id.tag_holder);
		}
		// Cleared first so a JSONException leaves the content blank rather than showing stale
		// text.
		holder.tv_content.setText("");
		try {
			String txt = "问："+dataObj.getString("title");
			SpannableString spannableString = new SpannableString(txt);
			AbsoluteSizeSpan span = new AbsoluteSizeSpan(35);// 字体大小，单位为像素
			// The range 0 to 2 covers exactly the two-character prefix "问：", leaving the title in
			// its default size and color.
			spannableString.setSpan(span, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// 给“问：”设置颜色
			ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.rgb(0xfe,0x59, 0x77));
			spannableString.setSpan(foregroundSpan,0,2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tv_content.setText(spannableString);
			holder.tv_time.setText(dataObj.getString("time"));
			holder.tv_num.setText(dataObj.getString("floor_num")+" 回答");
			// Created once per adapter; later getView calls reuse it and call notifyDataSetChanged
			// so appended replies appear.
			if(adapter == null){
				adapter = new QuestionReplyListAdapter(qeuestionList, mContext,  app);
				holder.lv_reply.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	private class Holder{
		MyTextView tv_content,tv_time,tv_num;
		MyListView lv_reply;
	}

}
