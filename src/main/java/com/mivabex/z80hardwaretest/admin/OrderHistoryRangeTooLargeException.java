package com.mivabex.z80hardwaretest.admin;

import java.io.IOException;

/** Raised when an order history range exceeds the device-safe limit. */
public final class OrderHistoryRangeTooLargeException extends IOException {

    /**
     * Carries only a fixed message, so callers tell it apart by type.
     */
    public OrderHistoryRangeTooLargeException() {
        super("Order history range exceeds the device-safe limit");
    }
}
