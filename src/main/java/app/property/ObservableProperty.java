package app.property;

import app.property.access.PropertyDescriptor;

import internal.Intrinsics;

/**
 * Holds one value and lets subclasses veto or observe each write through the beforeChange and
 * afterChange hooks.
 */
public abstract class ObservableProperty {
    private Object value;

    public ObservableProperty(Object initialValue) {
        this.value = initialValue;
    }

    protected abstract void afterChange(PropertyDescriptor propertyDescriptor, Object oldValue, Object newValue);

    protected abstract boolean beforeChange(PropertyDescriptor propertyDescriptor, Object oldValue, Object newValue);

    public Object getValue(Object thisRef, PropertyDescriptor property) {
        // Only property is checked; thisRef is never read and may be null.
        Intrinsics.checkNotNullParameter(property, "property");
        return this.value;
    }

    public void setValue(Object thisRef, PropertyDescriptor property, Object newValue) {
        Intrinsics.checkNotNullParameter(property, "property");
        Object oldValue = this.value;
        // A false result leaves the old value stored and skips afterChange entirely.
        if (beforeChange(property, oldValue, newValue)) {
            this.value = newValue;
            afterChange(property, oldValue, newValue);
        }
    }
}
