/*
 * Turns a picker or camera result into a displayable bitmap and records the picture's file path in
 * the application's sendPicPath. For a gallery pick the selected content is first copied into the
 * app's image folder through FileUtil; for a camera shot the caller's imgFile is read. Either file
 * is then decoded at half resolution and turned upright by rotateImage from its EXIF orientation.
 */
package org.jitsi.android.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.jitsi.android.JitsiApplication;

public class PrepareImageUtil {

	/**
	 * Request codes the caller must pass; any other value yields a null bitmap and sets
	 * sendPicPath to null.
	 */
	private static final int ACTIVITY_PICKLOCAL = 0;
	private static final int ACTIVITY_PICKCAMERA = 1;

	public static Bitmap PrepareImage(Context mContext,final int requestCode,final Intent data,final File imgFile) {
		String photopathString = null;
		Bitmap mbitmap = null;
		if (requestCode == ACTIVITY_PICKLOCAL) {
			// 获取本地图片
			try {
				Uri selectedImage = data.getData();
				InputStream imageStream = mContext.getContentResolver().openInputStream(selectedImage);

				// Copying first gives a real file path, which ExifInterface in rotateImage needs;
				// the copy is named from the current milliseconds and also gets a thumbnail.
				File file = FileUtil.saveLocalChatImageByStream(imageStream,System.currentTimeMillis() + "");
				Log.i("PrepareImage","image file path :  "+file.getAbsolutePath());
				photopathString = file.getAbsolutePath();
				InputStream is = new FileInputStream(photopathString);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A half-size RGB_565 decode needs about an eighth of the memory of a full
				// ARGB_8888 one: a quarter of the pixels at two bytes each instead of four.
				opts.inTempStorage = new byte[150 * 1024];
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				opts.inSampleSize = 2;			
				mbitmap=BitmapFactory.decodeStream(is, null, opts);
				mbitmap=rotateImage(photopathString,mbitmap,opts);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == ACTIVITY_PICKCAMERA) {
			try {
				photopathString = imgFile.getAbsolutePath();
				InputStream is = new FileInputStream(photopathString);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inTempStorage = new byte[150 * 1024];
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				opts.inSampleSize = 2;
				mbitmap=BitmapFactory.decodeStream(is, null, opts);
				mbitmap=rotateImage(photopathString,mbitmap,opts);
				is.close();
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		// Set on every call, so it holds the path reached before any failure, or null.
		JitsiApplication.getInstance().sendPicPath = photopathString;
        return mbitmap;
	}

	/**
	 * Maps EXIF orientation to 90, 180 or 270 degrees; other values, mirrored ones and a missing
	 * tag included, mean no rotation and the input is returned as is. When rotating, a new bitmap
	 * is built from the opt.outWidth by opt.outHeight region and the input is recycled. A negative
	 * size in opt, as BitmapFactory leaves after a failed decode, returns null; unreadable EXIF
	 * returns the input unchanged.
	 */
	public static Bitmap rotateImage(String path,Bitmap bitmap,BitmapFactory.Options opt){
		try {
			Bitmap returnBmp =null;
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);
			int degrees = 0;
			switch(orientation){
				case ExifInterface.ORIENTATION_ROTATE_90:
					  degrees = 90;
					  break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					  degrees = 180;
					  break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					  degrees = 270;
					  break;
				default:
					break;
			}
			if(opt.outWidth < 0 || opt.outHeight < 0){
				return null;
			}else{
				if(degrees>0&&bitmap!=null){
					Matrix m = new Matrix();
					m.setRotate(degrees);				   
				    returnBmp = Bitmap.createBitmap(bitmap, 0, 0, opt.outWidth, opt.outHeight, m, true);			   
				}				 
			}
		 	if(returnBmp!=null){
		 		bitmap.recycle();
		 		bitmap=returnBmp; 
		 	}
		  
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
		return bitmap;		
	  }  
}
