/*
 * Listens to BleManager from construction until onCleared and turns the turntable's replies into
 * LiveData for the operate screen. Range replies publish their values, and every command reply,
 * range or not, goes through onCommandResult, so commandSuccessEvent is the one signal that any
 * command succeeded. Every value is posted, so the callbacks may arrive on any thread.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.ble.BleManager;
import app.ble.model.AngleRange;
import app.ble.model.ProgressRange;

/**
 * The turntable's replies for the operate screen.
 */
public class MeasureViewModel extends ViewModel {
    // The speed range: min, max and current, in seconds per turn.
    public final MutableLiveData<ProgressRange> speedRangeLiveData = new MutableLiveData<>();
    // The tilt range: min, max and current.
    public final MutableLiveData<AngleRange> tiltRangeLiveData = new MutableLiveData<>();
    // A command succeeded.
    public final MutableLiveData<Void> commandSuccessEvent = new MutableLiveData<>();
    // The connection was lost.
    public final MutableLiveData<Void> disconnectedEvent = new MutableLiveData<>();
    // The turntable's service was not found.
    public final MutableLiveData<Void> serviceNotFoundEvent = new MutableLiveData<>();

    private final BleManager.BleListener listener = new BleManager.BleListenerAdapter() {
        @Override
        public void onRotationResult(boolean success, float min, float max, float value) {
            // The range is posted even when success is false, so observers must check its success
            // flag.
            speedRangeLiveData.postValue(new ProgressRange(success, min, max, value));
            onCommandResult(success);
        }

        @Override
        public void onTiltAngle(boolean success, float min, float max, float value) {
            // As with the speed range, a failed reply still posts its values.
            tiltRangeLiveData.postValue(new AngleRange(success, min, max, value));
            onCommandResult(success);
        }

        @Override
        public void onTurnSpeedSet(boolean success) {
            onCommandResult(success);
        }

        @Override
        public void onTiltValueSet(boolean success) {
            onCommandResult(success);
        }

        @Override
        public void onTurnContinued(boolean success) {
            onCommandResult(success);
        }

        @Override
        public void onTurnStopped(boolean success) {
            onCommandResult(success);
        }

        @Override
        public void onDisconnected() {
            // No connected flag is kept here, so every disconnect is reported.
            disconnectedEvent.postValue(null);
        }

        @Override
        public void onServiceNotFound() {
            serviceNotFoundEvent.postValue(null);
        }
    };

    public MeasureViewModel() {
        BleManager.getInstance().addListener(listener);
    }

    @Override
    protected void onCleared() {
        // Without removing the listener, BleManager would keep calling into this cleared
        // ViewModel.
        BleManager.getInstance().removeListener(listener);
    }

    /**
     * Failures raise no event here; a failed command shows only through a range's success flag,
     * and for commands without a range not at all.
     */
    private void onCommandResult(boolean success) {
        if (success) {
            // postValue keeps only the last value until the main thread delivers it, so two quick
            // successes may reach observers as one event.
            commandSuccessEvent.postValue(null);
        }
    }
}
