package com.qualara.utilities.i18n;

import com.qualara.ae.codes.ApplicationCode;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The message of an application code, with its arguments
 */
public class LocMsg {
    private static final String BUNDLE = "com.qualara.ae.codes.messages";

    private final ApplicationCode code;
    private final Object[] args;

    public LocMsg(ApplicationCode code, Object[] args) {
        this.code = code;
        this.args = args;
    }

    /**
     * @return the code's pattern from the message bundle, formatted with the arguments
     */
    @Override
    public String toString() {
        // Uses the default locale. A code with no key in the bundle throws
        // MissingResourceException. Arguments missing for a placeholder leave {n} as text, and a
        // single quote in a pattern must be doubled to print.
        return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(code.name()), args);
    }
}
