/*
 * Stand-in for WebSphere's com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl.
 * The real class (in Liberty's API jar on Maven Central) cannot load outside the WebSphere runtime:
 * its static initializer needs com.ibm.ws.logging.internal. This one answers the callbacks that
 * HdfsAuth's JAAS logins ask for, NameCallback and PasswordCallback, with the name and password given.
 */
package com.ibm.websphere.security.auth.callback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class WSCallbackHandlerImpl implements CallbackHandler {
    private final String userName;
    private final String password;

    public WSCallbackHandlerImpl(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(userName);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
