package app.property.access;

import functions.PropertyGetter;
import listener.PropertyListener;

public interface ValueGetter extends PropertyDescriptor, PropertyGetter {
    /**
     * Reads the value through the given receiver object rather than from stored state.
     */
    Object get(Object thisRef);

    PropertyDelegate getDelegate();

    public interface PropertyDelegate extends ValueAccessor, PropertyListener, PropertyGetter {
    }
}
