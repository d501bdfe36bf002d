/*
 * Lists the three kinds of purchase an item can be.
 */
package com.torromex.sqba.entities.billing;

public enum PurchaseType {
    CONSUMABLE,
    NON_CONSUMABLE,
    SUBSCRIPTION
}
