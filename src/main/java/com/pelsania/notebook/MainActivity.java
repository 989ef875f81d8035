package com.pelsania.notebook;

import com.pelsania.notebook.base.BaseActivity;

/**
 * The launcher: the notes web page is what shows; its own layout stays in the hidden container.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void initData() {
    }
}
