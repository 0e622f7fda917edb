package com.qualara.ae.filesystem;

import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.security.User;

import org.apache.hadoop.conf.Configuration;

/**
 * The service that runs the server's file system work as an authenticated user
 */
public interface FileSystemAuth {
    /**
     * The work to run as the authenticated user
     */
    interface Callback<T> {
        /**
         * Runs inside the identity the auth method sets up, so current-user lookups inside it see
         * that user.
         */
        T call();
    }

    <T> T auth(User user, Callback<T> callback);

    <T> T nonImpersonatedAuth(User user, Callback<T> callback);

    <T> T nonImpersonatedAuth(String username, String password, Callback<T> callback) throws FileSystemException;

    <T> T auth(String username, String password, Callback<T> callback) throws FileSystemException;

    User makeUser(Configuration configuration);
}
