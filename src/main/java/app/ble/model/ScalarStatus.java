/*
 * Model type whose constructor accepts a success flag and one float value.
 */
package app.ble.model;

public class ScalarStatus {
    public ScalarStatus(boolean success, float value) {

    }
}
