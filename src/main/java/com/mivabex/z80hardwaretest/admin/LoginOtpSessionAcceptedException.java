package com.mivabex.z80hardwaretest.admin;

import java.io.IOException;

/**
 * Signals that the OTP session was accepted but the follow-up stall load
 * failed.
 */
public final class LoginOtpSessionAcceptedException extends IOException {

    /**
     * The stall load failure is kept as the cause; the session itself was already accepted.
     */
    public LoginOtpSessionAcceptedException(IOException cause) {
        super("The HOPPY session was accepted but the stall could not be loaded", cause);
    }
}
