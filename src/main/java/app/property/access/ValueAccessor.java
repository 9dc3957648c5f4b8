package app.property.access;

/**
 * Marks a delegate that gives access to a property's value; declares no members of its own.
 */
public interface ValueAccessor {
}
