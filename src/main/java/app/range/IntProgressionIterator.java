package app.range;

import collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    private final int end;
    private boolean hasNextValue;
    private int nextValue;
    private final int step;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean notEmpty = true;
        // Empty when the step points away from last, e.g. first 5, last 1, step 1.
        if (step <= 0 ? first < last : first > last) {
            notEmpty = false;
        }
        this.hasNextValue = notEmpty;
        // For an empty progression nextValue starts at end, so the first nextInt reaches the end
        // branch and throws.
        this.nextValue = !notEmpty ? last : first;
    }

    @Override
    public int nextInt() {
        int value = this.nextValue;
        // last must be reachable from first in whole steps, or end is never matched and iteration
        // runs past it.
        if (value == this.end) {
            if (!this.hasNextValue) {
                throw new NoSuchElementException();
            }
            this.hasNextValue = false;
        } else {
            this.nextValue += this.step;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return this.hasNextValue;
    }
}
