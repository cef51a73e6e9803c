/*
 * Holds one non-null value or none; get on none throws NoSuchElementException.
 */
package com.atlassian.upm.api.util;

/**
 * Stand-in for the host program's (Confluence / UPM) optional value: either one value or none.
 */
public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new java.util.NoSuchElementException("none");
        }
        return value;
    }
}
