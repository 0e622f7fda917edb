/*
 * Tests the HDFS authentication module against an in-process Kerberos KDC. Class setup starts the
 * KDC and writes a keytab holding bob and the hdfs service principal. It also creates a
 * password-only alice and points hdfs.user and hdfs.keytab at these. It then boots the module and
 * keeps the registered FileSystemAuth for all tests. Helpers log alice in to get her Subject or a
 * serialized ticket. Each test compares the Hadoop current user reported inside a callback, which
 * shows whether the call ran directly or as a proxy through the service principal.
 */
package com.qualara.ae.hdfs.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualara.ae.encryption.provider.EncryptKeystorePassword;
import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.filesystem.FileSystemAuth.Callback;
import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.hdfs.auth.HdfsAuthModule;
import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;
import com.qualara.ae.security.UserScope;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.AccessController;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of HdfsAuthModule and HdfsAuth against one MiniKdc, started before anything touches Kerberos
 */
public class HdfsAuthTest {
    private static final String ALICE_PASSWORD = "alice-secret";

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static MiniKdc kdc;
    private static String realm;
    private static String hdfsPrincipal;
    private static String keytab;
    private static FileSystemAuth fileSystemAuth;

    /**
     * Reports the Hadoop user the callback runs as, such as "alice@REALM (auth:KERBEROS)" or
     * "alice (auth:PROXY) via … (auth:KERBEROS)". IOException is wrapped because Callback.call
     * declares none.
     */
    private static final Callback<String> whoAmI = () -> {
        try {
            return UserGroupInformation.getCurrentUser().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    };

    @BeforeClass
    public static void startKdc() throws Exception {
        kdc = new MiniKdc(MiniKdc.createConf(), folder.newFolder("kdc"));
        kdc.start();
        realm = kdc.getRealm();
        // The assertions expect the _HOST placeholder in hdfs.user to resolve to this canonical
        // host name.
        String host = InetAddress.getByName(InetAddress.getLocalHost().getHostName()).getCanonicalHostName();
        hdfsPrincipal = "hdfs/" + host + "@" + realm;
        File keytabFile = new File(folder.getRoot(), "users.keytab");
        // bob and the service principal share one keytab file, which is read both for the bob
        // login and through hdfs.keytab.
        kdc.createPrincipal(keytabFile, "bob", "hdfs/" + host);
        kdc.createPrincipal("alice", ALICE_PASSWORD);
        keytab = keytabFile.getAbsolutePath();
        System.setProperty("hdfs.user", "hdfs/_HOST@" + realm);
        System.setProperty("hdfs.keytab", keytab);

        // The service is kept in a static field, so a later removal from the registrar by another
        // test does not take it from the other tests.
        new HdfsAuthModule().boot();
        fileSystemAuth = ServiceRegistrar.get().getService(FileSystemAuth.class);
    }

    @AfterClass
    public static void stopKdc() {
        kdc.stop();
    }

    /**
     * Logs alice in with her password and returns the Subject current inside the callback, which
     * carries her Kerberos credentials.
     */
    private static Subject aliceSubject() {
        return fileSystemAuth.nonImpersonatedAuth("alice", ALICE_PASSWORD,
                () -> Subject.getSubject(AccessController.getContext()));
    }

    private static String aliceTicket() throws IOException {
        // Takes the first KerberosTicket of the Subject; if the login yields none, next() throws
        // NoSuchElementException.
        KerberosTicket ticket = aliceSubject().getPrivateCredentials(KerberosTicket.class).iterator().next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(ticket);
        }
        // The serialized ticket is Base64-encoded twice; this is the form passed as a ticket
        // credential to nonImpersonatedAuth and inside hadoop.job.ugi.
        return Base64.encodeBase64String(Base64.encodeBase64String(bytes.toByteArray()).getBytes("UTF-8"));
    }

    /**
     * Requires the job to throw a FileSystemException whose message names the given user as having
     * no security principal.
     */
    private static void assertPrincipalNotFound(Runnable job, String user) {
        try {
            job.run();
            fail("FileSystemException expected");
        } catch (FileSystemException e) {
            assertEquals("No security principal found for user " + user + ".", e.getMessage());
        }
    }

    @Test
    public void bootRegistersHdfsAuthOnlyUnderKerberosAndReleaseRemovesIt() {
        HdfsAuthModule module = new HdfsAuthModule();
        module.boot();
        // With the Kerberos core-site.xml on the classpath, boot registers HdfsAuth, and release
        // removes it again.
        assertTrue(ServiceRegistrar.get().getService(FileSystemAuth.class) instanceof HdfsAuth);
        module.release();
        assertNull(ServiceRegistrar.get().getService(FileSystemAuth.class));

        // without the kerberos core-site.xml, boot registers nothing
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // Hiding core-site.xml from the context class loader leaves Hadoop's default
        // authentication, which is not Kerberos.
        thread.setContextClassLoader(new ClassLoader(loader) {
            @Override
            public URL getResource(String name) {
                return "core-site.xml".equals(name) ? null : super.getResource(name);
            }
        });
        try {
            module.boot();
            assertNull(ServiceRegistrar.get().getService(FileSystemAuth.class));
        } finally {
            // Restoring the loader in finally lets later tests read the Kerberos configuration
            // again.
            thread.setContextClassLoader(loader);
        }
    }

    @Test
    public void nonImpersonatedAuthWithCredentials() throws Exception {
        // For bob the second argument is a keytab path. For alice it is a plain password, an
        // encrypted password and then a serialized ticket, and all three give the same principal.
        assertEquals("bob@" + realm + " (auth:KERBEROS)", fileSystemAuth.nonImpersonatedAuth("bob", keytab, whoAmI));
        String alice = "alice@" + realm + " (auth:KERBEROS)";
        assertEquals(alice, fileSystemAuth.nonImpersonatedAuth("alice", ALICE_PASSWORD, whoAmI));
        assertEquals(alice, fileSystemAuth.nonImpersonatedAuth("alice",
                EncryptKeystorePassword.encryptKeystorePassword(ALICE_PASSWORD), whoAmI));
        assertEquals(alice, fileSystemAuth.nonImpersonatedAuth("alice", aliceTicket(), whoAmI));
        // An empty credential still runs the callback; the constant result shows only that it ran,
        // not as whom.
        assertEquals("ran", fileSystemAuth.nonImpersonatedAuth("alice", "", () -> "ran"));
        try {
            fileSystemAuth.nonImpersonatedAuth("alice", "wrong", whoAmI);
            fail("FileSystemException expected");
        } catch (FileSystemException e) {
            // A wrong password surfaces as a FileSystemException whose message carries the KDC's
            // PREAUTH_FAILED error.
            assertTrue(e.getMessage(), e.getMessage().contains("PREAUTH_FAILED"));
        }
        // a failing callback after a password login fails the call, and does not return null
        try {
            fileSystemAuth.nonImpersonatedAuth("alice", ALICE_PASSWORD, () -> {
                throw new IllegalStateException("callback failed");
            });
            fail("FileSystemException expected");
        } catch (FileSystemException expected) {
        }
    }

    @Test
    public void authWithPasswordImpersonatesThroughHdfsPrincipal() {
        // With a password, auth logs alice in and runs the callback as a proxy user on top of the
        // service principal's login.
        assertEquals("alice (auth:PROXY) via " + hdfsPrincipal + " (auth:KERBEROS)",
                fileSystemAuth.auth("alice", ALICE_PASSWORD, whoAmI));
    }

    @Test
    public void authWithUser() {
        User alice = new User(new Consumer("c"), "alice", null, aliceSubject());
        String proxy = "alice (auth:PROXY) via " + hdfsPrincipal + " (auth:KERBEROS)";
        assertEquals(proxy, fileSystemAuth.auth(alice, whoAmI));
        // A user named as the hdfs.user setting runs directly as the service principal, without a
        // proxy.
        assertEquals(hdfsPrincipal + " (auth:KERBEROS)",
                fileSystemAuth.auth(new User(new Consumer("c"), "hdfs/_HOST@" + realm), whoAmI));
        // A null user falls back to the user in the thread's UserScope; finally clears it so later
        // tests on this thread see no user.
        UserScope.get().setValue(alice);
        try {
            assertEquals(proxy, fileSystemAuth.auth(null, whoAmI));
        } finally {
            UserScope.get().setValue(null);
        }
        // A user with no Subject and no known principal fails with principal-not-found.
        assertPrincipalNotFound(() -> fileSystemAuth.auth(new User(new Consumer("c"), "carl"), whoAmI), "carl");
    }

    @Test
    public void nonImpersonatedAuthWithUser() {
        // Without impersonation, alice's own Subject runs the callback as her Kerberos principal.
        assertEquals("alice@" + realm + " (auth:KERBEROS)", fileSystemAuth.nonImpersonatedAuth(
                new User(new Consumer("c"), "alice", null, aliceSubject()), whoAmI));
        assertPrincipalNotFound(() -> fileSystemAuth.nonImpersonatedAuth(new User(new Consumer("c"), "carl"),
                whoAmI), "carl");
    }

    @Test
    public void makeUserFromJobConfiguration() throws Exception {
        // false skips Hadoop's default resources, so only the two ae.* keys reach makeUser.
        Configuration conf = new Configuration(false);
        conf.set("ae.consumer", "c");
        conf.set("ae.user.name", "dave");
        User user = fileSystemAuth.makeUser(conf);
        assertEquals("dave", user.getName());
        // Without hadoop.job.ugi, the name comes from ae.user.name and no Subject is attached.
        assertNull(user.getSubject());

        // hadoop.job.ugi holds a name, a comma and a ticket. The name overrides ae.user.name and
        // the ticket becomes the Subject, so the principal is alice although the name is carl.
        System.setProperty("hadoop.job.ugi", "carl," + aliceTicket());
        try {
            user = fileSystemAuth.makeUser(conf);
            assertEquals("carl", user.getName());
            assertTrue(user.getSubject().getPrincipals().contains(new KerberosPrincipal("alice@" + realm)));

            // a second part that is no ticket: the name, without a Subject
            System.setProperty("hadoop.job.ugi", "erin,no-ticket");
            user = fileSystemAuth.makeUser(conf);
            assertEquals("erin", user.getName());
            assertNull(user.getSubject());
        } finally {
            // Clearing the property stops it from leaking into other tests in the same JVM.
            System.clearProperty("hadoop.job.ugi");
        }
    }
}
