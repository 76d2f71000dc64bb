package com.mivabex.z80hardwaretest;

/**
 * Which OrderPrintFormatter document an order-history reprint produces.
 */
public enum OrderHistoryPrintDocument {
    RECEIPT,
    ORDER_CHIT,
    DELIVERY_CHIT
}
