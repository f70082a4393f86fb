/*
 * Callback that reports whether an operation succeeded, with a message.
 */
package app.ble.callback;

public interface OperationCallback {
    void onResult(boolean success, String msg);
}
