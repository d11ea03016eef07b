/*
 * Shows the registered nickname passed in the "nikename" extra and offers a button that opens
 * LoginActivity. When that activity returns under request code 40, this screen also returns 40 and
 * closes, passing the result up the chain.
 */
package com.selrevan.project.login_register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.main.MyAppCompatActivity;

/**
 * 注册成功
 */

public class RegisterSucceed extends MyAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_succeed);
        // 用户名赋值
        String nikename = getIntent().getStringExtra("nikename");
        ((TextView)findViewById(R.id.succeed_tv_name)).setText(nikename);
        ((Button) findViewById(R.id.but_succeed)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterSucceed.this,LoginActivity.class);
                startActivityForResult(intent,40);
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, so leaving LoginActivity for any reason, including
        // pressing back, also closes this screen with result 40.
        if(requestCode == 40){
            setResult(40);
            finish();
        }
    }
}
