/*
 * The scopes for which ExperimentStore keeps separate value maps.
 */
package com.apptimize;

public enum UserScope {
    USER, DEVICE
}
