/*
 * Common purchase view: type, SKU and a float amount.
 */
package com.torromex.sqba.entities.billing;

public interface IPurchaseItem {
    PurchaseType getType();
    String getSku();
    float getAmount();
}
