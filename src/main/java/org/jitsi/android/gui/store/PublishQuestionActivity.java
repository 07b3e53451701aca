/*
 * Lets a user type a question and post it to the server. Tapping the publish text opens
 * LoginActivity when the user is not logged in, warns when the text is empty, and otherwise calls
 * sendMes. sendMes posts the stored phone and password with the trimmed text, and QuestionHandler
 * reads the JSON reply. Status "0" shows the server's reason; status "1" sets RESULT_OK and closes
 * the screen.
 */
package org.jitsi.android.gui.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.T;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布问题
 */
public class PublishQuestionActivity extends OSGiActivity implements View.OnClickListener {
    private static final String tag = "PublishActivity";
    private Context mContext;
    private JitsiApplication app;


    private TextView tv_publish;
    private EditText et_content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_publish_question);
        mContext = this;
        app = (JitsiApplication) getApplication();
        findView();
    }


    private void findView() {
        ((TextView) findViewById(R.id.tv_title)).setText("提问");
        et_content = (EditText) findViewById(R.id.et_content);
        findViewById(R.id.rl_back).setOnClickListener(this);
        tv_publish = (TextView) findViewById(R.id.tv_publish);
        tv_publish.setVisibility(View.VISIBLE);
        tv_publish.setText("提问");
        tv_publish.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.tv_publish:
                // The login check comes first; the empty check looks at the untrimmed text, so
                // input made only of spaces gets through and is sent trimmed.
                if (!app.isLogin()) {
                    startActivity(new Intent(mContext, LoginActivity.class));
                } else if (TextUtils.isEmpty(et_content.getText().toString())) {
                    T.showShort(mContext, "请输入内容");
                } else {
                    sendMes();
                }

                break;
        }
    }

    private void sendMes() {
        Map<String, Object> map = new HashMap<String, Object>();
        // Credentials come from the user preferences and default to "" when they are absent.
        map.put("phone", getUserSp().getString("user_phone", ""));
        map.put("password", getUserSp().getString("user_pass", ""));
        map.put("title", et_content.getText().toString().trim());
        // The post is asynchronous; QuestionHandler gets the result through its callbacks.
        HttpUtils.post(mContext, "http://203.0.113.1:5050/beauty/submitQuestion.html", map, new QuestionHandler());
    }

    private class QuestionHandler extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            // dismiss() runs first in both callbacks, before the body is checked.
            dismiss();
            // A missing body gets the same timeout message as a failed connection.
            if (bytes == null) {
                T.showShort(mContext, R.string.msg_conn_timeout);
            } else {
                Log.i("Request Date : ", new String(bytes));
                JSONObject resultObj = null;
                try {
                    resultObj = new JSONObject(new String(bytes));
                    // status is compared as a string; any value other than "0" or "1" leaves the
                    // screen open without a message.
                    if ("0".equals(resultObj.getString("status"))) {
                        T.showShort(mContext, resultObj.getString("reason"));
                    } else if ("1".equals(resultObj.getString("status"))) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or lacks status or reason, also shows the
                    // timeout message.
                    e.printStackTrace();
                    T.showShort(mContext, R.string.msg_conn_timeout);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            dismiss();
            // On failure with a body, the body is only logged and no message is shown.
            if (bytes == null) {
                T.showShort(mContext, R.string.msg_conn_timeout);
            } else {
                Log.i("Request Date : ", new String(bytes));
            }
        }
    }
}
