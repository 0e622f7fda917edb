package com.qualara.ae.hadoopcommon;

import org.apache.hadoop.conf.Configuration;

public final class ConfigUtils {
    private ConfigUtils() {
    }

    /**
     * @return Hadoop's defaults with the core-site.xml found on the classpath
     */
    public static Configuration buildConfiguration() {
        // Reads core-default.xml and core-site.xml through the creating thread's context class
        // loader, which the test swaps to hide core-site.xml.
        return new Configuration();
    }
}
