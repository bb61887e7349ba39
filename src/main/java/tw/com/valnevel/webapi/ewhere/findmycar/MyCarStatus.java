/*
 * Three states, NONE, SYNC and SET, held by the location and voice records.
 */
package tw.com.valnevel.webapi.ewhere.findmycar;

public enum MyCarStatus {
    NONE, SYNC, SET
}
