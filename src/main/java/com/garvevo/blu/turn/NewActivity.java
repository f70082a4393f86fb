/*
 * Screen that hosts a single BleOperateFragment in its fragment container. initView sets up the
 * window and attaches the fragment, and getLayoutId supplies the layout that holds the container.
 */
package com.garvevo.blu.turn;

import androidx.fragment.app.FragmentTransaction;

import app.ble.event.BleEvents;
import app.ble.scan.BleOperateFragment;
import core.base.app.main.util.WindowUtil;
import core.base.common.ui.activity.BaseActivity;

public class NewActivity extends BaseActivity {

    /**
     * Holds the restored or newly added fragment once initView has run, and is null before that.
     */
    public BleOperateFragment fragment;
    @Override
    public void registerEvents() {
        BleEvents.scanFlag.observe(this, flag -> {
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        WindowUtil.setup(this);
        // After a rotation the restored fragment is kept; a new one is added only when there is
        // none.
        fragment = (BleOperateFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment == null) {
            fragment = BleOperateFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentContainer, fragment);
            transaction.commit();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_new;
    }
}
