/*
 * Model type whose constructor accepts a success flag and minimum, maximum and current float
 * values.
 */
package app.ble.model;

public class RangeStatus {
    public RangeStatus(boolean success, float min, float max, float value) {

    }
}
