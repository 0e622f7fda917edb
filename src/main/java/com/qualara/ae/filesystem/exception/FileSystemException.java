/*
 * Unchecked file-system error whose message is the localized text of an application code. The
 * constructors differ in whether arguments or a cause reach the message.
 */
package com.qualara.ae.filesystem.exception;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;

public class FileSystemException extends LocException {
    private static final long serialVersionUID = 1L;

    public FileSystemException(ApplicationCode code, Object... args) {
        super(new LocMsg(code, args), null);
    }

    public FileSystemException(ApplicationCode code, Throwable cause) {
        // With a cause, the code's pattern is formatted without arguments.
        super(new LocMsg(code, new Object[0]), cause);
    }

    public FileSystemException(LocMsg msg, Throwable cause) {
        super(msg, cause);
    }
}
