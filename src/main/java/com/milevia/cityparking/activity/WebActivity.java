/*
 * Hosts a single web fragment and forwards the url and nativeback extras to it as arguments;
 * nativeback defaults to false. The fragment reports page titles and requests to leave through
 * WebViewCallback.
 */
package com.milevia.cityparking.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.milevia.cityparking.R;
import com.milevia.cityparking.fragment.BaseWebFragment;
import com.milevia.cityparking.interfaces.WebViewCallback;

public class WebActivity extends AppCompatActivity implements WebViewCallback {

    private BaseWebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Bundle arguments = new Bundle();
        arguments.putString("url", getIntent().getStringExtra("url"));
        arguments.putBoolean("nativeback", getIntent().getBooleanExtra("nativeback", false));
        webFragment = new BaseWebFragment();
        webFragment.setArguments(arguments);
        // Replace puts the fragment into fl_container, where the fragment manager can find it
        // again by id.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, webFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so the back key alone never finishes the activity; it finishes
        // through onBack instead.
        webFragment.onBackPressed();
    }

    @Override
    public void onGetTitle(String title) {
        setTitle(title);
    }

    @Override
    public void onBack() {
        finish();
    }
}
