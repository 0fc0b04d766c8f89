/*
 * Holds no members; the tests pass a new instance to the controller.
 */
package com.apptimize;

public class RuntimeState {
}
