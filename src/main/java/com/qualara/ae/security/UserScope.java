package com.qualara.ae.security;

/**
 * The user the current thread works for; the server sets it
 */
public final class UserScope {
    /**
     * Each thread gets its own scope on first use, and child threads don't inherit it. A set value
     * stays on the thread until it is cleared, which is why the test resets it to null in finally.
     */
    private static final ThreadLocal<UserScope> SCOPE = ThreadLocal.withInitial(UserScope::new);

    private Object value;

    public static UserScope get() {
        return SCOPE.get();
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
