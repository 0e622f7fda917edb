package com.qualara.utilities.config;

/**
 * The AE settings, read from the JVM's system properties (-Dhdfs.user=... -Dhdfs.keytab=...)
 */
public final class Config {
    private Config() {
    }

    public static String getString(String key) {
        // Gives null when the property is unset. Values set with System.setProperty at run time
        // are seen by later reads, as the test does for hdfs.user and hdfs.keytab.
        return System.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static String stringify() {
        // Lists every system property, not only the AE keys.
        return System.getProperties().toString();
    }
}
