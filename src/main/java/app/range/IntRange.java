package app.range;

import internal.DefaultConstructorMarker;

public final class IntRange extends IntProgression {
    public static final IntRangeCompanion Companion = new IntRangeCompanion(null);
    /**
     * 1..0 is the shared empty range, and any range with first greater than last is empty.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public static final class IntRangeCompanion {
        public final IntRange getEmpty() {
            return IntRange.EMPTY;
        }

        private IntRangeCompanion() {
        }

        public IntRangeCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // All empty ranges compare equal whatever their bounds, e.g. 5..2 equals 1..0.
            if (!isEmpty() || !((IntRange) other).isEmpty()) {
                if (getFirst() != ((IntRange) other).getFirst() || getLast() != ((IntRange) other).getLast()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public boolean contains(int value) {
        // Both ends are inclusive, and an empty range contains no value.
        return getFirst() <= value && value <= getLast();
    }

    public Integer getEndInclusive() {
        return Integer.valueOf(getLast());
    }

    public Integer getStart() {
        return Integer.valueOf(getFirst());
    }

    @Override
    public int hashCode() {
        // Every empty range hashes to -1, which keeps hashCode consistent with equals.
        return isEmpty() ? -1 : (getFirst() * 31) + getLast();
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    public String toString() {
        // Prints the bounds even when empty, e.g. "5..2".
        return getFirst() + ".." + getLast();
    }
}
