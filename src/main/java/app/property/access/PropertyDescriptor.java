package app.property.access;

/**
 * Describes a property; ObservableProperty hands it to its hooks and declares no members of its own.
 */
public interface PropertyDescriptor {
}
