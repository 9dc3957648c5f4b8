package app.range;

abstract class RangesKt extends RangesBase {
    public static int minOf(int a, int b) {
        return a < b ? a : b;
    }

    public static int maxOf(int a, int b) {
        return a > b ? a : b;
    }

    public static long minOfLong(long a, long b) {
        return a < b ? a : b;
    }

    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        // An inverted range has no valid result, so this throws instead of picking a bound.
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + '.');
        }
        return value < minimumValue ? minimumValue : value > maximumValue ? maximumValue : value;
    }

    public static IntProgression downTo(int from, int to) {
        // Step -1 counts down inclusively, e.g. downTo(3, 1) yields 3, 2, 1.
        return IntProgression.Companion.fromClosedRange(from, to, -1);
    }

    public static IntRange rangeUntil(int from, int to) {
        // to is exclusive, e.g. rangeUntil(0, 3) is 0..2; at MIN_VALUE, to - 1 would wrap to
        // MAX_VALUE, so empty is returned.
        return to <= Integer.MIN_VALUE ? IntRange.Companion.getEmpty() : new IntRange(from, to - 1);
    }
}
