/*
 * Shows a server web page inside a WebView, picking the page and its parameters from the launching
 * intent, and lets that page upload an image through the system file chooser. onCreate reads the
 * extras, then runs findView, setWebView and postData in that order, because postData posts into
 * the WebView that the first two look up and configure. Page loads go through WebClient and
 * progress drives the progress bar through ChromeClient. A file request from the page parks its
 * callback in mUploadMessage until onActivityResult answers it with the picked Uri or null.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.L;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;

public class RegistWebActivity extends OSGiActivity implements View.OnClickListener {
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Extras copied in onCreate; any of them is null when the caller did not set it.
	 */
	private String type;
	private String params;
	private String top_id;
	private String project_id;
	private String gift_id;
	private Context mContext;
	private static final String TAG = "RegistWebActivity";
	private JitsiApplication app;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_web);
		app = (JitsiApplication) getApplication();
		mContext = this;
		type = getIntent().getStringExtra("type");
		top_id = getIntent().getStringExtra("top_id");
		project_id = getIntent().getStringExtra("project_id");
		gift_id = getIntent().getStringExtra("gift_id");
		findView();
		setWebView();
		postData();
	}
	/**
	 * Chooses the page by first match. A non-empty top_id wins over type, then the two detail
	 * types are checked. Any other type falls to the registration branch, where only "artificer"
	 * or "shop" sets a URL. The chosen values go into one JSON object that is URL-encoded and sent
	 * as the single form field token in a POST body.
	 */
	private void postData(){
		String url = "";
		Map<String, Object> map = new HashMap<String, Object>();
		if(!TextUtils.isEmpty(top_id)){
			((TextView)findViewById(R.id.tv_title)).setText("信息详情");
			url = "http://203.0.113.1:5050/beauty/topView.html";
			map.put("top_id", top_id);
		}else if ("DiscountDetailsActivity".equals(type)){
			((TextView)findViewById(R.id.tv_title)).setText("信息说明");
			url = "http://203.0.113.1:5050/beauty/discountContentInfo.html";
			map.put("project_id", project_id);
		}else if ("MyCouponActivity".equals(type)){
			((TextView)findViewById(R.id.tv_title)).setText("我的礼品详情");
			url = "http://203.0.113.1:5050/beauty/userGiftInfo.html";
			map.put("gift_id", gift_id);
			// The coupon branch reads the stored credentials through SPUtils, while the
			// registration branch reads the same keys from getUserSp; both end up as phone and
			// password in the JSON.
			map.put("phone", SPUtils.getString(mContext, "user_phone"));
			map.put("password", SPUtils.getString(mContext, "user_pass"));
		}else{
			map.put("phone", getUserSp().getString("user_phone", ""));
			map.put("password", getUserSp().getString("user_pass", ""));
			if(type.equals("artificer")){
				url = "http://203.0.113.1:5050/beauty/artificerRegister.html";
				((TextView)findViewById(R.id.tv_title)).setText("技师注册");
			}else if (type.equals("shop")){
				((TextView)findViewById(R.id.tv_title)).setText("商家注册");
				url = "http://203.0.113.1:5050/beauty/shopRegister.html";
			}			
		}
		// token_time is added in every branch, so each request carries the current time in
		// milliseconds. For example, top_id "7" gives a body of token= followed by the encoded
		// form of a JSON object holding top_id "7" and token_time, with { becoming %7B and quotes
		// becoming %22.
		map.put("token_time", System.currentTimeMillis());
		Gson gson = new Gson();
		String parmas = gson.toJson(map);
		String paramsHttpUrl = "token="+Uri.encode(parmas);
		L.i("Http Url: "+url);
		// The URL passes through HttpUtils.url before loading, and the body is turned into UTF-8
		// bytes because postUrl takes a byte array.
		webView.postUrl(HttpUtils.url(url), EncodingUtils.getBytes(paramsHttpUrl, "UTF-8"));
	}
	
	private void findView(){
		webView = (WebView)findViewById(R.id.web);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		((RelativeLayout)findViewById(R.id.rl_back)).setOnClickListener(this);
	}
	/**
	 * JavaScript is enabled for the served pages' scripts. The wide viewport together with
	 * built-in zoom lets the page be scaled freely, and both scroll bars are hidden.
	 */
	private void setWebView(){
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportZoom(true);          //支持缩放  
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);//设置此属性，可任意比例缩放。大视图模式 
		settings.setAllowFileAccess(true);      //设置可以访问文件  
		webView.setHorizontalScrollBarEnabled(false);//水平不显示小方块  
		webView.setVerticalScrollBarEnabled(false); //垂直不显示小方块  
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		// The two clients set here receive every later load, including the one postData starts.
		webView.setWebChromeClient(new ChromeClient());
		webView.setWebViewClient(new WebClient());
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;

		default:
			break;
		}
	}
	/**
	 * Keeps navigation inside this WebView: every link the page follows is loaded here, and
	 * returning true tells the WebView the load has been handled.
	 */
	private class WebClient extends android.webkit.WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	view.loadUrl(url);
       	 	Log.i("", "start : " + url);
            return true;
        }
        
		@Override
        public void onPageFinished(WebView view, String url) {
        }
	}
	
	private class ChromeClient extends WebChromeClient {  
        @Override  
        public void onProgressChanged(WebView view, int newProgress) {  
        	// The bar is shown on every update and hidden only at 100, so each new page load
        	// brings it back.
        	progressBar.setVisibility(View.VISIBLE);
        	progressBar.setProgress(newProgress);
        	if(newProgress ==100){
        		progressBar.setVisibility(View.GONE);
        	}
            super.onProgressChanged(view, newProgress);
        }  
        
        // The undocumented magic method override  
        @SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {  
  
            mUploadMessage = uploadMsg;  
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
            i.addCategory(Intent.CATEGORY_OPENABLE);  
            i.setType("image/*");  
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);  
  
        }  
  
        @SuppressWarnings("unused")
		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {  
            mUploadMessage = uploadMsg;  
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
            i.addCategory(Intent.CATEGORY_OPENABLE);  
            i.setType("image/*");  
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);  
        }  
  
        @SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {  
  
            mUploadMessage = uploadMsg;  
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
            i.addCategory(Intent.CATEGORY_OPENABLE);  
            i.setType("image/*");  
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);  
        }  

        // Android 5.0 and later: the same chooser, its one Uri handed on as an array
        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true tells the WebView the callback will be answered later. A null Uri
            // from a cancelled pick is passed on as null, not as an empty array.
            openFileChooser(new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(Uri value) {
                    filePathCallback.onReceiveValue(value == null ? null : new Uri[] {value});
                }
            });
            return true;
        }
    }  
	/**
	 * Holds the callback of the chooser in flight; each chooser method sets it, and
	 * onActivityResult clears it after answering.
	 */
	public ValueCallback<Uri> mUploadMessage;  
    public static final int FILECHOOSER_RESULTCODE = 1;  
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
  
        if(requestCode == FILECHOOSER_RESULTCODE)  
        {  
            if (null == mUploadMessage) return;  
            // A cancelled pick and a missing intent both yield null, which is still delivered so
            // the page's request gets an answer. Clearing the field afterwards turns a repeated
            // result with the same code into a no-op.
            Uri result = intent == null || resultCode != RESULT_OK ? null  
                    : intent.getData();  
            mUploadMessage.onReceiveValue(result);  
            mUploadMessage = null;  
        }
    }  
   

}
