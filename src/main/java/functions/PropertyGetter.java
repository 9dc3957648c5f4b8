package functions;

/**
 * Marks a property that can be read; declares no members of its own.
 */
public interface PropertyGetter {
}
