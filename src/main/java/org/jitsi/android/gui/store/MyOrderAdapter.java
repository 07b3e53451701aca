/*
 * Binds each order JSONObject to a row showing its image, title, price, order id and a status
 * label. The label's text, colour and tap action depend on "order_status". Row views are cached in
 * a Holder under the tag R.id.tag_holder, and the bound JSONObject is stored under tag_content.
 * Status 1 calls back into MyOrderActivity.orderFinish, status 2 opens CommentActivity with the
 * order id, and status 3 does nothing. The Context must therefore be a MyOrderActivity.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.util.DensityUtils;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderAdapter extends BaseAdapter {
	private static final String TAG = "MyOrderAdapter";
	private Context mContext;
	private List<JSONObject> orderList;
	private JitsiApplication app;
	private LayoutInflater inflater;
	public MyOrderAdapter(List<JSONObject> orderList, Context mContext, JitsiApplication app) {
		this.orderList = orderList;
		this.mContext = mContext;
		this.app=app;
		inflater=LayoutInflater.from(mContext);
	}

	/**
	 * Replaces the list reference and redraws. MyOrderActivity passes in the same list it already
	 * shares with this adapter.
	 */
	public void updateAdapter(List<JSONObject> orderList) {
		this.orderList=orderList;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		// A null list shows no rows.
		return orderList!=null?orderList.size():0;
	}

	@Override
	public JSONObject getItem(int position) {
		return orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		Holder holder;
		// A recycled row reuses its Holder, so its fields still hold the previous order's values
		// until they are overwritten below.
		if(view==null){
			holder=new Holder();
			view=inflater.inflate(R.layout.item_lv_my_order, null);
			holder.iv_image=(ImageView) view.findViewById(R.id.iv_image);
			holder.tv_title=(MyTextView) view.findViewById(R.id.tv_title);
			holder.tv_price=(MyTextView) view.findViewById(R.id.tv_price);
			holder.tv_number=(MyTextView) view.findViewById(R.id.tv_number);
			holder.tv_state=(MyTextView) view.findViewById(R.id.tv_state);
			view.setTag(R.id.tag_holder, holder);
		}else{
			holder=(Holder) view.getTag(R.id.tag_holder);
		}
		try {
			RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) holder.iv_image.getLayoutParams();
			ll.width= DensityUtils.getImageWeight(app.getWidth(),87);
			ll.height=DensityUtils.getImageHeight(app.getHeight(),87);
			holder.iv_image.setLayoutParams(ll);
			// A missing key throws JSONException, caught below. The fields not yet set then keep
			// the recycled row's values.
			AppUtils.displayImage(holder.iv_image,getItem(position).getJSONObject("cover_image").getString("imageUrl"));
			holder.tv_title.setText(getItem(position).getString("name"));
			holder.tv_price.setText(getItem(position).getString("total_price"));
			final String order_id = getItem(position).getString("order_id");
			holder.tv_number.setText(order_id);
			// A non-numeric status throws NumberFormatException, which the JSONException catch
			// does not handle.
			final int order_status = Integer.valueOf(getItem(position).getString("order_status"));
			// Any status other than 1, 2 or 3 leaves the label text and colour from the recycled
			// row.
			switch(order_status){
				case 2://评价
					holder.tv_state.setText("评价");
					holder.tv_state.setTextColor(mContext.getResources().getColor(R.color.order_wait));
					break;
				case 3://已完成
					holder.tv_state.setText("已完成");
					holder.tv_state.setTextColor(mContext.getResources().getColor(R.color.order_complete));
					break;
				case 1://进行中
					holder.tv_state.setText("确定完成");
					holder.tv_state.setTextColor(mContext.getResources().getColor(R.color.order_in));
					break;
			}
			// A new listener is set on every bind, capturing this row's status, order id and
			// position.
			holder.tv_state.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (order_status){
						case 2://评价
							mContext.startActivity(new Intent(mContext, CommentActivity.class).putExtra("order_id", order_id));
							break;
						case 3://已完成

							break;
						case 1://进行中
							((MyOrderActivity)mContext).orderFinish(order_id,position);
							break;
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The tag is set even when binding stopped early on a JSON error.
		view.setTag(R.id.tag_content, getItem(position));
		return view;
	}

	class Holder{
		ImageView iv_image;
		MyTextView tv_title,tv_number,tv_price,tv_state;
	}
}
