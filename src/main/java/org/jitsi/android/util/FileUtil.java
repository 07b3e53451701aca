/*
 * Stores and loads the app's chat media on disk. getDir picks a folder under external storage, or
 * the app cache when storage is not mounted, and every save and load method resolves its file
 * through it. Incoming images are copied byte for byte, then decoded with a height cap by
 * getMaxSizeBitmap and shrunk by scaleImage into a thumbnail saved beside the original under the
 * ImageSuffix endings. Audio helpers create a timestamp-named file and drive a caller-owned
 * MediaRecorder, which needs startCreateAmr before stopCreateAmr. Other helpers downsample
 * avatars, build a grayscale copy through a cache file and form a vcard image URL.
 */
package org.jitsi.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jitsi.android.JitsiApplication;

public class FileUtil {

    /**
     * 音频文件夹
     */
    public static final String AUDIO_DIR = "weappaudios";

    /**
     * 本地图片文件夹
     */
    public static final String IMAGES_DIR = "weappimages";

    /**
     * 消息接收图片文件夹
     */
    public static final String RECEIVER_DIR = "weappreceiver";

    /**
     * 文件目录
     */
    public static final String FILE_DIR="weappfiles";

    /**
     * 缓存文件夹
     */
    public static final String CACHE_DIR = "weappcache";

    /**
     * Appended to the millisecond timestamp that createNewAmr uses as the recording's file name.
     */
    static final String AUDIO_SUFFIX = ".amr";

    /**
     * Longest side, in pixels, a thumbnail may have after scaleImage; being a float, the ratios
     * computed there use floating-point division instead of truncating to 0.
     */
    private static final float SIDE_MAX = 140;
    /**
     * Target heights for downsampled decoding: getMaxSizeBitmap divides the real height by
     * MAX_HEIGHT, the avatar decoders by AVATAR_MAX_HEIGHT. Both are mutable statics, so a change
     * affects every later decode in the process.
     */
    public static long MAX_HEIGHT = 800;
    public static long AVATAR_MAX_HEIGHT = 100;

    /**
     * Endings appended to a bare image name: RAW marks the full copy and THUMBNAIL the scaled one,
     * so both files of one picture share a base name.
     */
    public enum ImageSuffix{
        RAW(".png"), THUMBNAIL("_s.png");

        private final String value;

        private ImageSuffix(String value){
            this.value = value;
        }
        /**
         * @return the value
         */
        public String getValue() {
            return value;
        }

    }

    /**
     * 获取文件夹文件
     *
     * @param dirName
     * @param name
     * @return
     */
    public static File getFileInDir(String dirName, String name) {
        // Resolves name inside the folder chosen by getDir, so without external storage the file
        // lands directly in the cache directory and dirName has no effect.
        return new File(getDir(dirName), name);
    }

    /**
     * 返回文件夹
     *
     * @param name
     * @return
     */
    public static File getDir(String name) {
        File f;
        // 判断SD卡是否存在，并且是否具有读写权限
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // mkdirs creates the weapp folder and any other missing parents together with the
            // named one.
            f = new File("sdcard/weapp/" + name);
            if (!f.exists()) {
                f.mkdirs();
            }
        } else {
            // 获得缓存目录
            f = JitsiApplication.getInstance().getCacheDir();
        }
        return f;
    }

    /**
     * 开始
     *
     * @param f
     */
    public static void startCreateAmr(File f,MediaRecorder mMediaRecorder) {
        // MediaRecorder needs this order: source, then output format, then encoder and output
        // file, then prepare before start; another order throws IllegalStateException. Failures
        // are only printed, leaving the recorder unstarted and still owned by the caller.
        try {
            // 设置音频录入源
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            // 设置输出格式
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);

            // 设置音频编码
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mMediaRecorder.setOutputFile(f.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止
     */
    public static void stopCreateAmr(MediaRecorder mMediaRecorder) {
        // stop throws if the recorder never started, and release is then skipped; after release
        // the recorder cannot be reused, so each recording needs a new MediaRecorder.
        mMediaRecorder.stop();
        mMediaRecorder.release();
    }

    /**
     * 创建新文件
     *
     * @return
     */
    public static File createNewAmr() {
        // The name is the current millisecond count plus ".amr"; createNewFile leaves an existing
        // file alone, so two calls in the same millisecond return the same path.
        File amrFile = new File(getDir(AUDIO_DIR), System.currentTimeMillis()
                + "" + AUDIO_SUFFIX);
        try {
            amrFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return amrFile;
    }


    /**
     * Returns ".jpeg" if the name matches no known image type.
     *
     * @param file
     * @return
     */
    public static String getImageType(File file) {
        // Matching is case-insensitive and checks only the final letters, not a dot, so
        // "photo.JPG" gives ".jpg" while a name ending in "jpeg" falls through to the default.
        String fileName = file.getName();
        fileName = fileName.toLowerCase();
        if (fileName.endsWith("jpg")) {
            return ".jpg";
        } else if (fileName.endsWith("png")) {
            return ".png";
        } else if (fileName.endsWith("gif")) {
            return ".gif";
        } else if (fileName.endsWith("bmp")) {
            return ".bmp";
        }
        return ".jpeg";

    }

    /**
     * Copies the stream into IMAGES_DIR/imageName, replacing any existing file. The
     * try-with-resources closes both streams, the caller's inputStream included; on failure the
     * trace is printed and dst is still returned, possibly empty or partial.
     */
    private static File createImgByInputStream(String imageName, InputStream inputStream) {

        File dst = new File(getDir(IMAGES_DIR),imageName);
        try (inputStream; OutputStream out = new FileOutputStream(dst)) {
            // buffer
            byte buffer[] = new byte[1024]; // 创建大小为1024字节的缓冲区
            int length;
            // read gives -1 only at end of stream; writing just length bytes keeps stale buffer
            // contents out of the file after a short final read.
            while ((length = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length); // 将buffer中的数据写到创建好的文件中
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dst;
    }

    /**
     * 保存聊天图片，以及它的缩略图
     *
     * @param inputStream 图片数据
     * @param imageName   不带后缀的文件名
     * @return 原图文件
     */
    public static File saveLocalChatImageByStream(InputStream inputStream, String imageName) {
        // The copy gets the RAW ending whatever the stream's real encoding; BitmapFactory decodes
        // by content, so reading it back still works.
        File image = createImgByInputStream(imageName + ImageSuffix.RAW.getValue(), inputStream);
        // A null result means the copy could not be decoded; then no thumbnail is written and only
        // the raw file is returned.
        Bitmap maxSizeBitmap = getMaxSizeBitmap(image);
        if (maxSizeBitmap != null) {
            // The thumbnail comes from the height-capped decode, not the full file, and is written
            // as PNG because its name ends in "png"; both bitmaps are recycled afterwards since
            // neither is returned.
            Bitmap scale = scaleImage(maxSizeBitmap);
           saveToLocal(imageName + ImageSuffix.THUMBNAIL.getValue(), scale);
            if (!scale.isRecycled()) {
                scale.recycle();
            }
            if (!maxSizeBitmap.isRecycled()) {
                maxSizeBitmap.recycle();
            }
        }
        return image;
    }


    /**
     * 保存图片到本地
     *
     * @param path   文件名
     * @param bitmap
     * @return
     */
    public static File saveToLocal(String path, Bitmap bitmap) {
        // Writes into IMAGES_DIR under the given name, truncating earlier content; quality 100 is
        // the highest JPEG setting and PNG ignores it.
        File file = new File(getDir(IMAGES_DIR),path);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // The format follows the name's ending: PNG for "png", JPEG otherwise. Errors are
            // printed and the File is returned either way.
            try (OutputStream fos = new FileOutputStream(file)) {
                if (path.toLowerCase().endsWith("png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 获取聊天压缩后的图片Bitmap
     *
     * @param imageName
     * @return
     */
    public static Bitmap getLocalChatImageBy(String imageName, ImageSuffix imageSuffix) {
        // Reads from IMAGES_DIR, where saveLocalChatImageByStream writes; null when the file is
        // missing, otherwise the height-capped decode, which is itself null for undecodable data.
        File image = new File(getDir(IMAGES_DIR), imageName + imageSuffix.getValue());
        return image.exists() ? getMaxSizeBitmap(image) : null;
    }

    /**
     * 获取聊天接收的压缩后的图片Bitmap
     *
     * @param imageName
     * @return
     */
    public static Bitmap getRecieveLocalChatImageBy(String imageName, ImageSuffix imageSuffix) {
        // Same lookup as getLocalChatImageBy, but in RECEIVER_DIR.
        File image = new File(getDir(RECEIVER_DIR), imageName + imageSuffix.getValue());
        return image.exists() ? getMaxSizeBitmap(image) : null;
    }

    public static Bitmap getRealChatImageBy(String path) {
        // Takes a full path rather than a name resolved through getDir.
        File image = new File(path);
        return image.exists() ? getMaxSizeBitmap(image) : null;
    }

    /**
     * 获取接收的聊天图片路径
     *
     * @param imageName
     * @return
     */
    public static String getLocalChatImageUriBy(String imageName, ImageSuffix imageSuffix) {
        // Gives the absolute path instead of a bitmap, or null when the file is not in
        // RECEIVER_DIR.
        File image = new File(getDir(RECEIVER_DIR), imageName + imageSuffix.getValue());
        return image.exists() ? image.getAbsolutePath() : null;
    }
    /**
     * 获取接收聊天的图片Bitmap
     *
     * @param imageName
     * @param endfix        后缀名
     * @return
     */
    public static Bitmap getRecieveLocalChatImageBy(String imageName,
                                                    String endfix) {
        // Overload taking a free-form ending such as ".jpg" instead of an ImageSuffix; the ending
        // is appended as is.
        File image = new File(getDir(RECEIVER_DIR), imageName + endfix);
        return image.exists() ? getMaxSizeBitmap(image) : null;
    }


    /**
     * 通过文件名称获取Bitmap
     * @param imageName
     * @return
     */
    public static Bitmap getLocalImageBy(String imageName) {
        // imageName is used as a complete path, not joined to any getDir folder.
        File image = new File(imageName);
        return image.exists() ? getMaxSizeBitmap(image) : null;
    }

    /**
     * Fits the image in a SIDE_MAX square keeping its aspect ratio: each side over the limit gets
     * its own ratio and the smaller wins. For 280x140 the ratios are 0.5 and 1, giving 140x70;
     * images within 140 on both sides keep scale 1 and are copied at full size.
     */
    private static Bitmap scaleImage(Bitmap bitMap) {
        int bitmapSrcW = bitMap.getWidth();
        int bitmapSrcH = bitMap.getHeight();
        float scalW = 1;
        float scalH = 1;
        if (bitmapSrcW > SIDE_MAX) {
            scalW = SIDE_MAX / bitmapSrcW;
        }
        if (bitmapSrcH > SIDE_MAX) {
            scalH = SIDE_MAX / bitmapSrcH;
        }
        float scale = scalW > scalH ? scalH : scalW;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitMap, 0, 0, bitmapSrcW, bitmapSrcH,
                matrix, true);
    }


    /**
     * Crops the top-left square whose side is the shorter dimension and rounds its corners with
     * radius 10 px: a white rounded rectangle is drawn first, then SRC_IN keeps bitmap pixels only
     * where that shape is opaque, leaving the corners transparent.
     */
    private static Bitmap toRoundCorner(Bitmap bitmap) {
        int edge = (bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight()
                : bitmap.getWidth());
        Bitmap output = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, edge, edge);
        RectF rectF = new RectF(rect);
        final float roundPx = 10;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect,rect, paint);
        return output;
    }

    /**
     * 图片不许超过最大值
     *
     * @param f
     * @return
     */
    private static Bitmap getMaxSizeBitmap(File f) {
        // Two-pass decode: inJustDecodeBounds fills outHeight without allocating pixels, then the
        // real decode uses inSampleSize. For a 2000 px tall image 2000/800 = 2.5 truncates to 2,
        // about halving each side; below 800 px the quotient 0 is raised to 1, meaning no
        // downsampling. An unreadable file gives outHeight -1, also 1, and the second decode
        // returns null.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);

        options.inJustDecodeBounds = false;
        int be = (int) (options.outHeight / (float) MAX_HEIGHT);
        if (be <= 0)
            be = 1;
        options.inSampleSize = be;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    }



    /**
     * Same two-pass scheme against AVATAR_MAX_HEIGHT: a 450 px tall image gives 450/100 = 4.5, so
     * inSampleSize 4.
     */
    public static Bitmap getAvatarMaxSizeBitmap(File f) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);

        options.inJustDecodeBounds = false;
        int be = (int) (options.outHeight / (float) AVATAR_MAX_HEIGHT);
        if (be <= 0)
            be = 1;
        options.inSampleSize = be;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    }

    /**
     * Byte-array twin of getAvatarMaxSizeBitmap; photoDatas is decoded twice, for bounds and then
     * pixels, and must hold the whole encoded image.
     */
    public static Bitmap getAvatarBitmapByByte(byte[] photoDatas){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(photoDatas,0,photoDatas.length,options);

        options.inJustDecodeBounds = false;
        int be = (int) (options.outHeight / (float) AVATAR_MAX_HEIGHT);
        if (be <= 0)
            be = 1;
        options.inSampleSize = be;
        return BitmapFactory.decodeByteArray(photoDatas,0,photoDatas.length,options);
    }



    /**
     * Draws the source through a colour matrix with saturation 0, which maps every pixel to its
     * grey level, writes the result as JPEG to CACHE_DIR/descfile and returns a fresh decode of
     * that file. Any failure, including a write error, is printed and yields null.
     */
    public static Bitmap getGrayBitmap(Bitmap bitmap, String descfile) {
        Bitmap grayBitmap = null;

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap grayImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(grayImg);
            Paint paint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
                    colorMatrix);
            paint.setColorFilter(colorMatrixFilter);
            canvas.drawBitmap(bitmap, 0, 0, paint);

            File grayFile = FileUtil.getFileInDir(CACHE_DIR, descfile);

            try (FileOutputStream out = new FileOutputStream(grayFile)) {
                grayImg.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
            grayBitmap = BitmapFactory.decodeFile(grayFile.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return grayBitmap;
    }

    /**
     * Builds the vcard image URL by placing user_id, unchanged, between a fixed server prefix and
     * ".png".
     */
    public static String getVcardByUserId(String user_id){
        return "http://203.0.113.1:9090/vcard/"+user_id+".png";
    }

}
