/*
 * Shows a vertical list of images described by a JSON array whose entries carry imageUrl and
 * imageWidth. When the screen width exceeds an entry's imageWidth, the image goes through
 * AppUtils.displayImage. Otherwise it goes through the universal image loader, whose completion
 * listener hands the loaded bitmap to initBitmap, which rescales it to the screen width before it
 * is shown. The scale fields are state shared by every load and are overwritten on each
 * completion.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONArray;
import org.json.JSONException;

public class TopicReplyImageAdapter extends BaseAdapter {
	private static final String tag = "TopicReplyImageAdapter";
	private Context mContext;
	private LayoutInflater inflater;
	private JSONArray array;
	private JitsiApplication app;
	/**
	 * Working values for initBitmap only; each completed load overwrites them.
	 */
	private int targetWidth,targetHeight;
	private float scaleX, scaleY;
	public TopicReplyImageAdapter(Context mContext, JSONArray array,
			JitsiApplication app) {
		this.mContext = mContext;
		this.array = array;
		this.app = app;
		inflater = LayoutInflater.from(this.mContext);
	}

	@Override
	public int getCount() {
		return array.length();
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
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_question_imageview,
					null);
			holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_item);
			convertView.setTag(R.id.tag_holder, holder);
		} else {
			holder = (Holder) convertView.getTag(R.id.tag_holder);
		}
		try {
			// imageWidth is parsed from a string. A NumberFormatException is not a JSONException,
			// so it leaves getView uncaught. Example with a 1080-pixel screen: width 800 takes the
			// AppUtils path, while width 1200 takes the loader path below.
			if(this.app.getWidth()>Integer.parseInt(array.getJSONObject(position).getString("imageWidth"))){
				AppUtils.displayImage(holder.iv_image, array.getJSONObject(position).getString("imageUrl"));
			}else{
					// The same placeholder serves for loading, failure and an empty URI.
					// IN_SAMPLE_INT decodes at a power-of-two-or-integer subsample, RGB_565 uses
					// two bytes per pixel, and results are cached in memory and on disk.
					ImageLoader.getInstance().displayImage(array.getJSONObject(position).getString("imageUrl"), holder.iv_image,new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_loading_default)
				.showImageOnFail(R.drawable.ic_loading_default)
						.showImageForEmptyUri(R.drawable.ic_loading_default)
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.cacheInMemory(true)
						.cacheOnDisc(true).build(),new MyImageLoadingListener(holder.iv_image)
				);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private class Holder {
		ImageView iv_image;
	}

	/**
	 * Only completion does anything; a failed or cancelled load keeps whatever the display options
	 * put in the view.
	 */
	private class MyImageLoadingListener implements ImageLoadingListener{

		private ImageView iv_icon;
		
		public MyImageLoadingListener(ImageView iv) {
			this.iv_icon=iv;
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Replaces the bitmap the loader set with a copy scaled to the screen width.
			iv_icon.setImageDrawable(initBitmap(loadedImage));
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}
		
	}
	/**
	 * scaleX fits the width to the screen. If the bitmap is shorter than the screen, scaleY equals
	 * scaleX so the aspect ratio is kept; otherwise the height is fitted to the screen on its own.
	 * On a 1080x1920 screen: 1200x800 gives 0.9/0.9 and becomes 1080x720, while 1200x2400 gives
	 * 0.9/0.8 and becomes 1080x1920.
	 */
	private BitmapDrawable initBitmap(Bitmap bitmap) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		targetWidth = this.app.getWidth();
		targetHeight = this.app.getHeight();
		scaleX = ((float) targetWidth) / width;
		if(height<this.app.getHeight()){
			scaleY = scaleX;
		}else{
			scaleY = ((float) targetHeight) / height;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scaleX, scaleY);
		// The final true applies bilinear filtering while scaling.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);

		return new BitmapDrawable(resizedBitmap);
	}
}
