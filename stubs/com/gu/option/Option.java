// Stand-in for the option library that dirchooser's DirectoryChooserFragment uses for its listener
// (no registry serves it): a value that may be absent, with only the members the fragment calls.
package com.gu.option;

public final class Option<T> {
    private static final Option<Object> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    /** The value, which must not be null. */
    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<>(value);
    }

    /** some(value), or none() for null. */
    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    /** Hands the value to the function when there is one; does nothing for none(). */
    public void foreach(UnitFunction<T> function) {
        if (value != null) {
            function.apply(value);
        }
    }

    public T get() {
        if (value == null) {
            throw new IllegalStateException("get() of none()");
        }
        return value;
    }
}
