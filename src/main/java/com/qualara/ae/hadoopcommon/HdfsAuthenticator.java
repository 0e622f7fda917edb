/*
 * Eagerly created singleton that tells whether a Hadoop configuration selects Kerberos
 * authentication.
 */
package com.qualara.ae.hadoopcommon;

import org.apache.hadoop.conf.Configuration;

public final class HdfsAuthenticator {
    private static final HdfsAuthenticator INSTANCE = new HdfsAuthenticator();

    private HdfsAuthenticator() {
    }

    public static HdfsAuthenticator getInstance() {
        return INSTANCE;
    }

    /**
     * @return true when the configuration's hadoop.security.authentication is kerberos
     */
    public boolean isKerberos(Configuration conf) {
        // Calling the method on the literal makes an unset key (null) give false; case and
        // surrounding whitespace are ignored.
        return "kerberos".equalsIgnoreCase(conf.getTrimmed("hadoop.security.authentication"));
    }
}
