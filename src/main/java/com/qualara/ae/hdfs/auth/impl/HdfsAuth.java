/*
 * Runs a caller's Callback under a Kerberos-authenticated Hadoop identity, choosing among several
 * JAAS and UserGroupInformation login paths. The auth variants log in the service principal from
 * the hdfs.user/hdfs.keytab settings (or take the ticket's own identity) and run the callback
 * through a proxy UserGroupInformation for the target user. The nonImpersonatedAuth variants run
 * it as the user's own UserGroupInformation. String-credential entry points dispatch on the
 * password: a ".keytab" suffix means keytab login, a decodable serialized KerberosTicket means
 * ticket login, and anything else means a username/password JAAS login. The nested
 * KerberosLoginConfiguration supplies the login modules for each JAAS app name, and the static
 * loggedInUsers map ensures that UserGroupInformation.loginUserFromSubject runs only once per
 * distinct Subject. Both constructors write a Kerberos-enforcing configuration into the static
 * UserGroupInformation state, so it applies to every instance in the JVM.
 */
package com.qualara.ae.hdfs.auth.impl;

import com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl;
import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.encryption.provider.EncryptKeystorePassword;
import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;
import com.qualara.ae.security.UserScope;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HdfsAuth implements FileSystemAuth
{

    private static final Logger log = LogManager.getLogger(HdfsAuth.class);


    /**
     * Value that both constructors write into hadoop.security.authentication, which switches
     * Hadoop's UserGroupInformation into Kerberos mode.
     */
    public static final String KERBEROS_SECURITY_AUTHENTICATION = "kerberos";
    public static final String HADOOP_SECURITY_AUTHENTICATION = "hadoop.security.authentication";

    /**
     * OS login module class, fixed once at class initialisation from the JVM vendor and operating
     * system; the nested configuration reads it for its "os-login" entry.
     */
    private static String LOGIN_MODULE_NAME;

    /**
     * Holds true when os.name starts with "Windows"; getLoginModuleName uses it to choose the NT
     * module over the Unix/Linux one.
     */
    private static final boolean os_windows = System.getProperty("os.name").startsWith("Windows");

    /*
     * Use ConcurrentHashMap as a Set for simplicity.
     */
    private static ConcurrentHashMap<Subject, Boolean> loggedInUsers = new ConcurrentHashMap<Subject, Boolean>();

    // Initialized after os_windows so the OS check sees its value
    static
    {
        LOGIN_MODULE_NAME = getLoginModuleName();
    }

    /**
     * Builds a fresh Hadoop Configuration rather than taking one from the caller, sets Kerberos
     * authentication and the kinit command on it, and installs it as the UserGroupInformation
     * configuration.
     */
    public HdfsAuth()
    {
        Configuration conf = new Configuration();
        conf.setStrings(HADOOP_SECURITY_AUTHENTICATION, KERBEROS_SECURITY_AUTHENTICATION);
        conf.setStrings("hadoop.kerberos.kinit.command", "kinit");

        if (log.isEnabled(Level.DEBUG))
        {
            log.debug("HdfsAuth<default>: hadoopConfig=" + conf.toString());
        }
        // setConfiguration is static, so the most recently constructed HdfsAuth decides the
        // configuration for every later UserGroupInformation login in the JVM.
        UserGroupInformation.setConfiguration(conf);
    }

    /**
     * Unlike the no-argument constructor, this one changes the caller's Configuration in place, so
     * the caller's object also ends up with Kerberos authentication and kinit set.
     */
    public HdfsAuth(Configuration hadoopConfig)
    {

        hadoopConfig.setStrings(HADOOP_SECURITY_AUTHENTICATION, KERBEROS_SECURITY_AUTHENTICATION);
        hadoopConfig.setStrings("hadoop.kerberos.kinit.command", "kinit");

        if (log.isEnabled(Level.DEBUG))
        {
            log.debug("HdfsAuth<hadoopConfig>: hadoopConfig=" + hadoopConfig.toString());
        }
        UserGroupInformation.setConfiguration(hadoopConfig);

    }

    /**
     * Resolves the user, needs a Subject from it, and then impersonates that user through the
     * service keytab principal. For example, if user is null and the UserScope holds a User named
     * exactly as hdfs.user with no Subject, the call goes to authWithKeytab and runs as the
     * service principal without a proxy.
     */
    public <T> T auth(final User user, final Callback<T> callback)
    {

        if (log.isEnabled(Level.DEBUG))
            log.debug("HdfsAuth.auth1: Entry with user = " + user);

        User internalUser = user;

        try
        {
            // A null argument falls back to the User stored in the current UserScope; that value
            // may itself be null.
            if (user == null)
                internalUser = (User) UserScope.get().getValue();
            Subject subject = (internalUser != null) ? internalUser.getSubject() : null;
            if (subject == null)
            {
                // Without a Subject, only the service user can continue, by logging in directly
                // from the configured keytab. A null user, or any other name, gets
                // SECURITY_PRINCIPAL_NOT_FOUND.
                if (isServicePrincipleUser(internalUser))
                {
                    if (log.isEnabled(Level.DEBUG))
                        log.debug("Subject not found. Authenticate with hdfs.user : "
                                + Config.getString("hdfs.user"));
                    return authWithKeytab(Config.getString("hdfs.user"),
                            Config.getString("hdfs.keytab"), callback);
                }
                else
                {
                    throw new FileSystemException(ApplicationCode.SECURITY_PRINCIPAL_NOT_FOUND,
                            internalUser == null ? "null" : internalUser.getName());
                }
            }

            /**
             * Impersonate the resolved user (taken from the user scope when no user was passed in).
             */
            final User authUser = internalUser;

            // The user's Subject only becomes the access-control context here; the HDFS identity
            // is the keytab-based service UserGroupInformation, which acts as a proxy for the
            // user.
            return Subject.doAs(subject, new PrivilegedExceptionAction<T>()
            {
                public T run() throws Exception
                {
                    try
                    {

                        UserGroupInformation serviceUgi = null;

                        try
                        {
                            // The first attempt substitutes _HOST with the canonical host name
                            // exactly as resolved; an IOException triggers a retry with the
                            // lowercased name. For example, for "svc/_HOST@R" on a host that
                            // resolves to "Node1.Corp", it tries "svc/Node1.Corp@R" and then
                            // "svc/node1.corp@R".
                            serviceUgi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(
                                    perform_HOST_Substitution(Config.getString("hdfs.user")),
                                    Config.getString("hdfs.keytab"));
                        }
                        catch (IOException e)
                        {                                        
                            serviceUgi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(
                                    perform_HOST_Substitution(Config.getString("hdfs.user"), true),
                                    Config.getString("hdfs.keytab"));                                    
                        }

                        // The proxy carries authUser's name but authenticates with the service
                        // principal's credentials, so the callback runs with the user's identity
                        // and the service's Kerberos tickets.
                        UserGroupInformation proxyUgi = UserGroupInformation.createProxyUser(authUser.getName(),
                                serviceUgi);
                        if (log.isEnabled(Level.DEBUG)){
                            log.debug("HdfsAuth.auth1: doAs -> proxyUgi=" + proxyUgi.toString() + ", user= "
                                + authUser.getName() + ", serviceUgi=" + serviceUgi.toString()
                                + "MaxKeyLength=" + Cipher.getMaxAllowedKeyLength("AES") +
                                ", proxyUserCredentials->" + proxyUgi.getCredentials().getAllTokens());
                        }
                        
                        return proxyUgi.doAs(new PrivilegedExceptionAction<T>()
                        {
                            public T run() throws Exception
                            {
                                return callback.call();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        if (log.isEnabled(Level.WARN)){
                            log.warn("Exception during HdfsAuth", e);
                        }
                        // Rethrown after logging so that the outer catch blocks decide how the
                        // failure is reported.
                        throw e;
                    }
                }
            });
        }
        catch (LocException e)
        {
            // LocException is unchecked, so Subject.doAs lets it through unwrapped and it reaches
            // the caller unchanged. Checked failures arrive wrapped in PrivilegedActionException
            // and go to wrapException instead.
            throw e;
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    /**
     * Converts any failure into a FileSystemException with UNKNOWN_ERROR_WITH_REASON, keeping the
     * original as the cause. It uses the localized message, or the plain message when the
     * localized one is null or empty; the reason can still be null if both are.
     */
    private FileSystemException wrapException(Exception e)
    {
        String bestAvailableReason = e.getLocalizedMessage();
        if (bestAvailableReason == null
                || bestAvailableReason.length() == 0)
        {
            bestAvailableReason = e.getMessage();
        }
        return new FileSystemException(new LocMsg(
                ApplicationCode.UNKNOWN_ERROR_WITH_REASON,
                new Object[]
                { bestAvailableReason }), e);
    }

    /**
     * Runs the callback as the user's own Kerberos identity with no proxy. Unlike auth(User,
     * Callback), it has no service-keytab fallback: a missing Subject always ends in
     * SECURITY_PRINCIPAL_NOT_FOUND.
     */
    public <T> T nonImpersonatedAuth(User user, final Callback<T> callback)
    {
        try
        {

            if (user == null)
                user = (User) UserScope.get().getValue();
            final Subject subject = (user != null) ? user.getSubject() : null;
            if (subject == null)
            {
                if (user == null)
                {
                    throw new FileSystemException(ApplicationCode.SECURITY_PRINCIPAL_NOT_FOUND, "null");
                }
                else
                {
                    throw new FileSystemException(ApplicationCode.SECURITY_PRINCIPAL_NOT_FOUND,
                            user.getName());
                }
            }

            // The name is used only in the debug message inside the privileged action.
            final String userName = (user != null) ? user.getName() : null;
            return Subject.doAs(subject, new PrivilegedExceptionAction<T>()
            {
                public T run() throws Exception
                {
                    try
                    {
                        // putIfAbsent returns null only for the first caller with a Subject equal
                        // to this one, so loginUserFromSubject runs once per distinct Subject.
                        // Later calls reuse whatever that first login set up, and no code here
                        // removes entries.
                        if (loggedInUsers.putIfAbsent(subject, true) == null)
                        {
                            UserGroupInformation.loginUserFromSubject(subject);
                        }
                        // Called inside Subject.doAs, so UserGroupInformation builds the current
                        // user from the Subject of the enclosing access-control context.
                        UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
                        // Marks the UserGroupInformation as Kerberos-authenticated before the
                        // callback uses it for HDFS calls.
                        ugi.setAuthenticationMethod(UserGroupInformation.AuthenticationMethod.KERBEROS);
                        if (log.isEnabled(Level.DEBUG)){
                            log.debug("HdfsAuth.auth5: doAs -> User=" + userName + ", ugi="
                                + ugi.toString() + "MaxKeyLength=" + Cipher.getMaxAllowedKeyLength("AES") +
                                ", userCredentials->" + ugi.getCredentials().getAllTokens());
                        }
                        
                        return ugi.doAs(new PrivilegedExceptionAction<T>()
                        {
                            public T run() throws Exception
                            {
                                return callback.call();
                            }
                        });

                    }
                    catch (Exception e)
                    {
                        if (log.isEnabled(Level.WARN)){
                            log.warn("Exception during HdfsAuth", e);
                        }
                        throw e;
                    }
                }
            });
        }
        catch (Exception e)
        {
            if (e instanceof LocException)
            {
                // Exceptions that are already localized pass through unchanged; all other
                // exceptions, including PrivilegedActionException from doAs, are wrapped with
                // their message as the reason.
                throw (LocException) e;
            }
            else
            {
                throw wrapException(e);
            }
        }
    }

    /**
     * Dispatches on the password in a fixed order. A null or empty username or password runs the
     * callback with no login at all. A ".keytab" suffix logs in from that keytab file. A string
     * that decodes to a serialized KerberosTicket uses the ticket. Anything else goes through a
     * username/password JAAS login.
     */
    public <T> T nonImpersonatedAuth(final String username, final String password, final Callback<T> callback)
            throws FileSystemException
    {

        if (username == null || username.isEmpty() || password == null || password.isEmpty())
        {
            return callback.call();
        }

        /** check if authenticate with keytab file */
        if (password.endsWith(".keytab"))
        {
            if (log.isEnabled(Level.DEBUG))
                log.debug("Authenticte with keytab file");
            // The keytab path runs as the keytab's own principal, so it behaves the same in the
            // impersonating and the non-impersonating entry points.
            return authWithKeytab(username, password, callback);
        }

        /** check if authenticate with ticket */
        KerberosTicket kerberosTicket = convertStrTokenToKerberosTicket(password);
        // Any decode or deserialization failure yields null, so an ordinary password falls through
        // to the JAAS username/password login below.
        if (kerberosTicket != null)
        {
            if (log.isEnabled(Level.DEBUG))
                log.debug("Authenticate with KerberosTicket");
            return nonImpersonatedAuth(kerberosTicket, callback);
        }

        /** otherwise authenticate as normal user/password */
        try
        {
            // Both JAAS logins below fill this one Subject, so the Kerberos credentials and the
            // OS/Hadoop principals end up together.
            Subject initialSubject = new Subject();

            String decrypass = password;
            // A password of 50 or more characters is treated as encrypted and decrypted first; a
            // shorter one, say 12 characters, is passed to the callback handler unchanged.
            if (decrypass.length() >= 50)
                decrypass = EncryptKeystorePassword.decryptKeystorePassword(password);

            CallbackHandler wscbh = new WSCallbackHandlerImpl(username, decrypass);

            // "kerberos-login" maps to a single OPTIONAL Krb5 module with empty options. With no
            // REQUIRED module, JAAS still needs it to succeed, so bad credentials make login
            // throw.
            LoginContext ctx = new LoginContext("kerberos-login", initialSubject, wscbh,
                    new KerberosLoginConfiguration());
            ctx.login();

            // The "os-login" entry lists the OS module and Hadoop's HadoopLoginModule, both
            // REQUIRED, and it reuses the same handler.
            ctx = new LoginContext("os-login", initialSubject, wscbh, new KerberosLoginConfiguration());
            ctx.login();
            final Subject subject = ctx.getSubject();

            // A PrivilegedAction cannot throw checked exceptions, so run converts every failure
            // into a FileSystemException itself.
            return Subject.doAs(subject, new PrivilegedAction<T>()
            {
                public T run()
                {
                    try
                    {
                        if (loggedInUsers.putIfAbsent(subject, true) == null)
                        {
                            UserGroupInformation.loginUserFromSubject(subject);
                        }
                        UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
                        ugi.setAuthenticationMethod(UserGroupInformation.AuthenticationMethod.KERBEROS);
                        if (log.isEnabled(Level.DEBUG)){
                            log.debug("HdfsAuth.auth6: doAs -> username=" + username
                                + ", ugi=" + ugi.toString() + "MaxKeyLength=" + Cipher.getMaxAllowedKeyLength("AES") +
                                ", userCredentials->" + ugi.getCredentials().getAllTokens());
                        }
                        
                        return ugi.doAs(new PrivilegedExceptionAction<T>()
                        {
                            public T run() throws Exception
                            {
                                return callback.call();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        if (log.isEnabled(Level.WARN)){
                            log.warn("WARN", e);
                        }
                        // The outer catch has no LocException branch, so this exception reaches
                        // the caller wrapped a second time by wrapException.
                        throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Only failures from the password path get here; the keytab and ticket branches above
            // return before this try block.
            throw wrapException(e);
        }
    }

    /**
     * Uses the same password dispatch as the non-impersonating overload, but the ticket and
     * password paths end with the service principal acting as a proxy for username. The keytab
     * path, by contrast, runs as the keytab's principal.
     */
    public <T> T auth(final String username, String password, final Callback<T> callback)
            throws FileSystemException
    {

        if (username == null || username.isEmpty() || password == null || password.isEmpty())
        {
            return callback.call();
        }

        /** check if authenticate with keytab file */
        if (password.endsWith(".keytab"))
        {
            if (log.isEnabled(Level.DEBUG))
                log.debug("Authenticte with keytab file");
            return authWithKeytab(username, password, callback);
        }

        /** check if authenticate with ticket */
        KerberosTicket kerberosTicket = convertStrTokenToKerberosTicket(password);
        if (kerberosTicket != null)
        {
            if (log.isEnabled(Level.DEBUG))
                log.debug("Authenticate with KerberosTicket");
            // Overload resolution picks the private auth(String, KerberosTicket, Callback), which
            // keeps username as the user to impersonate.
            return auth(username, kerberosTicket, callback);
        }

        /** otherwise authenticate as normal user/password */
        try
        {
            // The same Subject collects the Kerberos credentials from the first login and the
            // OS/Hadoop principals from the second.
            Subject subject = new Subject();

            String decrypass = password;
            if (decrypass.length() >= 50)
                decrypass = EncryptKeystorePassword.decryptKeystorePassword(password);

            CallbackHandler wscbh = new WSCallbackHandlerImpl(username, decrypass);

            LoginContext ctx = new LoginContext("kerberos-login", subject, wscbh,
                    new KerberosLoginConfiguration());
            ctx.login();

            ctx = new LoginContext("os-login", subject, wscbh, new KerberosLoginConfiguration());
            ctx.login();
            subject = ctx.getSubject();

            // The authenticated user Subject is only the access-control context; proxyUgi below
            // decides which identity HDFS sees.
            return Subject.doAs(subject, new PrivilegedExceptionAction<T>()
            {
                public T run() throws Exception
                {
                    try
                    {
                        UserGroupInformation serviceUgi = null;

                        try
                        {
                            // Same two-step _HOST substitution as in auth(User, Callback): the
                            // name as resolved first, then lowercased if the login throws
                            // IOException.
                            serviceUgi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(
                                    perform_HOST_Substitution(Config.getString("hdfs.user")),
                                    Config.getString("hdfs.keytab"));
                            
                        }
                        catch (IOException e)
                        {                        	
                            serviceUgi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(
                                    perform_HOST_Substitution(Config.getString("hdfs.user"), true),
                                    Config.getString("hdfs.keytab")); 
                        }

                        // createProxyUser takes the raw username passed by the caller, not a
                        // principal name taken from the logged-in Subject.
                        UserGroupInformation proxyUgi = UserGroupInformation.createProxyUser(username, serviceUgi);


                        if (log.isEnabled(Level.DEBUG)){
                            log.debug("HdfsAuth.auth2: doAs -> proxyUgi=" + proxyUgi.toString()
                                + ", username=" + username + ", serviceUgi=" + serviceUgi.toString() +
                                "MaxKeyLength=" + Cipher.getMaxAllowedKeyLength("AES") +
                                ", proxyUserCredentials->" + proxyUgi.getCredentials().getAllTokens());
                        }
                        
                        return proxyUgi.doAs(new PrivilegedExceptionAction<T>()
                        {
                            public T run() throws Exception
                            {
                                return callback.call();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        if (log.isEnabled(Level.WARN)){
                            log.warn("WARN", e);
                        }
                        throw e;
                    }
                }
            });
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    /**
     * Builds a User from configuration. The hadoop.job.ugi setting is read from the application
     * Config, not from the configuration argument, which supplies only ae.consumer and, in the
     * fallback case, ae.user.name.
     */
    public User makeUser(Configuration configuration)
    {

        String[] users = StringUtils.getStrings(Config.getString("hadoop.job.ugi"));

        // StringUtils.getStrings splits on commas, so only a value with exactly two parts,
        // "name,token", is used. Any other count, or an unset value, falls back to ae.user.name
        // with no Subject.
        if (users == null || users.length != 2)
        {
            if (log.isEnabled(Level.DEBUG))
                log.debug("HdfsAuth.makeUser: No serialized hadoop.job.ugi ticket found, config -> "
                    + Config.stringify());
            return new User(new Consumer(configuration.get("ae.consumer")), configuration
                    .get("ae.user.name"));
        }
        else
        {
            // The second part must decode to a serialized KerberosTicket; if it doesn't, the User
            // gets the name from the first part and a null Subject.
            KerberosTicket kt = convertStrTokenToKerberosTicket(users[1]);
            Subject subject = (kt != null) ? getClientSubject(kt) : null;
            if (log.isEnabled(Level.DEBUG))
                log.debug("HdfsAuth.makeUser: user0 : " + users[0]
                    + " - from hadoop.job.ugi");
            return new User(new Consumer(configuration.get("ae.consumer")), users[0], null, subject);
        }
    }

    /**
     * Checks for an exact, case-sensitive match against the raw hdfs.user setting, before any
     * _HOST substitution, so a configured "svc/_HOST@R" only matches a user named with the literal
     * _HOST.
     */
    private boolean isServicePrincipleUser(final User user)
    {
        if (user != null)
        {
            if (user.getName().equals(Config.getString("hdfs.user")))
            {
                return true;
            }
            else
            {
                if (log.isEnabled(Level.DEBUG))
                    log.debug("HdfsAuth.isServicePrincipleUser: user " + user.getName()
                        + " is not a service user.");
                return false;
            }
        }
        else
        {
            if (log.isEnabled(Level.DEBUG))
                log.debug("HdfsAuth.isServicePrincipleUser: null user case");
            return false;
        }
    }

    /**
     * Turns a string into a KerberosTicket by decoding Base64 twice and then deserializing the
     * result. Any failure (bad encoding, a filter rejection, a wrong type, or an unknown class) is
     * logged and gives null. An input that decodes to no bytes also gives null, but without a log
     * entry.
     */
    private KerberosTicket convertStrTokenToKerberosTicket(final String strToken)
    {

        KerberosTicket kt = null;
        byte[] bytes = null;

        try
        {
            // The first decode gives bytes, which become a String in the platform default charset;
            // that String is then decoded again to get the serialized object bytes.
            String base64EncodedString = new String(Base64.decodeBase64(strToken.getBytes("UTF-8")));
            bytes = Base64.decodeBase64(base64EncodedString);
        }
        catch (final UnsupportedEncodingException e)
        {
            if (log.isEnabled(Level.ERROR))
                log.error("Unable to convert serialized token. " + e);
            return kt;
        }

        if (bytes != null && bytes.length > 0)
        {
            try
            {

                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
                // Accepts only the Kerberos auth classes, Date and the InetAddress types; the
                // trailing "!*" rejects every other class. A rejection surfaces as
                // InvalidClassException, which the IOException catch below handles.
                ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                        "javax.security.auth.kerberos.*;java.util.Date;"
                        + "java.net.InetAddress;java.net.Inet4Address;java.net.Inet6Address;!*"));
                // An allowed but different type, such as another javax.security.auth.kerberos
                // class, fails this cast and goes to the ClassCastException catch.
                kt = (KerberosTicket) ois.readObject();

            }
            catch (final IOException ioe)
            {
                if (log.isEnabled(Level.ERROR))
                    log.error("Unable to convert serialized token. " + ioe);
            }
            catch (final ClassNotFoundException cnfe)
            {
                if (log.isEnabled(Level.ERROR))
                    log.error("Unable to convert serialized token. " + cnfe);
            }
            catch (final ClassCastException clce)
            {
                if (log.isEnabled(Level.ERROR))
                    log.error("Unable to convert serialized token. " + clce);
            }
        }

        return kt;
    }

    /**
     * Builds a fresh Subject with the ticket's client principal and puts the ticket in both the
     * public and the private credential sets, which the later logins then extend.
     */
    private Subject getClientSubject(final KerberosTicket ticket)
    {
        Subject subject = new Subject();
        subject.getPrincipals().add(ticket.getClient());
        subject.getPublicCredentials().add(ticket);
        subject.getPrivateCredentials().add(ticket);
        return subject;
    }

    /**
     * Logs in with the keytab, first trying _HOST replaced by the canonical host name as is, then
     * the lowercased form after a LoginException. A LocException propagates unchanged. Anything
     * else, including a second LoginException, UnknownHostException, or a checked exception from
     * the callback, becomes FILESYSTEM_CANNOT_INITIALIZE.
     */
    private <T> T authWithKeytab(String username, String keyTab, final Callback<T> callback)
    {
        
        try
        {
            try
            {
                return doAuthWithKeytab(perform_HOST_Substitution(username), keyTab, callback);
            }
            catch (LoginException e)
            {
                // Only login failures get a retry: exceptions from the callback come wrapped by
                // Subject.doAs and so never match LoginException.
                return doAuthWithKeytab(perform_HOST_Substitution(username, true), keyTab, callback);
            }
        }
        catch (LocException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
        }
       
    }
    
    /**
     * Performs one keytab login attempt for an already-substituted principal, adds the OS and
     * Hadoop principals, and runs the callback as the resulting UserGroupInformation. It does not
     * use a proxy and does not register the Subject in loggedInUsers.
     */
    private <T> T doAuthWithKeytab(String username, String keyTab, final Callback<T> callback) throws Exception
    {
        Subject subject = new Subject();
        // The password is empty because the Krb5 module gets the key from the keytab named in the
        // configuration below.
        CallbackHandler wscbh = new WSCallbackHandlerImpl(username, "");

        if (log.isEnabled(Level.DEBUG))
            log.debug("HdfsAuth.authWithKeytab: username=" + username + ", keyTab=" + keyTab);

        // Here the Krb5 module is REQUIRED, so a wrong principal or keytab makes login throw
        // LoginException, which is the signal authWithKeytab uses to retry.
        LoginContext ctx = new LoginContext("kerberos-keytab-login", subject, wscbh,
                new KerberosLoginConfiguration(username, keyTab));
        ctx.login();

        /** add the OS and Hadoop login principals to the same subject */
        ctx = new LoginContext("os-login", subject, wscbh, new KerberosLoginConfiguration());
        ctx.login();
        subject = ctx.getSubject();

        return Subject.doAs(subject, new PrivilegedExceptionAction<T>()
        {
            public T run() throws Exception
            {
               
                try
                {
                    // No loginUserFromSubject call here; the current user comes from the Subject
                    // set by the enclosing doAs.
                    UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
                    ugi.setAuthenticationMethod(UserGroupInformation.AuthenticationMethod.KERBEROS);
                    if (log.isEnabled(Level.DEBUG)){
                        log.debug("HdfsAuth.auth3: doAs ->" + ugi.toString());
                    }
                    
                    return ugi.doAs(new PrivilegedExceptionAction<T>()
                    {
                        public T run() throws Exception
                        {
                            return callback.call();
                        }
                    });
                }
                catch (Exception e)
                {
                    if (log.isEnabled(Level.WARN)){
                        log.warn("WARN", e);
                    }
                    throw e;
                }
            }
        });
    }

    /**
     * Impersonates username using a ticket. The ticket's client Subject gets the OS and Hadoop
     * principals, and the identity from it acts as a proxy for username. The service keytab is
     * used only if getting the current user fails.
     */
    private <T> T auth(final String username, final KerberosTicket kerberosTicket,
            final Callback<T> callback)
    {

        Subject subject = getClientSubject(kerberosTicket);
        if (subject == null)
        {
            if (log.isEnabled(Level.DEBUG))
                log.debug("Authenticate with KerberosTicket, Subject not found.");
            throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE);
        }

        try
        {
            // No callback handler is passed, because the OS and Hadoop login modules here need no
            // username or password.
            LoginContext ctx = new LoginContext("os-login", subject, null, new KerberosLoginConfiguration());
            ctx.login();
            subject = ctx.getSubject();
        }
        catch (LoginException e)
        {
            if (log.isEnabled(Level.DEBUG))
                log.debug("Authenticate with KerberosTicket, OS login failed.");
            throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
        }

        try
        {
            return Subject.doAs(subject, new PrivilegedExceptionAction<T>()
            {
                public T run() throws Exception
                {
                    try
                    {
                    	UserGroupInformation serviceUgi = null;

                        try
                        {
                            serviceUgi = UserGroupInformation.getCurrentUser();
                 
                            serviceUgi.setAuthenticationMethod(UserGroupInformation.AuthenticationMethod.KERBEROS);                      
                            
                        }
                        catch (IOException e)
                        {                        	
                        	if (log.isEnabled(Level.DEBUG))
                        		log.debug("HdfsAuth.auth2: UGI Failure", e);
                        	// Unlike the other service-keytab logins, this fallback goes straight
                        	// to the lowercased host name without trying the name as resolved
                        	// first.
                        	serviceUgi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(
                                    perform_HOST_Substitution(Config.getString("hdfs.user"), true),
                                    Config.getString("hdfs.keytab")); 
                        }      
                    
                        // username comes from the caller and can differ from the ticket's client
                        // principal; the proxy carries the caller's name.
                        UserGroupInformation proxyUgi = UserGroupInformation.createProxyUser(username, serviceUgi);

                        if (log.isEnabled(Level.DEBUG)){
                            log.debug("HdfsAuth.auth2: doAs -> proxyUgi=" + proxyUgi.toString()
                                + ", username=" + username + ", serviceUgi=" + serviceUgi.toString()
                                + "MaxKeyLength=" + Cipher.getMaxAllowedKeyLength("AES") +
                                ", proxyUserCredentials->" + proxyUgi.getCredentials().getAllTokens());
                        }
                        
                        return proxyUgi.doAs(new PrivilegedExceptionAction<T>()
                        {
                            public T run() throws Exception
                            {
                                return callback.call();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        if (log.isEnabled(Level.WARN)){
                            log.warn("WARN", e);
                        }
                        throw e;
                    }
                }
            });
        }
        catch (LocException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    /**
     * Runs the callback as the ticket's own client identity. Its Subject is registered once
     * through loggedInUsers, as in the User-based overload, and failures inside the action become
     * FILESYSTEM_CANNOT_INITIALIZE.
     */
    private <T> T nonImpersonatedAuth(KerberosTicket kerberosTicket, final Callback<T> callback)
    {

        Subject initialSubject = getClientSubject(kerberosTicket);
        if (initialSubject == null)
        {
            if (log.isEnabled(Level.DEBUG))
                log.debug("Authenticate with KerberosTicket, Subject not found.");
            throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE);
        }

        // Declared final and assigned once in the try block so that the anonymous action below can
        // capture it.
        final Subject subject;
        try
        {
            LoginContext ctx = new LoginContext("os-login", initialSubject, null,
                    new KerberosLoginConfiguration());
            ctx.login();
            subject = ctx.getSubject();
        }
        catch (LoginException e)
        {
            if (log.isEnabled(Level.DEBUG))
                log.debug("Authenticate with KerberosTicket, OS login failed.");
            throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
        }

        try
        {
            return Subject.doAs(subject, new PrivilegedExceptionAction<T>()
            {
                public T run() throws Exception
                {
                    try
                    {
                    
                        if (loggedInUsers.putIfAbsent(subject, true) == null)
                        {
                            UserGroupInformation.loginUserFromSubject(subject);
                        }
                        UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
                        ugi.setAuthenticationMethod(UserGroupInformation.AuthenticationMethod.KERBEROS);

                        if (log.isEnabled(Level.DEBUG)){
                            log.debug("HdfsAuth.auth4: doAs ->" + ugi.toString());
                        }
                        
                        return ugi.doAs(new PrivilegedExceptionAction<T>()
                        {
                            public T run() throws Exception
                            {
                                return callback.call();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        if (log.isEnabled(Level.WARN)){
                            log.warn("Exception in PrivilegedAction ", e);
                        }
                        throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
                    }
                }
            });
        }
        catch (LocException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }
    
    /**
     * Substitutes _HOST without lowercasing; this form is always the first attempt.
     */
    private static String perform_HOST_Substitution(String username) throws UnknownHostException 
    {
        return perform_HOST_Substitution(username, false);
    }

    /**
     * Replaces every _HOST in username with the local host's canonical name, lowercased when
     * asked, and returns any other name unchanged. For example, "svc/_HOST@R" with canonical name
     * "DN1.CORP" and lowercase set gives "svc/dn1.corp@R"; the realm keeps its case because only
     * the inserted name is lowercased. Lookup failures propagate as UnknownHostException.
     */
    private static String perform_HOST_Substitution(String username, boolean lowercase) throws UnknownHostException 
    {
        String userNameWithSubstitution;
        if (username.contains("_HOST"))
        {
            InetAddress addr = InetAddress.getByName(InetAddress.getLocalHost().getHostName());
            String hostnameCanonical = addr.getCanonicalHostName();
            userNameWithSubstitution = username.replace("_HOST", lowercase?hostnameCanonical.toLowerCase():hostnameCanonical);
            if (log.isEnabled(Level.DEBUG))
                log.debug("HdfsAuth.authWithKeytab: substitution of _HOST with " + hostnameCanonical
                        + " performed on userName " + userNameWithSubstitution);
        }
        else
        {
            userNameWithSubstitution = username;
        }
        return userNameWithSubstitution;
    }

    /**
     * Picks one of four OS login modules: for a java.vendor containing "IBM", the NT or Linux
     * module from that vendor; otherwise the com.sun NT or Unix module.
     */
    private static String getLoginModuleName()
    {
        if (System.getProperty("java.vendor").contains("IBM"))
        {
            return os_windows ? "com.ibm.security.auth.module.NTLoginModule"
                    : "com.ibm.security.auth.module.LinuxLoginModule";
        }
        else
        {
            return os_windows ? "com.sun.security.auth.module.NTLoginModule"
                    : "com.sun.security.auth.module.UnixLoginModule";
        }
    }

    /**
     * Uses the same vendor test as getLoginModuleName to choose between the two Krb5LoginModule
     * classes.
     */
    private static String getKrb5LoginModuleName()
    {
        return (System.getProperty("java.vendor").contains("IBM")) ? "com.ibm.security.auth.module.Krb5LoginModule"
                : "com.sun.security.auth.module.Krb5LoginModule";
    }

    /**
     * Finds the Kerberos realm by trying, in order, the application Config, the
     * java.security.krb5.realm system property, and finally the local canonical host name. It
     * returns null only when none is set and the host lookup fails.
     */
    private static String getKerberosRealm() {

        String realm = Config.getString("java.security.krb5.realm", null);

        if (realm != null) {
            return realm;
        }

        if (log.isEnabled(Level.DEBUG)) log.debug("Attempting to generate Kerberos Realm from available data");

        realm = System.getProperty("java.security.krb5.realm");

        if (realm != null) {
            if (log.isEnabled(Level.DEBUG)) {
                log.debug("HdfsAuth.getKerberosRealm: returnValue=" + realm);
            }
            return realm;
        }

        try {

            String strDomainName;

            InetAddress addr = InetAddress.getByName(InetAddress.getLocalHost().getHostName());
            String hostnameCanonical = addr.getCanonicalHostName();
            // Keeps the text after the first dot: "node1.corp.local" gives "corp.local". With no
            // dot, indexOf returns -1, so the substring starts at 0 and "node1" stays whole.
            strDomainName = hostnameCanonical.substring(hostnameCanonical.indexOf(".")+1);

            // The domain information is there let's make a domain name out of it
            realm = strDomainName.toUpperCase();

            // getHostName is called only to build this log message; its result does not affect the
            // realm.
            if (log.isEnabled(Level.DEBUG)) log.debug("Generated kerberos realm - " + realm + ",hostnameCanonical=" + hostnameCanonical +
                ", getHostName=" + getHostName());
        }
        catch (UnknownHostException e) {
            // On lookup failure, realm is still null here, so the caller leaves the realm option
            // out.
            if (log.isEnabled(Level.ERROR)) log.error("Unexpected error. Cannot obtain Kerberos Service Principal Name.");
            e.printStackTrace();
        }

        return realm;
    }

    /**
     * Returns the host name of the first non-loopback address found, in the order the network
     * interfaces are listed. Once one is found, the inner loop stops taking addresses; null means
     * no such address exists or interface listing failed.
     */
    private static String getHostName() {
        String hostName = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {

                NetworkInterface nic = interfaces.nextElement();
                Enumeration<InetAddress> addresses = nic.getInetAddresses();

                while (hostName == null && addresses.hasMoreElements())
                {

                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress())
                    {
                        hostName = address.getHostName();
                    }
                }
            }
        }
        catch (SocketException e)
        {
            /*
             * do nothing
             */
        }
        return hostName;
    }

    /**
     * In-code JAAS configuration that maps the three app names used by this class to login module
     * entries. The principle/keytab pair matters only for the keytab app; other names get null.
     */
    private static class KerberosLoginConfiguration extends javax.security.auth.login.Configuration
    {

        private static final String OSLOGIN_CONFIGAPP_NAME = "os-login";
        private static final String KERBEROS_CONFIGAPP_NAME = "kerberos-login";
        private static final String KERBEROS_KEYTAB_CONFIGAPP_NAME = "kerberos-keytab-login";

        /**
         * Null in no-argument instances, in which case the keytab entry carries no principal
         * option.
         */
        private final String principle;
        private final String keytab;

        KerberosLoginConfiguration()
        {
            this.principle = null;
            this.keytab = null;
        }

        KerberosLoginConfiguration(String principle, String keytab)
        {
            this.principle = principle;
            this.keytab = keytab;
        }

        /**
         * Being a static field of the nested class, this is set up on first use of that class,
         * after the outer class's static block has set LOGIN_MODULE_NAME.
         */
        private static final AppConfigurationEntry OS_SPECIFIC_LOGIN = new AppConfigurationEntry(LOGIN_MODULE_NAME,
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, String>());

        /**
         * HadoopLoginModule adds the Hadoop user principal that UserGroupInformation needs when it
         * later reads this Subject.
         */
        private static final AppConfigurationEntry HADOOP_LOGIN = new AppConfigurationEntry(
                UserGroupInformation.HadoopLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                new HashMap<String, String>());

        /**
         * Left empty, so the Krb5 module uses its defaults and takes the username and password
         * from the callback handler.
         */
        private static final Map<String, String> USER_KERBEROS_OPTIONS = new HashMap<String, String>();

        private static final AppConfigurationEntry USER_KERBEROS_LOGIN = new AppConfigurationEntry(
                getKrb5LoginModuleName(), AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL,
                USER_KERBEROS_OPTIONS);

        private static final AppConfigurationEntry[] USER_KERBEROS_CONF = new AppConfigurationEntry[]
        { USER_KERBEROS_LOGIN };

        /**
         * The OS module comes first, then the Hadoop module, both REQUIRED, so both must succeed
         * for an "os-login" to pass.
         */
        private static final AppConfigurationEntry[] SIMPLE_CONF = new AppConfigurationEntry[]
        { OS_SPECIFIC_LOGIN, HADOOP_LOGIN };

        /**
         * Rebuilds the keytab entry on every call because the option names differ by vendor. For a
         * java.vendor containing "IBM", it sets credsType, disables the default keytab and passes
         * the path as useKeytab. Otherwise it sets storeKey, useKeyTab, doNotPrompt, realm and
         * keyTab. Null principal or keytab values are left out.
         */
        private AppConfigurationEntry[] getKeytabKerberosConf()
        {

            Map<String, String> KEYTAB_KERBEROS_OPTIONS = new HashMap<String, String>();

            if (System.getProperty("java.vendor").contains("IBM"))
            {
                KEYTAB_KERBEROS_OPTIONS.put("credsType", "both");
                KEYTAB_KERBEROS_OPTIONS.put("useDefaultKeytab", "false");
                if (principle != null)
                {
                    KEYTAB_KERBEROS_OPTIONS.put("principal", principle);
                }
                if (keytab != null)
                {
                    KEYTAB_KERBEROS_OPTIONS.put("useKeytab", keytab);
                }

            }
            else
            {
                KEYTAB_KERBEROS_OPTIONS.put("storeKey", "true");
                KEYTAB_KERBEROS_OPTIONS.put("useKeyTab", "true");
                KEYTAB_KERBEROS_OPTIONS.put("doNotPrompt", "true");
                if (principle != null)
                {
                    KEYTAB_KERBEROS_OPTIONS.put("principal", principle);
                }
                // The realm is looked up on each call and only in this branch; it may resolve the
                // host name, and a null result simply leaves out the realm option.
                String AE_REALM = getKerberosRealm();
                if (AE_REALM != null)
                {
                    KEYTAB_KERBEROS_OPTIONS.put("realm", AE_REALM);
                }
                if (keytab != null)
                {
                    KEYTAB_KERBEROS_OPTIONS.put("keyTab", keytab);
                }

            }

            // REQUIRED, unlike the OPTIONAL entry used for password logins, so a keytab failure
            // always makes login throw.
            AppConfigurationEntry KEYTAB_KERBEROS_LOGIN = new AppConfigurationEntry(getKrb5LoginModuleName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, KEYTAB_KERBEROS_OPTIONS);

            return new AppConfigurationEntry[]
            { KEYTAB_KERBEROS_LOGIN };

        }
        
        /**
         * Returns the shared static arrays for the password and OS apps and a freshly built array
         * for the keytab app; any other name gets null.
         */
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String appName)
        {
            if (OSLOGIN_CONFIGAPP_NAME.equals(appName))
            {
                return SIMPLE_CONF;
            }
            else if (KERBEROS_CONFIGAPP_NAME.equals(appName))
            {
                return USER_KERBEROS_CONF;
            }
            else if (KERBEROS_KEYTAB_CONFIGAPP_NAME.equals(appName))
            {
                return getKeytabKerberosConf();
            }
            else
            {
                return null;
            }
        }
    }
}
