package com.qualara.ae.security;

/**
 * The consumer (tenant) a user belongs to
 */
public class Consumer {
    private final String name;

    public Consumer(String name) {
        this.name = name;
    }
}
