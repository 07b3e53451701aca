/*
 * Binds a grid of image file names from one directory and lets the user pick up to five of them.
 * Selection state lives in the shared CheckImgBean singleton as a list of full paths plus a
 * separate mCount counter, so it survives scrolling and moving between directories. Each tap on a
 * cell toggles that image, updates the host screen's Complete and Preview labels with the new
 * count, and enables or disables them depending on whether anything is selected. Every bind first
 * resets the recycled cell and then re-applies the selected look if the image's full path is in
 * the shared list.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.jitsi.android.gui.util.T;
import org.jitsi.android.gui.util.ViewHolder;
import org.jitsi.yundian.meilifang.R;

/**
 * Items are file names; the full path used for loading and for selection is mDirPath + "/" + item.
 */
public class CheckImgAdapter extends CommonAdapter<String> {
    private String mDirPath;
    private Context context;
    /**
     * Preview and Complete are the host screen's buttons; this adapter changes their text, colour
     * and enabled state.
     */
    private TextView Preview;
    private TextView Complete;

    public CheckImgAdapter(Context context, List<String> mDatas, int itemLayoutId,
                           String dirPath, TextView Complete, TextView Preview) {
        super(context, mDatas, itemLayoutId);
        this.mDirPath = dirPath;
        this.context = context;
        this.Complete = Complete;
        this.Preview = Preview;
    }

    @Override
    public void convert(ViewHolder helper, final String item) {
        //设置no_pic
        helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
        //设置no_selected
        helper.setImageResource(R.id.id_item_select, R.drawable.picture_unselected);
        //加载图片
        helper.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item);
        final ImageView mImageView = (ImageView) helper.getView(R.id.id_item_image);
        final ImageView mSelect = (ImageView) helper.getView(R.id.id_item_select);
        // Clears any darkening left on a recycled cell; the check at the end of convert re-applies
        // it for selected images.
        mImageView.setColorFilter(null);
        //设置ImageView的点击事件
        mImageView.setOnClickListener(new View.OnClickListener() {
            //选择，则将图片变暗，反之,则反之
            @Override
            public void onClick(View v) {
                // 已经选择过该图片
                if (CheckImgBean.getImgBean().getListImg().contains(mDirPath + "/" + item)) {
                    // The list entry and mCount are updated separately, so every change must touch
                    // both to keep them equal.
                    CheckImgBean.getImgBean().getListImg().remove(mDirPath + "/" + item);
                    mSelect.setImageResource(R.drawable.picture_unselected);
                    mImageView.setColorFilter(null);
                    CheckImgBean.getImgBean().mCount--;
                    // For example, with 3 selected, a deselect shows 完成(2/5) and 预览(2).
                    Complete.setText("完成" + "(" + CheckImgBean.getImgBean().mCount + "/" + "5" + ")");
                    Preview.setText("预览" + "(" + CheckImgBean.getImgBean().mCount + ")");
                    // At zero selections both buttons are greyed out and disabled, so nothing can
                    // be completed or previewed.
                    if (CheckImgBean.getImgBean().mCount <= 0) {
                        Complete.setTextColor(context.getResources().getColor(R.color.hit));
                        Preview.setTextColor(context.getResources().getColor(R.color.hit));
                        Complete.setEnabled(false);
                        Preview.setEnabled(false);
                    }
                } else {
                    // 未选择该图片,且还未超过设置的数量
                    if (CheckImgBean.getImgBean().mCount < 5) {
                        // The cap is checked against mCount rather than the list size: with 4
                        // selected a tap adds a fifth, and any further tap only shows the toast.
                        CheckImgBean.getImgBean().getListImg().add(mDirPath + "/" + item);
                        mSelect.setImageResource(R.drawable.pictures_selected);
                        mImageView.setColorFilter(Color.parseColor("#77000000"));
                        CheckImgBean.getImgBean().mCount++;
                        Complete.setText("完成" + "(" + CheckImgBean.getImgBean().mCount + "/" + "5" + ")");
                        Preview.setText("预览" + "(" + CheckImgBean.getImgBean().mCount + ")");
                        // Enables both buttons once at least one image is selected, undoing the
                        // disabled state set on deselecting to zero.
                        if (CheckImgBean.getImgBean().mCount > 0) {
                            Complete.setTextColor(context.getResources().getColor(R.color.white));
                            Preview.setTextColor(context.getResources().getColor(R.color.white));
                            Complete.setEnabled(true);
                            Preview.setEnabled(true);
                        }
                    } else {
                        // Shown when five images are already selected; the selection is left
                        // unchanged.
                        T.showShort(context, "最多选取5张图片");
                    }
                }
            }
        });
        // 已经被选择过的图片显示变色
        if (CheckImgBean.getImgBean().getListImg().contains(mDirPath + "/" + item)) {
            // Restores the selected look after the reset at the top of convert, so a reused cell
            // shows the right state for its image.
            mSelect.setImageResource(R.drawable.pictures_selected);
            mImageView.setColorFilter(Color.parseColor("#77000000"));
        }
    }
}
