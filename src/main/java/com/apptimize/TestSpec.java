/*
 * A StoredValue whose value is the chosen variant method's name, typed STRING, together with the
 * test's name and ids. It implements ApptimizeTestInfo so the store can hand specs out directly as
 * test infos.
 */
package com.apptimize;

/**
 * The stored definition of a test: the variant method to run for it.
 */
public class TestSpec extends StoredValue implements ApptimizeTestInfo {
    private final String testName;
    private final Long testId;
    private final Long variantId;

    public TestSpec(final String testName, final String methodName, final boolean fallback,
                    final Long testId, final Long variantId) {
        // The method name is the stored value, so getMethodName reads it back from the superclass.
        super(VariableType.STRING, methodName, fallback);
        this.testName = testName;
        this.testId = testId;
        this.variantId = variantId;
    }

    public String getTestName() {
        return testName;
    }

    public String getMethodName() {
        return (String) getValue();
    }

    public Long getTestId() {
        return testId;
    }

    public Long getVariantId() {
        return variantId;
    }
}
