package functions;

/**
 * Marks a property that is only read, never written; declares no members of its own.
 */
public interface ReadOnlyProperty {
}
