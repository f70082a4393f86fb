package com.garvevo.blu.turn;

import b.l.d.r;

import app.ble.event.BleEvents;
import app.ble.scan.BleOperateFragment;
import core.base.app.main.util.WindowUtil;
import core.base.common.ui.activity.BaseActivity;

/**
 * Hosts a BleOperateFragment in R.id.fragmentContainer of activity_new.
 */
public class NewActivity extends BaseActivity {

    public BleOperateFragment fragment;
    @Override
    public void registerEvents() {
        BleEvents.scanFlag.registerCallback(this, flag -> {
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        WindowUtil.setup(this);
        // A new fragment is built on every initView call, and the field keeps only the last one
        // added.
        fragment = BleOperateFragment.newInstance();
        r transaction = k().m();
        transaction.b(R.id.fragmentContainer, fragment);
        transaction.h();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_new;
    }
}
