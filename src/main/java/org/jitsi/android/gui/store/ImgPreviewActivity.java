/*
 * Shows a full-window, slightly see-through pager of images that the user leaves with a back label
 * or the back key. onCreate sets the layout first, then resizes the window, binds the views and
 * fills the pager, because the view lookups need the inflated layout. The images come from the
 * list held by CheckImgBean.getImgBean(), and one empty ImageView is made for each entry.
 * PictureAdatper receives both lists, so they always have the same length.
 */
package org.jitsi.android.gui.store;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jitsi.yundian.meilifang.R;

public class ImgPreviewActivity extends Activity{
    
    private TextView img_preview_top_back;
    
    private PictureAdatper imgGalleryAdapter;
    private ViewPager img_preview_gallery;
    private List<ImageView> imageList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.img_preview);
        setWindow();
        initView();
        setData();
    }
    
    /**
     * Stretches the window to its parent's full width and height and sets its alpha to 0.9, so
     * whatever lies beneath shows faintly through.
     */
    private void setWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.FILL_PARENT;
        wl.height = WindowManager.LayoutParams.FILL_PARENT;
        wl.alpha = 0.9f;
        window.setAttributes(wl);
    }

    private void initView() {
        img_preview_gallery = (ViewPager) findViewById(R.id.img_preview_gallery);
        
        img_preview_top_back = (TextView) findViewById(R.id.img_preview_top_back);

        img_preview_top_back.setOnClickListener(new ViewClick());
    }

    /**
     * Reuses imageList when it already exists and clears it first, so a second call does not pile
     * up stale views. The loop reads the list size on each pass, so three entries yield three
     * full-size ImageViews.
     */
    private void setData() {
        if (imageList == null) {
            imageList = new ArrayList<ImageView>();
        } else {
            imageList.clear();
        }
        for (int i = 0; i < CheckImgBean.getImgBean().getListImg().size(); i++) {
            ImageView iv_image = new ImageView(this);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            iv_image.setLayoutParams(layoutParams);
             
            imageList.add(iv_image);

        }

        imgGalleryAdapter = new PictureAdatper(this, CheckImgBean.getImgBean()
                .getListImg(), imageList);
        img_preview_gallery.setAdapter(imgGalleryAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imgGalleryAdapter = null;
        img_preview_gallery = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the screen. Repeats from a held key (repeat count
        // above zero) and all other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    
    
    class ViewClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.img_preview_top_back:
                finish();
                break;

            default:
                break;
            }
        }
    }


}
