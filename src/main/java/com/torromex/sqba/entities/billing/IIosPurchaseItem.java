/*
 * iOS purchase adding a receipt string and a currency.
 */
package com.torromex.sqba.entities.billing;

public interface IIosPurchaseItem extends IPurchaseItem {
    String getReceipt();
    String getCurrency();
}
