/*
 * Shows the signed-in user's avatar and nickname from shared preferences and lets the user change
 * either one or sign out. A nickname edit comes back from ModifyAccountActivity and is posted to
 * the server. A picked photo comes back as a Bitmap and is JPEG-compressed to about 100 KB, saved
 * to a file, Base64-encoded and posted. The same compressed bytes, kept in vcardImage, are pushed
 * to the first stored account's avatar operation set on a background thread. Successful server
 * replies update preferences and call MainActivity.clickMyCallBack, while sign-out removes the
 * account chosen in initView and then clears the saved credentials.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.java.sip.communicator.service.protocol.AccountID;
import net.java.sip.communicator.service.protocol.OperationSetAvatar;
import net.java.sip.communicator.service.protocol.ProtocolProviderFactory;
import net.java.sip.communicator.util.account.AccountUtils;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.AndroidGUIActivator;
import org.jitsi.android.gui.MainActivity;
import org.jitsi.android.gui.account.Account;
import org.jitsi.android.gui.util.AppUtils;
import org.jitsi.android.gui.util.BitmapUtils;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.MD5Utils;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.android.gui.util.T;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 我的账户
 */
public class MyAccountActivity extends OSGiActivity implements View.OnClickListener {
    private static final String TAG = MyAccountActivity.class.getSimpleName();
    private final String IMAGE_TYPE = "image/*";
    private final int IMAGE_CODE = 0;   // 这里的IMAGE_CODE是自己任意定义的
    /**
     * Request code that onActivityResult matches to route the edited nickname; the photo picker
     * instead uses the literal 20.
     */
    private final int MODIFY_CODE = 1;

    private ImageView iv_photo;
    private TextView tv_photo;
    private TextView tv_name;
    private TextView tv_choice;
    private TextView tv_image_cancle;
    private LayoutInflater inflater;
    private Context mContext;
    private Bitmap src;
    private Button bt_queit;
    /**
     * File extension of the last file read by getBase64Icon, sent as the upload's type field; it
     * is only assigned inside getBase64Icon, so the icon entry must be built before the type
     * entry.
     */
    private String iconType;
    /**
     * JPEG bytes from the most recent compressImage call; upLoadIcon hands them to the account
     * avatar, so compression must happen before upLoadIcon runs.
     */
    private byte[] vcardImage;
    private JitsiApplication app;
    /**
     * Set in initView; stays null when no account is stored, and removeAccount then removes
     * nothing.
     */
    private AccountID accountID = null;
    private String thumbUploadPath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        app = (JitsiApplication) getApplication();
        mContext = this;
        inflater = LayoutInflater.from(mContext);

        // findView must run first because initView writes into iv_photo and tv_name.
        findView();
        initView();
    }

    /**
     * 初始化
     */
    private void initView() {
        // The cached icon is whatever the server returned on the last successful upload; when it
        // is empty the layout's default image stays.
        if(!TextUtils.isEmpty(getUserSp().getString("icon",""))){
            AppUtils.displayImage(iv_photo, getUserSp().getString("icon",""));
        }

        // The loop runs to the end, so with several stored accounts the last one is kept, whereas
        // upLoadIcon uses the first.
        Iterator<AccountID> i = AccountUtils.getStoredAccounts().iterator();
        while (i.hasNext()) {
            accountID = i.next();
        }

        tv_name.setText(getUserSp().getString("user_name",""));

    }

    /**
     * 实例化并修改组件
     */
    private void findView() {
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
        tv_name = (TextView) findViewById(R.id.tv_name);
        ((TextView) findViewById(R.id.tv_title)).setText("我的账户");
        bt_queit = (Button) findViewById(R.id.btn_queit);

        ((RelativeLayout) findViewById(R.id.rl_photo)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rl_name)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);
        bt_queit.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_name:
                // Passes the current name so the edit screen can prefill it; the new name returns
                // through onActivityResult under MODIFY_CODE.
                startActivityForResult(new Intent(this, ModifyAccountActivity.class).putExtra("user_name", getUserSp().getString("user_name","")), MODIFY_CODE);
                break;
            case R.id.rl_photo:
                Intent it = new Intent(this, SelectPhotoActivity.class);
                it.putExtra("requestType","aarchive");
                // The picker's result arrives under request code 20, the value onActivityResult
                // checks for the photo branch.
                startActivityForResult(it, 20);
                break;
            case R.id.btn_queit:
                app.setLogin(false);
                onRemoveClicked();
                break;
        }
    }

    private void onRemoveClicked() {
        Thread removeAccountThread = new Thread() {
            public void run() {
                removeAccount();
            }
        };
        removeAccountThread.start();

        // The removing of accounts is performed in a separate thread, so we're waiting for
        // the thread to finish here.
        try {
            // join blocks the UI thread until removal finishes, so the credentials are cleared and
            // MainActivity refreshed only after the account is gone; an interruption is rethrown
            // as a RuntimeException.
            removeAccountThread.join();
            SPUtils.saveString(this, "user_phone","");
            SPUtils.saveString(this, "user_pass","");
            SPUtils.saveString(this, "user_name","");
            SPUtils.saveString(this, "meilifang_user_id","");
            MainActivity.clickMyCallBack();
            finish();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Performs the removing of the currently selected account (if any).
     */
    private boolean removeAccount() {
        if (accountID != null)
        {
            ProtocolProviderFactory providerFactory = AccountUtils.getProtocolProviderFactory(accountID.getProtocolName());
            ConfigurationService configService = AndroidGUIActivator.getConfigurationService();
            String prefix = "net.java.sip.communicator.impl.gui.accounts";
            // Collects every property under the accounts prefix; each value holds an account
            // unique ID that is compared below.
            List<String> accounts = configService.getPropertyNamesByPrefix(prefix, true);
            // 删除本地xml里保存的accountID
            for (String accountRootPropName : accounts)
            {
                String accountUID = configService.getString(accountRootPropName);
                // Only the first matching entry is cleared, and setting it to null deletes it from
                // the configuration.
                if (accountUID.equals(accountID.getAccountUniqueID()))
                {
                    configService.setProperty(accountRootPropName, null);
                    break;
                }
            }

            // 删除protocolProviderFactory里缓存的accountID
            return providerFactory.uninstallAccount(accountID);
        } else
        {
            // No stored account was found in initView, so there is nothing to uninstall.
            return false;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Any other result, such as the user backing out, is only logged.
        if (resultCode == RESULT_OK) {
            if (requestCode == MODIFY_CODE) {
                String name = data.getStringExtra("name");
                // The label changes before the server confirms, so it shows the new name even if
                // the request later fails.
                tv_name.setText(name);
                requestNameData(name);
            } else if (requestCode == 20) {
                // The picked image comes back as a parcelable Bitmap under the data key rather
                // than a file path, so the Bitmap overload of init is used.
                src = (Bitmap) data.getExtras().getParcelable("data");
                iv_photo.setImageDrawable(new BitmapDrawable(src));
                init(src);
            }
        } else {
            Log.e("", "ActivityResult resultCode error");
        }
    }

    /**
     * Saves the picked Bitmap as a compressed file and uploads it; any exception is only printed,
     * so the preview set just before stays either way.
     */
    private void init(Bitmap bitmap) {
        try {
            thumbUploadPath = getThumbUploadPath(bitmap, 200);  // 裁剪图片
            upLoadIcon(thumbUploadPath);    // 上传图片
            Log.i("", " 保存到该路径 = " + thumbUploadPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the path overload, this does not rescale: it only JPEG-compresses (which also
     * refreshes vcardImage) and saves under a name built from the MD5 of the current timestamp,
     * the returned string being used as the file path.
     */
    private String getThumbUploadPath(Bitmap bitmap, int bitmapMaxWidth) throws Exception {
        Bitmap compressedBitmap = compressImage(bitmap);
        Log.i("", "bitmap = " + compressedBitmap);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        return BitmapUtils.saveImg(this, compressedBitmap,MD5Utils.md5(timeStamp));
    }

    private void requestNameData(String name) {
        // The stored phone and password are sent with every request; the reply is handled by
        // SubmitUserNameHandler.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("phone", getUserSp().getString("user_phone",""));
        map.put("password", getUserSp().getString("user_pass",""));
        map.put("name", name);
        HttpUtils.post(this, "http://203.0.113.1:5050/beauty/submitUserName.html", map, new SubmitUserNameHandler());
    }

    /**
     * Parses the JSON reply: status "0" shows the server's reason as a toast, status "1" caches
     * the returned name and refreshes MainActivity; any other status or malformed JSON only prints
     * a stack trace.
     */
    private class SubmitUserNameHandler extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            // A null body is ignored.
            if (bytes != null) {
                Log.i("Request Date : ", new String(bytes));
                try {
                    JSONObject resultObj = new JSONObject(new String(bytes));
                    if ("0".equals(resultObj.getString("status"))) {
                        T.showShort(MyAccountActivity.this, resultObj.getString("reason"));
                    } else if ("1".equals(resultObj.getString("status"))) {
                        L.i("修改昵称成功"); // 缓存
                        // The cached name is the value echoed by the server, not the locally typed
                        // one.
                        SPUtils.saveString(MyAccountActivity.this,"user_name",resultObj.getString("name"));
                        MainActivity.clickMyCallBack();    // 更新
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            // Failures only log the body; nothing is shown, and the label keeps the unconfirmed
            // name.
            if (bytes != null) {
                Log.i("Request Date : ", new String(bytes));
            }
        }
    }

    /**
     * File-path variant: scales the image to width 100, uploads it, then displays the saved
     * thumbnail through ImageLoader with RGB_565 and memory and disk caching instead of holding a
     * full-size Bitmap.
     */
    private void init(String path) {
        try {
            String thumbUploadPath = getThumbUploadPath(path, 100);
            upLoadIcon(thumbUploadPath);
            Log.i("", " 保存到该路径 = " + thumbUploadPath);
            // 不直接使用bitmap是因为图片不缩放的话，显示像素太高，很占内存

            ImageLoader.getInstance().displayImage("file://" + thumbUploadPath, iv_photo, new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_loading_default)
                    .showImageOnFail(R.drawable.ic_loading_default).showImageForEmptyUri(R.drawable.ic_loading_default)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisc(true).build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void upLoadIcon(String path) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("phone",  getUserSp().getString("user_phone",""));
        map.put("password", getUserSp().getString("user_pass",""));
        // getBase64Icon reads the file and sets iconType, so it is evaluated before the type entry
        // is added; an empty path puts a null icon.
        map.put("icon", getBase64Icon(path));
        map.put("type",iconType);
        HttpUtils.post(MyAccountActivity.this, "http://203.0.113.1:5050/beauty/submitUserIcon.html", map, new SubmitUserIconHandler());

        // 同时更新第一个账户的头像
        Iterator<AccountID> i = AccountUtils.getStoredAccounts().iterator();

        // Only the first stored account's avatar is updated here.
        final AccountID accountID = i.hasNext() ? i.next() : null;
        if (accountID != null){
            Account acc = new Account(accountID, AndroidGUIActivator.bundleContext, MyAccountActivity.this);
            final OperationSetAvatar avatarOpSet = acc.getAvatarOpSet();
            if (avatarOpSet != null){
                try {
                    // vcardImage holds the bytes from compressImage inside getThumbUploadPath;
                    // copying it to a local fixes the array the thread will send.
                    if (vcardImage!=null){
                        final byte[] rawImage = vcardImage;
                        // setAvatar runs on its own thread so the activity does not wait on it.
                        Thread thread = new Thread(new Runnable(){
                            @Override
                            public void run() {
                                avatarOpSet.setAvatar(rawImage);
                        }});
                        thread.start();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same reply format as SubmitUserNameHandler, but status "1" caches the returned icon value,
     * which initView displays next time.
     */
    private class SubmitUserIconHandler extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            if (bytes != null) {
                Log.i("Request Date : ", new String(bytes));
                try {
                    JSONObject resultObj = new JSONObject(new String(bytes));
                    if ("0".equals(resultObj.getString("status"))) {
                        T.showShort(MyAccountActivity.this, resultObj.getString("reason"));
                    } else if ("1".equals(resultObj.getString("status"))) {
                        L.i("头像上传成功"); // 缓存
                        SPUtils.saveString(MyAccountActivity.this,"icon",resultObj.getString("icon"));
                        MainActivity.clickMyCallBack();    // 更新
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            if (bytes != null) {
                Log.i("Request Date : ", new String(bytes));
            }
        }
    }

    /**
     * Two-pass decode: the first pass reads only the dimensions, the second decodes subsampled,
     * then the result is scaled to exactly bitmapMaxWidth wide with proportional height,
     * compressed and saved.
     */
    private String getThumbUploadPath(String oldPath, int bitmapMaxWidth) throws Exception {
        // 先处理缩略图和保存统一化
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in.
        BitmapFactory.decodeFile(oldPath, newOpts);// 此时返回bitmap为null

        int nh =  newOpts.outHeight;
        int nw =  newOpts.outWidth;
        int newWidth = bitmapMaxWidth;
        // Integer arithmetic truncates: a 3000x4000 image with width 100 gives 100*4000/3000 =
        // 133.
        int newHeight = newWidth * nh / nw;
        // Calculate inSampleSize
        newOpts.inSampleSize = calculateInSampleSize(newOpts, bitmapMaxWidth, newHeight);
        // Decode bitmap with inSampleSize set
        newOpts.inJustDecodeBounds = false;
        // Decoded at roughly 1/inSampleSize of the original size in each dimension.
        Bitmap bitmap = BitmapFactory.decodeFile(oldPath, newOpts);  // 此时返回的bitmap已经经过压缩了

        // Scales to the exact target size with filtering off.
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight,false);

        //进行有效压缩
        Bitmap  compressedBitmap = compressImage(newBitmap);
        Log.i("", "bitmap = " + compressedBitmap);

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return BitmapUtils.saveImg(this, compressedBitmap,MD5Utils.md5(timeStamp));
    }

    // 经过此操作，图片会模糊，还有锯齿现象，而打电话上传(vcardImage)可根据服务器要求进行压缩,建议本地保存不做缩略图
    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        // Divides the smaller side by its target: for 3000x4000 with targets 100x133, width is not
        // greater than height, so the result is round(3000/100) = 30.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within both targets keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * 对上传的图片进行压缩
     *
     * @param image 想要压缩的图片bitmap格式
     * @return 压缩过的bitmap
     */
    private Bitmap compressImage(Bitmap image) {
        // Encodes at quality 80 first; if the result exceeds 100 KB it re-encodes at 90, 80, 70
        // and so on in steps of 10 until it fits. Because of integer division, anything under 101
        // KB passes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        /**
         * Bitmap.CompressFormat提供格式PNG、JPG、WEBP 100表示不压缩
         */
        image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        int options = 100;
        // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
        while (baos.toByteArray().length/1024 > 100) {
            options -= 10;
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        // The final JPEG bytes are kept for the avatar upload in upLoadIcon.
        vcardImage = baos.toByteArray();
        // 此处是把压缩后的bitmap转换成要返回去的bitmap
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // Decoding the JPEG bytes back yields a Bitmap that carries the compression loss, and that
        // Bitmap is what gets saved.
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * Reads the whole file into one array sized by its length and returns it Base64-encoded; an
     * empty path or an I/O error returns null and leaves iconType unchanged.
     */
    private String getBase64Icon(String path) {
        if(!TextUtils.isEmpty(path)){
            File f = new File(path);
            try {
                FileInputStream fis = new FileInputStream(f);
                byte[] b = new byte[(int) f.length()];
                fis.read(b);
                fis.close();
                // The type is the text after the last dot, for example "jpg" for a.jpg; with no
                // dot, lastIndexOf gives -1 and the whole path is used.
                iconType = path.substring(path.lastIndexOf(".")+1);
                Log.i("", " 图片后缀： " + iconType);

                return Base64.encodeToString(b, Base64.DEFAULT);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
