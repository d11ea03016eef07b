package com.selrevan.project.main;

import android.support.v7.app.AppCompatActivity;

/**
 * 界面基类
 */
public class MyAppCompatActivity extends AppCompatActivity {
}
