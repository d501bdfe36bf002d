/*
 * Platform values ANDROID and IOS, plus an UNKNOWN value.
 */
package com.torromex.sqba.common;

public enum OS {
    UNKNOWN,
    ANDROID,
    IOS
}
