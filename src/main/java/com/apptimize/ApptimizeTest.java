/*
 * Marks a test class; baseline is the variant run when no other applies.
 */
package com.apptimize;

/**
 * Implemented by the caller in a public class whose public no-argument methods are the variants.
 */
public interface ApptimizeTest {
    void baseline();
}
