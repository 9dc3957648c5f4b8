package app.range;

import internal.DefaultConstructorMarker;

/**
 * The ints from first stepping by step up to last, where last is the last value reachable from
 * the given end in whole steps, e.g. 1, 10, step 4 gives 1, 5, 9.
 */
public class IntProgression implements Iterable<Integer> {
    public static final IntProgressionCompanion Companion = new IntProgressionCompanion(null);
    private final int first;
    private final int last;
    private final int step;

    public static final class IntProgressionCompanion {
        public final IntProgression fromClosedRange(int rangeStart, int rangeEnd, int step) {
            return new IntProgression(rangeStart, rangeEnd, step);
        }

        private IntProgressionCompanion() {
        }

        public IntProgressionCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public IntProgression(int start, int endInclusive, int step) {
        this.first = start;
        this.step = step;
        // Steps back from the end by how far it lies past the last whole step.
        if (step > 0) {
            this.last = start >= endInclusive ? endInclusive : endInclusive - differenceModulo(endInclusive, start, step);
        } else {
            this.last = start <= endInclusive ? endInclusive : endInclusive + differenceModulo(start, endInclusive, -step);
        }
    }

    private static int mod(int a, int b) {
        int mod = a % b;
        return mod >= 0 ? mod : mod + b;
    }

    // (a - b) mod c without overflowing the subtraction
    private static int differenceModulo(int a, int b, int c) {
        return mod(mod(a, c) - mod(b, c), c);
    }

    public final int getFirst() {
        return this.first;
    }

    public final int getLast() {
        return this.last;
    }

    public final int getStep() {
        return this.step;
    }

    public boolean isEmpty() {
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }

    @Override
    public IntProgressionIterator iterator() {
        return new IntProgressionIterator(this.first, this.last, this.step);
    }
}
