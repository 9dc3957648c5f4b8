package app.property.access;

/**
 * Combines value reading with property metadata and declares no members of its own.
 */
public interface PropertyAccessor extends ValueGetter, PropertyDescriptor {
}
