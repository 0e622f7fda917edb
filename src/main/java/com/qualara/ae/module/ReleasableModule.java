package com.qualara.ae.module;

/**
 * A module of the AE server that the server boots when it loads it and
 * releases when it unloads it
 */
public interface ReleasableModule {
    /**
     * The test boots the same module instance again after release, so an implementation may be
     * booted more than once.
     */
    void boot();

    ModuleDescriptor getModuleDescriptor();

    void release();
}
