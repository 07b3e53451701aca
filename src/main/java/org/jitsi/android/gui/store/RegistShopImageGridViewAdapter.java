/*
 * Shows one section's bitmaps in a grid, using the same list object the activity fills in setData.
 * Each tile's close control removes that bitmap from the shared list and tells RegistShopActivity
 * to show the matching add button again. It also empties the shared CheckImgBean path list. The
 * activity then finds that section empty at submit time.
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

public class RegistShopImageGridViewAdapter extends BaseAdapter {

    private Context context;
    private List<Bitmap> data;
    private HashMap<Integer, View> viewMap;
    private JitsiApplication app;
    /**
     * 1 selects the licence add button and any other value selects the ID add button.
     */
    private int uploadType = 1;

    public RegistShopImageGridViewAdapter(Context context, JitsiApplication app, List<Bitmap> data,int type) {
        this.context = context;
        this.data = data;
        this.app = app;
        viewMap = new HashMap<Integer, View>();
        this.uploadType = type;
    }

    @Override
    public int getCount() {
        // Reflects the activity's list directly, so the activity's clear-and-refill in setData
        // shows after notifyDataSetChanged.
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the bitmap.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        Holder viewHolder;
        // A view is reused only if viewMap already holds one for this position; otherwise the item
        // layout is inflated.
        if (viewMap.containsKey(position) && viewMap.get(position) != null) {
            view = viewMap.get(position);
            viewHolder = (Holder) view.getTag();
        } else {
            viewHolder = new Holder();
            view = LayoutInflater.from(context).inflate(R.layout.item_publish_image, parent, false);
            viewHolder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
            viewHolder.rl_close = (RelativeLayout) view.findViewById(R.id.rl_close);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) viewHolder.iv_image.getLayoutParams();
            // Width and height get the same value from the app width, so each image is square.
            rl.width = AppUtils.getImageWeight(app.getWidth(),100);
            rl.height = AppUtils.getImageWeight(app.getWidth(),100);
            viewHolder.iv_image.setLayoutParams(rl);
        }

        if (position < data.size()) {
            viewHolder.iv_image.setImageBitmap(data.get(position));
            viewHolder.rl_close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The context must be a RegistShopActivity for this cast to succeed.
                    if (uploadType == 1){
                        ((RegistShopActivity) context).showAdd();
                    }else {
                        ((RegistShopActivity) context).showAdd_id();
                    }

                    // Removes by the position captured when the view was bound; the activity's
                    // bitmap list shrinks with it.
                    data.remove(position);
                    CheckImgBean.getImgBean().getListImg().clear();
                    notifyDataSetChanged();

                }
            });
            viewHolder.rl_close.setVisibility(View.VISIBLE);
        } else if (position == 2)
            viewHolder.rl_close.setVisibility(View.GONE);

        return view;
    }

    private class Holder {
        ImageView iv_image;
        RelativeLayout rl_close;
    }
}
