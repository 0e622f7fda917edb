package com.qualara.utilities.i18n;

/**
 * An unchecked exception whose message is a localized {@link LocMsg}
 */
public class LocException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LocException(LocMsg msg, Throwable cause) {
        // The message is formatted once, here, in the default locale; a null msg throws
        // NullPointerException.
        super(msg.toString(), cause);
    }
}
