/*
 * Shows a screen that scans for Bluetooth LE devices and fills two lists: saved devices that are
 * either connected or seen in the current scan, and every device the scan finds. Loading data
 * refreshes the saved list and starts a scan. Scan start and stop events from the view model drive
 * the spinning refresh icon and the empty-state view, and each scan result also rebuilds the saved
 * list. Tapping a device in either list looks it up in BleManager by MAC and asks the view model
 * to connect. The app-wide connectingState event opens or closes a loading dialog.
 */
package app.ble.scan;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleManager;
import app.ble.callback.OperationCallback;
import app.ble.event.BleEvents;
import app.ble.model.ScannedDevice;
import app.ble.ui.adapter.DeviceListAdapter;
import app.ble.ui.dialog.ConfirmDialog;
import app.ble.ui.dialog.LoadingDialog;
import core.base.app.main.util.DensityUtil;
import app.util.RotationAnimator;
import app.util.StatusBarUtil;
import app.viewmodel.ConnectViewModel;
import app.widget.SpaceDecoration;

import common.base.fragment.BaseFragment;
import common.util.AppManager;
import core.base.common.util.Log2;

import com.garvevo.blu.turn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;
import com.garvevo.common.base.activity.AgentActivity;

import java.util.ArrayList;
import java.util.List;

public class BleScanFragment extends BaseFragment<ConnectViewModel> {
    public ImageView refreshIcon;
    public View backButton;
    public View refreshLayout;
    public View noDeviceLayout;
    public RecyclerView myDeviceList;
    public RecyclerView scannedDeviceList;


    public DeviceListAdapter myDeviceAdapter;
    public DeviceListAdapter scannedDeviceAdapter;
    public LoadingDialog loadingDialog;
    /**
     * Shows the message from a failed permission request or polling check; it is hidden with empty
     * text again on success.
     */
    public TextView tipText;
    /**
     * Wraps the saved-device list and is hidden whenever that list ends up empty.
     */
    public View myDeviceLayout;
    /**
     * Holds the device last tapped for connection in either list.
     */
    public ScannedDevice connectingDevice;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_ble_scan;
    }

    @Override
    public void loadData() {
        // The refreshed saved list arrives later through deviceListLiveData and is filtered in
        // refreshDeviceList.
        viewModel.refreshDeviceList();
        startScan();
    }

    @Override
    public void initViews(View view) {
        StatusBarUtil.fitStatusBar(requireActivity());
        backButton = view.findViewById(R.id.btnBack);
        tipText = view.findViewById(R.id.tvBleTip);
        myDeviceLayout = view.findViewById(R.id.layoutMyDevice);
        refreshLayout = view.findViewById(R.id.layoutRefresh);
        refreshIcon = view.findViewById(R.id.ivRefresh);
        noDeviceLayout = view.findViewById(R.id.layoutNoFoundDevice);
        myDeviceList = view.findViewById(R.id.rvMyDevice);
        myDeviceList.setLayoutManager(new LinearLayoutManager(getContext()));
        (myDeviceAdapter = new DeviceListAdapter(new DeviceListAdapter.DeviceActionListener() {
            @Override
            public void onDeviceClick(BleDeviceInfo deviceInfo) {
                // Only a device BleManager still knows by this MAC can be connected; a saved
                // device it cannot find makes the tap do nothing.
                ScannedDevice scannedDevice = BleManager.getInstance().findDeviceByMac(deviceInfo.getMac());
                if(scannedDevice != null) {
                    connectingDevice = scannedDevice;
                    viewModel.connectDevice(scannedDevice);
                    // connectingState true reaches showLoading, which opens the loading dialog;
                    // onConnectResult later checks that dialog to decide whether to close the
                    // screen.
                    BleEvents.connectingState.setValue(true);
                }
            }

            @Override
            public void onInfoClick(BleDeviceInfo bleDeviceInfo) {
                if(bleDeviceInfo != null) {
                    // Opens the device details screen in a host activity, passing an empty version
                    // string.
                    AgentActivity.startFragment(requireContext(), DeviceInfoFragment.class, DeviceInfoFragment.createArguments(
                            bleDeviceInfo.getName(), bleDeviceInfo.getMac(), ""));
                }
            }
        })).setShowStatus(true);
        myDeviceList.setAdapter(myDeviceAdapter);
        myDeviceList.addItemDecoration(new SpaceDecoration(requireContext(), LinearLayoutManager.VERTICAL,
                DensityUtil.dp2px(requireContext(), 10.0F), 0));

        scannedDeviceList = view.findViewById(R.id.rvScanedDevice);
        scannedDeviceList.setLayoutManager(new LinearLayoutManager(getContext()));
        scannedDeviceAdapter = new DeviceListAdapter(new DeviceListAdapter.DeviceActionListener() {
            @Override
            public void onDeviceClick(BleDeviceInfo deviceInfo) {
                ScannedDevice scannedDevice = BleManager.getInstance().findDeviceByMac(deviceInfo.getMac());
                if(scannedDevice != null) {
                    connectingDevice = scannedDevice;
                    BleEvents.connectingState.setValue(true);
                    viewModel.connectDevice(scannedDevice);
                }
            }

            // The scanned list has no info action, so its info clicks do nothing.
            @Override
            public void onInfoClick(BleDeviceInfo bleDeviceInfo) {

            }
        });
        scannedDeviceList.setAdapter(scannedDeviceAdapter);
        scannedDeviceList.addItemDecoration(new SpaceDecoration(requireContext(), LinearLayoutManager.VERTICAL,
                DensityUtil.dp2px(requireContext(), 10.0F), 0));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes whichever activity AppManager reports on top, which need not be this
                // fragment's host.
                final Activity activity = AppManager.getInstance().getTopActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        // 扫描重试
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startScan returns at once while a scan is in progress, so repeated taps do not
                // restart it.
                startScan();
            }
        });
    }

    @Override
    public void observeData() {
        viewModel.deviceListLiveData.observe(this, deviceInfos -> {
            refreshDeviceList(deviceInfos);
        });
        viewModel.foundDeviceLiveData.observe(this, deviceInfo -> {
            onScanResult(deviceInfo);
        });
        viewModel.connectFailedEvent.observe(this, (aVoid) -> onConnectFailed(aVoid));
        viewModel.disconnectEvent.observe(this, (aVoid) -> onDisconnected(aVoid));
        viewModel.connectResultLiveData.observe(this, (result) -> onConnectResult(result));
        viewModel.scanStartedEvent.observe(this, (aVoid) -> onScanStarted(aVoid));
        viewModel.scanStoppedEvent.observe(this, (aVoid) -> updateNoDeviceTip(aVoid));
        // connectingState is app-wide, so a value sent from any screen opens or closes this
        // screen's dialog.
        BleEvents.connectingState.observe(this, (isShow) -> showLoading(isShow));
        BleEvents.deviceListChangedEvent.observe(this, this::onDeviceListChanged);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first successful poll per fragment instance a scan starts automatically; later
        // successes only clear the tip, and failures show their message.
        viewModel.startPolling(new OperationCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    tipText.setVisibility(View.GONE);
                    tipText.setText("");
                    if (!autoScanStarted) {
                        autoScanStarted = true;
                        startScan();
                    }
                } else {
                    Log2.log(message);
                    tipText.setVisibility(View.VISIBLE);
                    tipText.setText(message);
                }
            }
        });
    }

    private void onDeviceListChanged(Void aVoid) {
        // Another screen changing the saved list, such as a delete, makes this one reload it.
        viewModel.refreshDeviceList();
    }

    private void onScanStarted(Void aVoid) {
        // The rotating icon doubles as the scan-in-progress flag that startScan checks.
        RotationAnimator.startRotation(refreshIcon);
        noDeviceLayout.setVisibility(View.GONE);
        // Clearing the found list at scan start means the next stop shows the empty view unless a
        // result arrives in between.
        scannedDeviceAdapter.clearDevices();
    }

    private void updateNoDeviceTip(Void aVoid) {
        // Stopping the rotation also lets startScan run again.
        RotationAnimator.stopRotation(refreshIcon);
        if (scannedDeviceAdapter.getItemCount() > 0) {
            noDeviceLayout.setVisibility(View.GONE);
        } else {
            noDeviceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps a saved device only if it is the connected one or appears in the current found list.
     * Example: saved A, B, C, connected B, found list holds C gives B, C; A is dropped, and with
     * none kept the saved section is hidden.
     */
    private void refreshDeviceList(List<BleDeviceInfo> deviceInfos) {
        List<BleDeviceInfo> newList = new ArrayList<>();
        List<BleDeviceInfo> oldList = scannedDeviceAdapter.getDevices();
        ScannedDevice device = BleManager.getInstance().getConnectedDevice();
        for (BleDeviceInfo bleDeviceInfo : deviceInfos) {
            if(device != null && bleDeviceInfo.equals(device.info)) {
                newList.add(bleDeviceInfo);
            } else {
                for (BleDeviceInfo oldDevice : oldList){
                    if(bleDeviceInfo.equals(oldDevice)) {
                        newList.add(bleDeviceInfo);
                    }
                }
            }
        }
        if(newList.size() > 0) {
            myDeviceLayout.setVisibility(View.VISIBLE);
        } else {
            myDeviceLayout.setVisibility(View.GONE);
        }
        myDeviceAdapter.setDevices(newList);
    }

    private void onScanResult(BleDeviceInfo deviceInfo) {
        Log2.log("onScanResult: =======" + deviceInfo.getMac());
        // Adding before rebuilding lets this device count as seen in the filter below.
        scannedDeviceAdapter.addDevice(deviceInfo);
        noDeviceLayout.setVisibility(View.GONE);

        List<BleDeviceInfo> newList = new ArrayList<>();
        // Applies the same filter as refreshDeviceList to the saved list that loadDeviceList
        // returns.
        List<BleDeviceInfo> deviceInfos = viewModel.loadDeviceList();
        List<BleDeviceInfo> oldList = scannedDeviceAdapter.getDevices();
        ScannedDevice device = BleManager.getInstance().getConnectedDevice();
        for (BleDeviceInfo bleDeviceInfo : deviceInfos) {
            if(device != null && bleDeviceInfo.equals(device.info)) {
                newList.add(bleDeviceInfo);
            } else {
                for (BleDeviceInfo oldDevice : oldList){
                    if(bleDeviceInfo.equals(oldDevice)) {
                        newList.add(bleDeviceInfo);
                    }
                }
            }
        }
        if(newList.size() > 0) {
            myDeviceLayout.setVisibility(View.VISIBLE);
        } else {
            myDeviceLayout.setVisibility(View.GONE);
        }
        myDeviceAdapter.setDevices(newList);
    }

    /**
     * Set on the first successful poll and never cleared, so the automatic scan happens once per
     * fragment instance.
     */
    public boolean autoScanStarted = false;

    @Override
    public void onStop() {
        super.onStop();
        viewModel.startPolling(null);
    }

    private void onConnectFailed(Void aVoid) {
        // Clears the selection and closes the loading dialog before the failure dialog; confirming
        // cancels it and scans again.
        BleEvents.selectedDevice.setValue(null);
        BleEvents.connectingState.setValue(false);
        ConfirmDialog.showConfirm(requireContext(), getString(R.string.ble_link_status_toast_failed),
                null, getString(R.string.confirm), new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.cancel();
                        startScan();
                    }
                });
    }

    private void onDisconnected(Void aVoid) {
        // Unlike a failed connect, no connectingState false is sent. Confirming calls loadData,
        // which refreshes the list and scans again.
        BleEvents.selectedDevice.setValue(null);
        ConfirmDialog.showConfirm(requireContext(), getString(R.string.tip_disconnect),
                getString(R.string.tip_disconnect_tip), getString(R.string.confirm), new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        loadData();
                    }
                });
    }

    private void onConnectResult(ScannedDevice scannedDevice) {
        viewModel.refreshDeviceList();
        // Read before connectingState false is sent, because LiveData delivers that value straight
        // to showLoading, which dismisses the dialog, and isShowing would then be false. A shown
        // dialog means the connect began from a tap here, so the screen closes when the result
        // arrives.
        boolean loadingShown = loadingDialog != null && loadingDialog.isShowing();
        BleEvents.connectingState.setValue(false);
        if(loadingShown) {
            requireActivity().finish();
        }
    }



    public final void startScan() {
        // The log is cleared on every call, even when the method returns early because a scan is
        // running.
        Log2.clear();
        if(RotationAnimator.isRotating(refreshIcon)) {
            return;
        }
        // Scanning starts only after permissions succeed; on failure the message goes to tipText
        // and the log, and no scan starts.
        viewModel.requestPermissions(requireContext(), new OperationCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    Log2.clear();
                    tipText.setVisibility(View.GONE);
                    tipText.setText("");
                    BleManager.getInstance().startScan();
                } else {
                    Log2.log(message);
                    tipText.setVisibility(View.VISIBLE);
                    tipText.setText(message);
                }
            }
        });
    }


    private void showLoading(Boolean isShow) {
        if(isShow) {
            // Each true creates a new dialog and replaces the reference, so false dismisses only
            // the latest one.
            loadingDialog = new LoadingDialog(requireContext());
            loadingDialog.show();
        } else {
            if(loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }
}
