/*
 * Base activity whose onCreate runs a fixed set-up order that subclasses fill in.
 */
package core.base.common.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Sets getLayoutId() as content, then calls initView(), initData() and registerEvents().
 */
public abstract class BaseActivity extends FragmentActivity {

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public abstract void registerEvents();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content comes first so initView can find its views; data is loaded before events are
        // registered, so handlers start with data present.
        setContentView(getLayoutId());
        initView();
        initData();
        registerEvents();
    }
}
