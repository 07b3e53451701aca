/*
 * Shows service projects from a list of JSON objects as grid cells with a scaled cover image,
 * name, current price, struck-through original price and sales count. Rows are recycled through a
 * Holder kept under tag_holder. Each row also carries the project's id, service type and cover
 * image URL as tags, so code holding only the row view can read them.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.graphics.Paint;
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

public class ChooseProjectAdapter extends BaseAdapter{
    private List<JSONObject> projectList;
    private Context mContext;
    private JitsiApplication app;
    public ChooseProjectAdapter(JitsiApplication app,List<JSONObject> projectList, Context mContext) {
        this.app=app;
        this.projectList = projectList;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return projectList.size();
    }

    @Override
    public JSONObject getItem(int i) {
        return projectList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Holder holder;
        // New rows are inflated and their views looked up once; recycled rows reuse the Holder
        // from their tag.
        if (convertView==null){
            holder=new Holder();
            convertView=LayoutInflater.from(mContext).inflate(R.layout.item_gv_selected_items,null);
            holder.iv_image= (ImageView) convertView.findViewById(R.id.iv_image);
            holder.tv_desc= (MyTextView) convertView.findViewById(R.id.tv_desc);
            holder.tv_present_price= (MyTextView) convertView.findViewById(R.id.tv_present_price);
            holder.tv_sale_num= (MyTextView) convertView.findViewById(R.id.tv_sale_num);
            holder.tv_original_price= (MyTextView) convertView.findViewById(R.id.tv_original_price);
            convertView.setTag(R.id.tag_holder,holder);
        }else{
            holder= (Holder) convertView.getTag(R.id.tag_holder);
        }

        RelativeLayout.LayoutParams  rl=(RelativeLayout.LayoutParams ) holder.iv_image.getLayoutParams();
        // The cover is scaled from a 225 by 225 design size against the screen size held by the
        // application.
        rl.height=DensityUtils.getImageHeight(app.getHeight(),225);
        rl.width=DensityUtils.getImageWeight(app.getWidth(),225);
        holder.iv_image.setLayoutParams(rl);
        // setFlags replaces all paint flags with anti-aliasing plus strike-through; it runs on
        // every bind, so recycled rows keep the struck-through style.
        holder.tv_original_price.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG|Paint.STRIKE_THRU_TEXT_FLAG);
        try {
            // The image URL is nested inside the item's cover_image object.
            AppUtils.displayImage(holder.iv_image, getItem(i).getJSONObject("cover_image").getString("imageUrl"));
            holder.tv_desc.setText(getItem(i).getString("name"));
            // Prices are shown as the raw JSON strings with a ￥ prefix, without any number
            // formatting.
            holder.tv_present_price. setText("￥"+getItem(i).getString("present_price"));
            holder.tv_original_price.setText("￥" + getItem(i).getString("original_price"));
            holder.tv_sale_num.setText("已售 " + getItem(i).getString("order_num"));

            // The row tags mirror the item's id, service_type and cover URL so they can be read
            // from the view alone.
            convertView.setTag(R.id.tag_id,getItem(i).getString("id"));
            convertView.setTag(R.id.tag_type,getItem(i).getString("service_type"));
            convertView.setTag(R.id.tag_content,getItem(i).getJSONObject("cover_image").getString("imageUrl"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    class Holder{
        ImageView iv_image;
        MyTextView tv_desc;
        MyTextView tv_original_price;
        MyTextView tv_sale_num;
        MyTextView tv_present_price;
    }
}
