/*
 * An argument check whose message names the argument, for example "token must not be empty".
 */
package common;

public final class Preconditions {
    private Preconditions() {
    }

    /** Throws IllegalArgumentException when value is null or empty. */
    public static void checkArgument(String name, String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }
}
