/*
 * The three kinds of bell, selecting vibration pattern, notification name and ring rules.
 */
package com.quadelio.meditation;

public enum AlarmType {
    START,
    INTERVAL,
    FINISHED
}
