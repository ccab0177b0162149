package com.mibeto.sms.mms;

/**
 * Thrown when an MMS header is given a value outside the range its field allows.
 */
public class InvalidHeaderValueException extends Exception {
    /**
     * A checked exception: callers must catch it or declare it. Only the message is kept.
     */
    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
