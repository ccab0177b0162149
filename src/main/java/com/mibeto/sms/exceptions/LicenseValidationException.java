package com.mibeto.sms.exceptions;

/**
 * A licence server rejected the purchase code; the message says why.
 */
public class LicenseValidationException extends Exception {

    /**
     * Carries only a message and no cause; callers show getMessage() as it is.
     */
    public LicenseValidationException(String message) {
        super(message);
    }
}
