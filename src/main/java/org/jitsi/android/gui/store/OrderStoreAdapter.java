/*
 * Shows store records (JSON objects) as rows ordered from nearest to farthest from the user's
 * saved position. The constructor sorts the caller's list in place, then keeps it. Each record's
 * distance comes from its "location_y"/"location_x" strings and two coordinates read from shared
 * preferences. getView reuses a Holder stored under the tag_holder key and fills image, name,
 * count, address, distance and rating. Each row also carries the record's id and the record itself
 * as view tags for whoever handles clicks.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.JitsiAdapter;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.util.DensityUtils;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上门预约中全部美容院adapter
 */
public class OrderStoreAdapter extends JitsiAdapter {
    private static final String TAG = "OrderStoreAdapter";
    private Context mContext;
    private JitsiApplication app;

    private List<JSONObject> projectList;

    public OrderStoreAdapter(final JitsiApplication app, List<JSONObject> projectList, final Context mContext) {
        super(mContext);
        this.app = app;
        this.mContext = mContext;

        /**
         * 按照用户距离的远近进行排序
         */
        Collections.sort(projectList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                // i stays 0 when any key lookup or number parse fails, so a record with missing or
                // non-numeric coordinates compares equal to the other one instead of stopping the
                // sort.
                int i = 0;
                try {

                    // LatLng takes latitude first, so location_y is used as latitude and
                    // location_x as longitude.
                    LatLng p1 = new LatLng(Double.parseDouble(lhs.getString("location_y")),
                            Double.parseDouble(lhs.getString("location_x")));
                    // The user's position is read from preferences on every comparison:
                    // location_service is the latitude and locationAction is the longitude.
                    LatLng p2 = new LatLng(Double.parseDouble(SPUtils.getString(mContext, "location_service")),
                            Double.parseDouble(SPUtils.getString(mContext, "locationAction")));
                    String result1 = String.valueOf(DistanceUtil.getDistance(p1, p2));
                    LatLng p11 = new LatLng(Double.parseDouble(rhs.getString("location_y")),
                            Double.parseDouble(rhs.getString("location_x")));
                    String result2 = String.valueOf(DistanceUtil.getDistance(p11, p2));
                    // Both distances go through String and back to double before comparing, so the
                    // nearer record sorts first; for example 120.5 against 980.0 gives -1.
                    i = Double.compare(Double.parseDouble(result1), Double.parseDouble(result2));
                } catch (Exception e) {
                }
                return i;
            }
        });
        // The field refers to the same list the caller passed, now reordered.
        this.projectList = projectList;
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
        // The position doubles as the id, so ids follow the sorted order.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Holder viewHolder;
        // A fresh row is inflated only when there is no view to reuse; otherwise its cached Holder
        // is read back from the same tag key.
        if (convertView == null) {
            viewHolder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gv_order_store, null);
            viewHolder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
            viewHolder.tv_name = (MyTextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tv_num = (MyTextView) convertView.findViewById(R.id.tv_num);
            viewHolder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
            viewHolder.tv_address = (MyTextView) convertView.findViewById(R.id.tv_address);
            viewHolder.rb_level = (RatingBar) convertView.findViewById(R.id.rb_level);
            convertView.setTag(R.id.tag_holder, viewHolder);
        } else {
            viewHolder = (Holder) convertView.getTag(R.id.tag_holder);
        }
        // The image size is recomputed on every bind from the app's screen height and width with
        // the fixed values 153 and 222.
        LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) viewHolder.iv_image.getLayoutParams();
        rl.height = DensityUtils.getImageHeight(app.getHeight(), 153);
        rl.width = DensityUtils.getImageWeight(app.getWidth(), 222);
        viewHolder.iv_image.setLayoutParams(rl);
        try {
            // A missing key throws JSONException and skips every later field of this row, leaving
            // a reused view's old values there.
            AppUtils.displayImage(viewHolder.iv_image, getItem(i).getJSONObject("cover_image").getString("imageUrl"));
            viewHolder.tv_name.setText(getItem(i).getString("name"));
            viewHolder.tv_num.setText(getItem(i).getString("user_num"));
            viewHolder.tv_address.setText(getItem(i).getString("address"));
            // The distance is cleared first, so a recycled row never shows another store's
            // distance when this record has no usable coordinates.
            viewHolder.tv_distance.setText("");
            if (getItem(i).has("location_y") && getItem(i).has("location_x")) {
                try {
                    LatLng p1 = new LatLng(Double.parseDouble(getItem(i).getString("location_y")),
                            Double.parseDouble(getItem(i).getString("location_x")));
                    LatLng p2 = new LatLng(Double.parseDouble(SPUtils.getString(mContext, "location_service")),
                            Double.parseDouble(SPUtils.getString(mContext, "locationAction")));
                    String result = String.valueOf(DistanceUtil.getDistance(p1, p2));
                    // Keeps only the integer part before formatting, for example "1534.78" becomes
                    // "1534".
                    result = result.substring(0, result.indexOf("."));//保留整数部分进行转换
                    viewHolder.tv_distance.setText(AppUtils.getDistance(result));
                } catch (Exception e) {
                }
            }
            // The credit_level string becomes the star rating.
            viewHolder.rb_level.setRating(Float.valueOf(getItem(i).getString("credit_level")));
            convertView.setTag(R.id.tag_id, getItem(i).getString("id"));
            convertView.setTag(R.id.tag_content, getItem(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches the child views looked up once per inflated row.
     */
    class Holder {
        ImageView iv_image;
        MyTextView tv_name;
        MyTextView tv_num;
        TextView tv_distance;
        MyTextView tv_address;
        RatingBar rb_level;
    }
}
