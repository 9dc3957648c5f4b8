/*
 * Throws NullPointerException when a value is null, putting the given parameter name or expression
 * text in the message so the failure names which value was missing.
 */
package internal;

/**
 * Null checks that name what was null in the thrown NullPointerException.
 */
public final class Intrinsics {
    private Intrinsics() {
    }

    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + paramName);
        }
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
