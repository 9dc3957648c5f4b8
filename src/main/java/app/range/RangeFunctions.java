package app.range;

/**
 * Makes the RangesKt helpers public, since RangesKt itself is package-private.
 */
public abstract class RangeFunctions extends RangesKt {
}
