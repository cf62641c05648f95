/*
 * Base for fragments built from a layout id. onCreateView inflates the layout into contentView,
 * then calls initView, initAction and initData in that order before returning the view, so each
 * step can use what the earlier steps set up.
 */
package com.milevia.cityparking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    protected View contentView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached to the container, since the fragment manager adds the returned
        // view itself.
        contentView = inflater.inflate(getLayoutId(), container, false);
        initView();
        initAction();
        initData();
        return contentView;
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initAction();

    public abstract void initData();
}
