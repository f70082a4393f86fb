/*
 * Control panel for the connected BLE device. It mirrors the selected device from BleEvents, and
 * its start button, reset button, speed bar and pitch view send commands through BleManager while
 * saving angle and speed in DeviceSettings. A non-null selection runs onConnected, which queries
 * turn speed 300 ms later. A speed range reply sets the bar limits. A success reply re-enables
 * commands and, when the pending command is 1, queries the tilt angle, whose range reply sets the
 * pitch limits. At load it starts a scan and auto-connects when the first saved device is found
 * again.
 */
package app.ble.scan;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import core.base.common.AppContext;
import common.base.fragment.BaseFragment;
import core.base.common.util.Log2;
import app.ble.callback.OperationCallback;
import app.ble.event.BleEvents;
import app.ble.BleManager;
import app.ble.model.AngleRange;
import app.ble.model.ProgressRange;
import app.ble.model.ScannedDevice;
import app.ble.ui.dialog.ConfirmDialog;
import app.util.DeviceSettings;
import app.viewmodel.ConnectViewModel;
import app.viewmodel.MeasureViewModel;

import com.garvevo.blu.turn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;
import com.garvevo.blu.turn.widget.CustomSeekBar;
import com.garvevo.blu.turn.widget.PitchAngleView;
import com.garvevo.common.base.activity.AgentActivity;

import java.util.List;

/**
 * BLE操作面板
 */
public class BleOperateFragment extends BaseFragment<MeasureViewModel> {
    private View deviceLayout;
    private TextView nameView, macView, connStatusView;
    private CustomSeekBar speedBar;
    private PitchAngleView pitchView;
    private TextView resetButton, startButton;
    /**
     * Own ConnectViewModel instance, not the fragment's view model; it supplies the saved device
     * list, the permission request, found-device events and the connect call.
     */
    private ConnectViewModel connector = new ConnectViewModel();
    /**
     * Speed bar limits; both stay 0 until a successful speed range reply is applied.
     */
    private int minSpeed = 0, maxSpeed = 0;
    /**
     * Pitch limits; both stay 0 until a successful tilt range reply is applied.
     */
    private int minAngle = 0, maxAngle = 0;
    /**
     * False while a reset, start or stop command awaits its reply; those three methods return
     * early until a success reply or a new connection sets it back to true.
     */
    private boolean canOperate = true;
    /**
     * Whether the start button last asked the device to turn; only the start button toggles it.
     */
    private boolean running = false;

    /**
     * @noinspection ConstantConditions
     */
    private void handleSendResult(boolean success) {
        if (success) {
            canOperate = true;
        } else {
            canOperate = true;
            Toast.makeText(getContext(), getString(R.string.ble_link_status_toast_send_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends tilt 1, then tilt 0 300 ms later on the app handler, saving each value, so the saved
     * pitch angle ends at 0; further reset, start or stop presses are ignored until a reply
     * arrives.
     */
    public void reset() {
        if (!canOperate) {
            return;
        }
        canOperate = false;
        setAngle(1);
        AppContext.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setAngle(0);
            }
        }, 300);
    }

    public void startTurning() {
        if (!canOperate) {
            return;
        }
        // Cleared before sending, so a second press cannot send another command before the reply.
        canOperate = false;
        BleManager.getInstance().continueTurn();
    }

    public void stopTurning() {
        if (!canOperate) {
            return;
        }
        canOperate = false;
        BleManager.getInstance().stopTurn();
    }

    /**
     * Clearing the selection first makes the selectedDevice observer disable the buttons and reset
     * both controls; confirming the dialog then opens the scan screen.
     */
    private void showDisconnectDialog(Void value){
        BleEvents.selectedDevice.setValue(null);
        ConfirmDialog.showConfirm(requireContext(), getString(R.string.tip_disconnect), getString(R.string.tip_disconnect_tip), getString(R.string.confirm), new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(ConfirmDialog dialog) {
                AgentActivity.start(getContext(), BleScanFragment.class);
            }
        });
    }

    private void refreshAngleView() {
        pitchView.setEnabled(true);
        // The saved angle is stored as a string; parseInt throws NumberFormatException if it is
        // not an integer.
        int pitchAngle = Integer.parseInt(DeviceSettings.getPitchAngle());
        if (pitchAngle >= minAngle && pitchAngle <= maxAngle) {
            // The view shows the negated device angle: with limits -30..30, a saved 15 shows as
            // -15, while a saved 45 is out of range and shows 0.
            pitchView.setAngle(-pitchAngle);
        } else {
            pitchView.setAngle(0);
        }
    }

    private void refreshSpeedView() {
        speedBar.setRangeValue(minSpeed, maxSpeed);
        int defaultSpeed = Integer.parseInt(DeviceSettings.getRotationSpeed());
        if (defaultSpeed >= minSpeed && defaultSpeed <= maxSpeed) {
            speedBar.setProgress(defaultSpeed);
        } else {
            // Out-of-range saved speeds fall back to the midpoint: limits 10..60 with a saved 80
            // give (10 + 60) / 2 = 35, using integer division.
            speedBar.setProgress((minSpeed + maxSpeed) / 2);
        }
    }

    private void onCommandSuccess(Void value) {
        handleSendResult(true);
        // Only pending command 1 chains a tilt angle query after the success reply.
        if (BleManager.getInstance().getPendingCommand() == 1) {
            BleManager.getInstance().queryTiltAngle();
        }
    }

    /**
     * Re-enables commands and saves the connected device's name and address in settings, then
     * queries turn speed after a 300 ms delay on the app handler.
     */
    private void onConnected() {
        canOperate = true;
        ScannedDevice scannedDevice = BleManager.getInstance().getConnectedDevice();
        if (scannedDevice != null && scannedDevice.device != null) {
            DeviceSettings.setDeviceName(scannedDevice.info.getName());
            DeviceSettings.setDeviceNumber(scannedDevice.info.getMac());
        }
        AppContext.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().queryTurnSpeed();
            }
        }, 300);
    }

    private void applySpeedRange(ProgressRange range) {
        if(range.success) {
            // Rounds to the nearest integer: min 9.6 becomes 10 and max 59.4 becomes 59. A failed
            // reply leaves the old limits and the view unchanged.
            this.minSpeed = Math.round(range.min);
            this.maxSpeed = Math.round(range.max);
            refreshSpeedView();
        }
    }

    private void applyAngleRange(AngleRange range) {
        if(range.success) {
            // The cast truncates toward zero, unlike the speed range: -29.7 becomes -29 and 29.7
            // becomes 29.
            this.minAngle = (int) range.min;
            this.maxAngle = (int) range.max;
            refreshAngleView();
        }
    }

    public static BleOperateFragment newInstance() {
        return new BleOperateFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_ble_operate;
    }

    @Override
    public void loadData() {
        // Starts in the disconnected state and reloads saved devices; the scan starts only after
        // permissions are granted, and a refusal is just logged.
        BleEvents.selectedDevice.setValue(null);
        connector.refreshDeviceList();
        connector.requestPermissions(requireContext(), new OperationCallback() {
            @Override
            public void onResult(boolean success, String msg) {
                if (success) {
                    Log2.success();
                    BleManager.getInstance().startScan();
                } else {
                    Log2.failure(msg);
                }
            }
        });
    }

    @Override
    public void initViews(View root) {
        deviceLayout = root.findViewById(R.id.layoutCurDevice);
        deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgentActivity.start(getContext(), BleScanFragment.class);
            }
        });
        nameView = root.findViewById(R.id.tvName);
        macView = root.findViewById(R.id.tvMac);
        connStatusView = root.findViewById(R.id.tvConnStatus);

        resetButton = root.findViewById(R.id.btnReset);
        startButton = root.findViewById(R.id.btnStart);
        speedBar = root.findViewById(R.id.sbTurnSpeed);
        speedBar.setInverse(true);
        speedBar.setProgressFormat(getString(R.string.second_per_turn));
        speedBar.setOnSeekBarChangeListener(new CustomSeekBar.OnProgressListener() {
            @Override
            public void onProgressSelected(int value) {
                setSpeed(value);
            }
        });
        pitchView = root.findViewById(R.id.sbPitchAngle);
        pitchView.setOnAngleChangeListener(new PitchAngleView.OnAngleChangeListener() {
            @Override
            public void onAngleChanged(int value) {
                // Negated again, so the value saved and sent matches the convention in
                // refreshAngleView.
                setAngle(-value);
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons are disabled while no device is selected, so this press is dropped then.
                if (!v.isEnabled()) {
                    return;
                }
                // Controls go back to their defaults on screen before the reset command is sent.
                speedBar.setDefaultProgress();
                pitchView.setDefaultAngle();
                reset();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a reply is awaited the press is ignored, so the button keeps matching the
                // turntable.
                if (!v.isEnabled() || !canOperate) {
                    return;
                }
                // canOperate was checked above, so each toggle is followed by the matching start
                // or stop command and the label stays in step.
                running = !running;
                if (running) {
                    startButton.setBackgroundResource(R.drawable.bg_btn_stop);
                    startButton.setText(getResources().getString(R.string.stop));
                    startTurning();
                } else {
                    startButton.setBackgroundResource(R.drawable.bg_btn_start);
                    startButton.setText(getResources().getString(R.string.start));
                    stopTurning();
                }
            }
        });
    }

    @Override
    public void observeData() {
        // Observers are bound to the fragment's lifecycle, since they are registered with this
        // rather than the view lifecycle owner.
        BleEvents.selectedDevice.observe(this, device -> updateDevice(device));
        // Each found device is checked for auto-connect in onDeviceUpdated.
        connector.foundDeviceLiveData.observe(this, info -> onDeviceUpdated(info));
        // A missing service drops the selection, which puts the panel in its disconnected state
        // through updateDevice.
        viewModel.serviceNotFoundEvent.observe(this, value -> BleEvents.selectedDevice.setValue(null));
        viewModel.disconnectedEvent.observe(this, value -> {
            showDisconnectDialog(value);
        });

        viewModel.commandSuccessEvent.observe(this, value -> {
            onCommandSuccess(value);
        });
        viewModel.speedRangeLiveData.observe(this, range -> {
            applySpeedRange(range);
        });
        viewModel.tiltRangeLiveData.observe(this, range -> {
            applyAngleRange(range);
        });
    }

    /**
     * A non-null device is treated as connected: rows are shown, buttons enabled and onConnected
     * run; null hides the address and status, disables the buttons and resets both controls.
     */
    private void updateDevice(ScannedDevice device) {
        if(device != null) {
            nameView.setText(device.info.getName());
            macView.setText(device.info.getMac());
            macView.setVisibility(View.VISIBLE);
            connStatusView.setVisibility(View.VISIBLE);
            resetButton.setEnabled(true);
            startButton.setEnabled(true);
            onConnected();
        } else {
            nameView.setText(getResources().getString(R.string.ble_no_connect));
            macView.setVisibility(View.GONE);
            connStatusView.setVisibility(View.GONE);
            resetButton.setEnabled(false);
            startButton.setEnabled(false);
            speedBar.reset();
            pitchView.reset();
        }
    }

    /**
     * Saved before sending, so the stored angle changes even if the device never acknowledges it.
     */
    private void setAngle(int value) {
        DeviceSettings.setPitchAngle(String.valueOf(value));
        BleManager.getInstance().setTiltValue(value);
    }

    private void setSpeed(int value) {
        DeviceSettings.setRotationSpeed(String.valueOf(value));
        BleManager.getInstance().setTurnSpeed(value);
    }

    /**
     * Auto-connects only when the found device has the same address as the first saved device. For
     * example, with saved list [A, B], finding B connects nothing; a null or empty list, or a
     * device BleManager cannot find by address, also connects nothing.
     */
    private void onDeviceUpdated(BleDeviceInfo info){
        List<BleDeviceInfo> list = connector.loadDeviceList();
        if(list != null && list.size() > 0) {
            if(info != null) {
                String mac = list.get(0).getMac();
                if (TextUtils.equals(mac, info.getMac())) {
                    ScannedDevice scannedDevice = BleManager.getInstance().findDeviceByMac(mac);
                    if(scannedDevice != null) {
                        connector.connectDevice(scannedDevice);
                    }
                }
            }
        }
    }
}
