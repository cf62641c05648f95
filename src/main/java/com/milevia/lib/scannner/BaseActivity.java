/*
 * Template for the scanner screens. onCreate sets the subclass layout, sets up an optional
 * toolbar, and then calls initView, initAction and initData in that fixed order. That order means
 * views are found before listeners attach to them and before data fills them.
 */
package com.milevia.lib.scannner;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public abstract class BaseActivity extends AppCompatActivity {
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initToolBar();
        initView();
        initAction();
        initData(savedInstanceState);
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.base_toolbar);
        // Layouts without base_toolbar skip action bar setup entirely. tvTitle is looked up only
        // when the toolbar exists, and setTvTitle relies on it.
        if (toolbar == null) {
            return;
        }
        tvTitle = findViewById(R.id.tv_title);
        // Zero insets let the custom title view start at the edge. The built-in title is hidden
        // and the up arrow is shown instead.
        toolbar.setContentInsetsRelative(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayUseLogoEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
    }

    public void setTvTitle(String title) {
        tvTitle.setText(title);
    }

    public abstract void initData(Bundle savedInstanceState);

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initAction();
}
