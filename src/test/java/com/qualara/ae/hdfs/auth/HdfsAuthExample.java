package com.qualara.ae.hdfs.auth;

import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.AccessController;

import javax.security.auth.Subject;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Does the AE server's part for this module: boots it, looks up the FileSystemAuth service it registers,
 * runs a callback with the given user and password (or keytab path), then, as the server does for a user
 * it has logged in, runs one for that user's Subject, impersonated through the HDFS service principal;
 * prints who each callback ran as, and releases the module.
 *
 * Usage: HdfsAuthExample user password|keytab, with -Djava.security.krb5.conf, -Dhdfs.user and -Dhdfs.keytab
 */
public class HdfsAuthExample {
    public static void main(String[] args) {
        HdfsAuthModule module = new HdfsAuthModule();
        module.boot();
        try {
            FileSystemAuth fileSystemAuth = ServiceRegistrar.get().getService(FileSystemAuth.class);
            // An array so the lambda below can hand the login's Subject out of the callback.
            Subject[] loggedIn = new Subject[1];
            System.out.println("not impersonated: " + fileSystemAuth.nonImpersonatedAuth(args[0], args[1], () -> {
                // The Subject the callback runs under; reused below as if the server had logged
                // this user in.
                loggedIn[0] = Subject.getSubject(AccessController.getContext());
                return currentUser();
            }));
            // No password, only the Subject, as a server-side logged-in user carries.
            User user = new User(new Consumer("example"), args[0], null, loggedIn[0]);
            System.out.println("impersonated:     " + fileSystemAuth.auth(user, HdfsAuthExample::currentUser));
        } finally {
            // Released in finally so the service is removed even when a login fails. Missing
            // arguments throw ArrayIndexOutOfBoundsException before any login.
            module.release();
        }
    }

    private static String currentUser() {
        try {
            return UserGroupInformation.getCurrentUser().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
