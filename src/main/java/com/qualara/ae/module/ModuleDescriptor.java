package com.qualara.ae.module;

/**
 * Describes a module to the AE server
 */
public interface ModuleDescriptor {
    String getBuild();

    String getCopyright();

    String getModuleName();

    String getVendor();

    String getVersion();
}
