package collections;

import java.util.Iterator;

/**
 * An Iterator over ints whose next() boxes the value that nextInt() gives.
 */
public abstract class IntIterator implements Iterator<Integer> {
    public abstract int nextInt();

    @Override
    public final Integer next() {
        return Integer.valueOf(nextInt());
    }
}
