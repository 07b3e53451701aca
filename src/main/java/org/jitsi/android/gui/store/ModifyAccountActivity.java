/*
 * Lets the user edit a name received under the user_name extra and returns the trimmed result
 * under name with RESULT_OK. The activity watches its own edit field and caps the text at maxNum
 * characters by removing the character just before the cursor whenever the text grows past that
 * limit. A blank entry is refused with a toast, and the screen stays open.
 */
package org.jitsi.android.gui.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.jitsi.android.gui.util.T;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;

public class ModifyAccountActivity extends OSGiActivity implements View.OnClickListener, TextWatcher{
    
    private static final String TAG = "ModifyAccountActivity";
    private EditText et_account;
    private String user_name;
    private int maxNum = 10;
    private CharSequence temp;
    private int selectionStart;
    private int selectionEnd;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivty_modify_account);
        
        user_name = getIntent().getStringExtra("user_name");
        
        findView();
    }
    private void findView() {

        ((TextView) findViewById(R.id.tv_title)).setText("用户名修改");

        et_account = (EditText) findViewById(R.id.et_account);
        et_account.setText(user_name);
        // Moves the cursor to the end of the preset text. This is skipped when no name was passed,
        // since the extra may be absent.
        if(!TextUtils.isEmpty(user_name)){
            et_account.setSelection(user_name.length());
        }
        et_account.addTextChangedListener(this);
        ((RelativeLayout) findViewById(R.id.rl_ensure))
        .setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_back:
            finish();
            break;

        case R.id.rl_ensure:
            if (!TextUtils.isEmpty(et_account.getText().toString().trim())) {
                setResult(RESULT_OK,
                        new Intent().putExtra("name", et_account.getText()
                                .toString().trim()));
                finish();
            } else {
                T.showShort(this, "请输入昵称");
            }
            break;

        default:
            break;
        }
    }
    
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
       // Keeps the latest text so afterTextChanged can compare its length with maxNum.
       temp = s;
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        // For example, with 10 characters and the cursor at the end, typing an eleventh gives
        // length 11 and selectionStart 11, so delete(10, 11) drops the new character. setText then
        // fires this watcher again, now with 10 characters, so nothing more is deleted, and the
        // cursor is placed at the end of the trimmed text.
        selectionStart = et_account.getSelectionStart();
        selectionEnd = et_account.getSelectionEnd();
        if (temp.length() > maxNum && selectionStart > 0) 
          {
            s.delete(selectionStart-1, selectionEnd);
            et_account.setText(s);
            et_account.setSelection(et_account.getText().toString().trim().length());
          }
    }
}
