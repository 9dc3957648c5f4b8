package listener;

/**
 * Marks a delegate that is told of property changes; declares no members of its own.
 */
public interface PropertyListener {
}
