/*
 * Supplies an instance of T through create.
 */
package com.apptimize;

interface ObjectFactory<T> {
    T create();
}
