/*
 * Model type whose constructor accepts a success flag and one float value.
 */
package app.ble.model;

public class ValueStatus {
    public ValueStatus(boolean success, float value) {

    }
}
