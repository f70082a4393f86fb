package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.ble.BleManager;
import app.ble.model.AngleRange;
import app.ble.model.ProgressRange;

import b.n.m;

/**
 * The turntable's replies for the operate screen.
 */
public class MeasureViewModel extends ViewModel {
    // The speed range: min, max and current, in seconds per turn.
    public final m<ProgressRange> measureResultLiveData = new m<>();
    // The tilt range: min, max and current.
    public final m<AngleRange> poseLiveData = new m<>();
    // A command succeeded.
    public final m<Void> scanStartEvent = new m<>();
    // The connection was lost.
    public final m<Void> connectingEvent = new m<>();
    // The turntable's service was not found.
    public final m<Void> startEvent = new m<>();

    private final BleManager.BleListener listener = new BleManager.BleListenerAdapter() {
        @Override
        public void onRotationResult(boolean success, float min, float max, float value) {
            measureResultLiveData.postValue(new ProgressRange(success, min, max, value));
            onCommandResult(success);
        }

        @Override
        public void onTiltAngle(boolean success, float min, float max, float value) {
            poseLiveData.postValue(new AngleRange(success, min, max, value));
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
            connectingEvent.postValue(null);
        }

        @Override
        public void onServiceNotFound() {
            startEvent.postValue(null);
        }
    };

    public MeasureViewModel() {
        BleManager.getInstance().addListener(listener);
    }

    @Override
    protected void onCleared() {
        BleManager.getInstance().removeListener(listener);
    }

    private void onCommandResult(boolean success) {
        if (success) {
            scanStartEvent.postValue(null);
        }
    }
}
