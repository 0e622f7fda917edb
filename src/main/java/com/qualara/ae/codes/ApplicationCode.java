package com.qualara.ae.codes;

/**
 * The codes of the messages in com/qualara/ae/codes/messages.properties
 */
public enum ApplicationCode {
    /**
     * Each name is the key of its pattern in the messages bundle, so renaming a constant loses its
     * message.
     */
    SECURITY_PRINCIPAL_NOT_FOUND,
    UNKNOWN_ERROR_WITH_REASON,
    FILESYSTEM_CANNOT_INITIALIZE
}
