/*
 * Android purchase adding the raw purchase JSON and its signature.
 */
package com.torromex.sqba.entities.billing;

public interface IAndroidPurchaseItem extends IPurchaseItem {
    String getPurchaseDataJson();
    String getSignature();
}
