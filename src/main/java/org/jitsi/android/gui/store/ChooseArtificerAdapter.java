/*
 * Lists technicians from a list of JSON objects, showing for each a scaled photo, name,
 * completed-order count, level icons and, when the item has coordinates, the distance to a
 * location stored in preferences. Rows reuse their views through a Holder kept under the tag key
 * tag_holder. The row's JSON object is stored under tag_content, so code holding only the row view
 * can read the item. A missing JSON key stops filling the row at that point.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.List;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.util.DensityUtils;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.android.gui.widgets.MyTextView;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseArtificerAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; getCount and getItem read it on each call, so changes made by
     * the caller appear after the list is notified.
     */
    private List<JSONObject> projectList;
    private Context mContext;
    private JitsiApplication app;

    public ChooseArtificerAdapter(JitsiApplication app, List<JSONObject> projectList, Context mContext) {
        this.app = app;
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
        // Inflates and looks up the child views only for a new row; recycled rows reuse the Holder
        // stored in their tag.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_lv_artificer, null);
            holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_photo);
            holder.tv_name = (MyTextView) convertView.findViewById(R.id.tv_name);
            holder.tv_complete_num = (MyTextView) convertView.findViewById(R.id.tv_complete_num);
            holder.ll_grade = (LinearLayout) convertView.findViewById(R.id.ll_level);
            holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
            convertView.setTag(R.id.tag_holder,holder);
        } else {
            holder = (Holder) convertView.getTag(R.id.tag_holder);
        }


        // Recycled rows still carry the previous item's level icons, so they are cleared before
        // setLevel adds new ones.
        holder.ll_grade.removeAllViews();
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.iv_image.getLayoutParams();
        // The photo is scaled from a 90 by 90 design size against the screen size held by the
        // application.
        rl.height = DensityUtils.getImageHeight(app.getHeight(), 90);
        rl.width = DensityUtils.getImageWeight(app.getWidth(), 90);
        holder.iv_image.setLayoutParams(rl);
        try {
            // Both coordinates are needed for a distance; otherwise the distance text is cleared
            // so a recycled row shows nothing stale.
            if (getItem(i).has("location_y") && getItem(i).has("location_x")) {
                // Fallback shown when any coordinate fails to parse, so the row then reads a
                // distance of 0.
                String result = "0.0";
                try {
                    // LatLng takes latitude first, so location_y is used as latitude and
                    // location_x as longitude; the stored point is read in the same order from two
                    // preference keys.
                    LatLng p1 = new LatLng(Double.parseDouble(getItem(i).getString("location_y")), Double.parseDouble(getItem(i).getString("location_x")));
                    LatLng p2 = new LatLng(Double.parseDouble(SPUtils.getString(mContext, "location_service")), Double.parseDouble(SPUtils.getString(mContext, "locationAction")));
                    // DistanceUtil.getDistance returns metres as a double.
                    result = String.valueOf(DistanceUtil.getDistance(p1, p2));
                } catch (Exception e) {
                    // 坐标无法解析时距离按0处理
                }
                // Drops the fractional part: "1234.56" becomes "1234" and the fallback "0.0"
                // becomes "0".
                result = result.substring(0, result.indexOf("."));
                holder.tv_distance.setText("距离：" + AppUtils.getDistance(result));
            } else {
                holder.tv_distance.setText("");
            }
            AppUtils.displayImage(holder.iv_image, getItem(i).getString("icon"));
            holder.tv_name.setText(getItem(i).getString("name"));
            holder.tv_complete_num.setText("完成接单" + getItem(i).getString("order_num") + "次");
            // credit_level is stored as a string and parsed to an int before drawing the icons.
            setLevel(holder.ll_grade, Integer.valueOf(getItem(i).getString("credit_level")));
            // Stores the whole item on the row.
            convertView.setTag(R.id.tag_content, getItem(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }


    /**
     * Loops i from 0 to level - 1 and adds an icon only when i is a non-zero multiple of 5. Level
     * 12 gives icons at i = 5 and 10, so two icons; a level of 5 or less gives none. Each icon is
     * 32 by 29 pixels with a 5-pixel left margin.
     */
    private void setLevel(LinearLayout ll_level, int level) {
        int baseNum = 5;
        for (int i = 0; i < level; i++) {

            if (i != 0)
                if (i % baseNum == 0) {
                    ImageView imageView = new ImageView(mContext);
                    imageView.setBackgroundResource(R.drawable.grade);
                    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(32, 29);
                    ll.setMargins(5, 0, 0, 0);
                    imageView.setLayoutParams(ll);
                    ll_level.addView(imageView);
                }

        }
    }

    /**
     * Cached child views of one row, stored on the row under tag_holder.
     */
    class Holder {
        ImageView iv_image;
        MyTextView tv_name;
        MyTextView tv_complete_num;
        LinearLayout ll_grade;
        TextView tv_distance;
    }
}
