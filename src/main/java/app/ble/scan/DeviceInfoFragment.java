/*
 * Shows the name, MAC and version of one device passed in as arguments, and lets the user delete
 * it. loadData reads arguments built by createArguments, fills the text views and asks the view
 * model to check the MAC against the connected device. The view model's busy flag drives a loading
 * dialog, and its error message replaces the version text. Its deleted event clears the selection,
 * tells the scan screen to reload its list and closes the top activity.
 */
package app.ble.scan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.ble.event.BleEvents;
import app.ble.ui.dialog.LoadingDialog;
import app.util.StatusBarUtil;
import app.viewmodel.DeviceListViewModel;

import common.base.fragment.BaseFragment;
import common.util.AppManager;

import com.garvevo.blu.turn.R;

public class DeviceInfoFragment extends BaseFragment<DeviceListViewModel> {

    public TextView nameText;
    public TextView macText;
    public TextView versionText;
    public View backButton;
    public Button disconnectButton;
    /**
     * Recreated on each busy true, so false dismisses only the latest dialog.
     */
    public LoadingDialog loadingDialog;

    public String deviceName;
    public String deviceVersion;
    public String deviceMac;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_device_info;
    }

    @Override
    public void loadData() {
        Bundle bundle = getArguments();
        // Without arguments the views keep their layout text and no connection check runs.
        if (bundle == null) {
            return;
        }
        deviceName = bundle.getString(KEY_NAME);
        deviceMac = bundle.getString(KEY_MAC);
        deviceVersion = bundle.getString(KEY_VERSION);
        // A null value leaves the layout's text in place, while an empty string, as
        // BleScanFragment passes for version, blanks the field.
        if(deviceName != null) {
            nameText.setText(deviceName);
        }
        if(deviceMac != null) {
            macText.setText(deviceMac);
        }
        if(deviceVersion != null) {
            versionText.setText(deviceVersion);
        }
        // This runs every time the screen loads data: it only tells when the device is not the
        // connected one.
        viewModel.checkConnected(deviceMac);
    }

    @Override
    public void initViews(View view) {
        StatusBarUtil.fitStatusBar(requireActivity());
        nameText = view.findViewById(R.id.tvName);
        macText = view.findViewById(R.id.tvMac);
        versionText = view.findViewById(R.id.tvDeviceVersion);

        backButton = view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = AppManager.getInstance().getTopActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        disconnectButton = view.findViewById(R.id.btnDisconnect);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome of the delete comes back through busyLiveData and deletedEvent.
                viewModel.deleteDevice(deviceMac);
            }
        });
    }

    @Override
    public void observeData() {
        viewModel.busyLiveData.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isBusy) {
                if(isBusy) {
                    loadingDialog = new LoadingDialog(requireContext());
                    loadingDialog.show();
                } else {
                    if(loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            }
        });
        viewModel.deletedEvent.observe(this, new Observer<Void>() {
            @Override
            public void onChanged(Void value) {
                BleEvents.selectedDevice.setValue(null);
                // BleScanFragment observes deviceListChangedEvent and refreshes its device list, so
                // the deleted device disappears there.
                BleEvents.deviceListChangedEvent.setValue(null);
                final Activity activity = AppManager.getInstance().getTopActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        viewModel.errorLiveData.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String message) {
                // Errors are written into the version field, so a failed check replaces the
                // version shown.
                versionText.setText(message);
            }
        });
    }

    private static final String KEY_NAME = "KEY_NAME";
    private static final String KEY_VERSION = "KEY_VERSION";
    private static final String KEY_MAC = "KEY_MAC";

    /**
     * Builds the bundle that loadData reads; callers use this because the keys are private.
     */
    public static Bundle createArguments(String name, String mac, String version) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_NAME, name);
        bundle.putString(KEY_MAC, mac);
        bundle.putString(KEY_VERSION, version);
        return bundle;
    }
}
