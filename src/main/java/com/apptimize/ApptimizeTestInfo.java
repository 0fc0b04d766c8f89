/*
 * A read-only view of a test: its name, chosen method and ids.
 */
package com.apptimize;

public interface ApptimizeTestInfo {
    String getTestName();

    String getMethodName();

    Long getTestId();

    Long getVariantId();
}
