/*
 * Calls finish() straight from onCreate without setting any layout, so starting it shows nothing.
 */
package com.meltatec.NSSA.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NoLayoutActivity extends AppCompatActivity {

    //无界面，创建后立即关闭
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();

    }

}
