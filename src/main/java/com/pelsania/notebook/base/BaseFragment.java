/*
 * Inflates the subclass layout into rootView in onCreateView, then runs initView, setListener and
 * initData in that order once the view exists.
 */
package com.pelsania.notebook.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    protected View rootView;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no parent passed, layout params on the layout's root element are not applied. The
        // fragment system attaches the returned view itself.
        rootView = inflater.inflate(getLayoutResId(),null);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is already set at this point, so the hooks can look up views through it.
        initView();
        setListener();
        initData();
    }

    //设置布局
    protected abstract int getLayoutResId();
    //初始化控件
    protected abstract void initView();
    //设置监听器
    protected abstract void setListener();
    //获取数据
    protected abstract void initData();
}
