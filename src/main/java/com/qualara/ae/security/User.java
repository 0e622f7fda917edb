package com.qualara.ae.security;

import javax.security.auth.Subject;

/**
 * A user of the AE server, with the Subject of its login when it has one
 */
public class User {
    private final Consumer consumer;
    private final String name;
    private final String password;
    private final Subject subject;

    public User(Consumer consumer, String name) {
        this(consumer, name, null, null);
    }

    public User(Consumer consumer, String name, String password, Subject subject) {
        this.consumer = consumer;
        this.name = name;
        this.password = password;
        this.subject = subject;
    }

    public String getName() {
        return name;
    }

    /**
     * null for users built with the two-argument constructor.
     */
    public Subject getSubject() {
        return subject;
    }
}
