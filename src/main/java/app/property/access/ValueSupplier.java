package app.property.access;

import functions.ReadOnlyProperty;

public interface ValueSupplier extends PropertyDescriptor, ReadOnlyProperty {
    /**
     * Takes no receiver, unlike ValueGetter.get, which reads from thisRef.
     */
    Object get();
}
