/*
 * Declares the callback told each time a stored test is run, with its test name, chosen method and
 * whether this is the first run.
 */
package com.apptimize;

public final class Apptimize {
    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String methodName, boolean firstRun);
    }
}
