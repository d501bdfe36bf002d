/*
 * A one-method callback that consumes a value and returns nothing.
 */
package com.torromex.sqba.common;

public interface Action<T> {
    void invoke(T value);
}
