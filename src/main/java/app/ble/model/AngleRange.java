/*
 * Result of an angle range reply: success flag, lower and upper bounds, and a current value.
 */
package app.ble.model;

public class AngleRange {
    public boolean success;
    public float min;
    public float max;
    public float value;

    public AngleRange(boolean success, float min, float max, float value) {
        this.success = success;
        this.min = min;
        this.max = max;
        this.value = value;
    }
}
