/*
 * Model type whose constructor accepts a success flag and two float values.
 */
package app.ble.model;

public class PairStatus {
    public PairStatus( boolean success, float value1, float value2) {

    }
}
