package internal;

/**
 * Only tells the public constructors that take it apart from the private ones; never created.
 */
public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
