package com.zalvotor.tracking;

/**
 * The user's answer to tracking. Events are only recorded while it is Granted.
 */
public enum UserConsent {
    /**
     * askForUserConsent shows its dialog only while consent is Unknown.
     */
    Unknown,
    Granted,
    Denied
}
