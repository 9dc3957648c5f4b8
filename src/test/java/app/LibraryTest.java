/*
 * Unit tests for the library classes: ObservableProperty's change hooks and null check, the random
 * sources' per-thread Randoms, IntRange containment and equality, IntProgression's computed last
 * value and iterator exhaustion, and the RangeFunctions helpers. Each test builds its own objects
 * and shares only the PROPERTY descriptor.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.property.ObservableProperty;
import app.property.access.PropertyDescriptor;
import app.random.source.RandomSource;
import app.random.source.ThreadLocalRandomSource;
import app.random.system.SystemRandomSource;
import app.range.IntProgression;
import app.range.IntProgressionIterator;
import app.range.IntRange;
import app.range.RangeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class LibraryTest {
    /**
     * A non-null descriptor to pass to setValue and getValue, which these tests call with a null
     * receiver.
     */
    static final PropertyDescriptor PROPERTY = new PropertyDescriptor() {};

    /**
     * Lets beforeChange accept only positive Integers and has afterChange log each accepted change
     * as "old->new".
     */
    static class Positive extends ObservableProperty {
        final List<String> changes = new ArrayList<>();

        Positive(Object value) {
            super(value);
        }

        @Override
        protected boolean beforeChange(PropertyDescriptor p, Object oldValue, Object newValue) {
            return (Integer) newValue > 0;
        }

        @Override
        protected void afterChange(PropertyDescriptor p, Object oldValue, Object newValue) {
            changes.add(oldValue + "->" + newValue);
        }
    }

    /**
     * Copies any Iterable into a list in iteration order, so ranges can be compared with List.of.
     */
    static List<Integer> list(Iterable<Integer> values) {
        List<Integer> out = new ArrayList<>();
        values.forEach(out::add);
        return out;
    }

    @Test
    public void observablePropertyStoresOnlyWhatBeforeChangeAllows() {
        Positive property = new Positive(1);
        // 5 passes beforeChange and is stored; -2 fails it, so the value stays 5 and afterChange
        // logs only "1->5".
        property.setValue(null, PROPERTY, 5);
        property.setValue(null, PROPERTY, -2);
        assertEquals(5, property.getValue(null, PROPERTY));
        assertEquals(List.of("1->5"), property.changes);
        // A null descriptor throws NullPointerException whose message mentions the parameter, and
        // the stored value stays 5.
        try {
            property.setValue(this, null, 7);
            fail();
        } catch (NullPointerException e) {
            assertTrue(e.getMessage().contains("property"));
        }
        assertEquals(5, property.getValue(null, PROPERTY));
    }

    @Test
    public void randomSourcesDrawFromTheirRandoms() throws Exception {
        assertTrue(RandomSource.getInstance() instanceof SystemRandomSource);
        RandomSource.Default.nextInt();
        // SystemRandomSource hands back ThreadLocalRandom.current() of the calling thread.
        assertSame(ThreadLocalRandom.current(), new SystemRandomSource().getRandom());

        ThreadLocalRandomSource source = new ThreadLocalRandomSource();
        Random mine = source.getRandom();
        assertSame(mine, source.getRandom());
        // Reads getRandom on a second thread: the same thread gets the same Random each time,
        // another thread a different one.
        AtomicReference<Random> other = new AtomicReference<>();
        Thread thread = new Thread(() -> other.set(source.getRandom()));
        thread.start();
        thread.join();
        assertNotSame(mine, other.get());
    }

    @Test
    public void intRangeContainsBothEndsAndEmptyRangesAreEqual() {
        IntRange range = new IntRange(2, 5);
        assertTrue(range.contains(2) && range.contains(5));
        assertFalse(range.contains(6) || range.contains(1));
        assertEquals(List.of(2, 3, 4, 5), list(range));
        // Any two empty ranges are equal and, like 5..2, hash to -1 while still printing as
        // first..last.
        assertEquals(new IntRange(1, 0), new IntRange(5, 2));
        assertEquals(-1, new IntRange(5, 2).hashCode());
        assertFalse(new IntRange(5, 2).contains(3));
        assertEquals("5..2", new IntRange(5, 2).toString());
        assertFalse(range.equals(new IntRange(2, 6)));
    }

    @Test
    public void progressionEndsAtTheLastReachableValue() {
        // From 1 to 10 by 4: differenceModulo(10, 1, 4) = (2 - 1) mod 4 = 1, so last = 10 - 1 = 9
        // and the values are 1, 5, 9.
        IntProgression progression = IntProgression.Companion.fromClosedRange(1, 10, 4);
        assertEquals(9, progression.getLast());
        IntProgressionIterator iterator = progression.iterator();
        assertEquals(List.of(1, 5, 9), List.of(iterator.next(), iterator.next(), iterator.next()));
        // After the last value nextInt must throw NoSuchElementException rather than run past it.
        assertFalse(iterator.hasNext());
        try {
            iterator.nextInt();
            fail();
        } catch (NoSuchElementException expected) {
        }
        // Descending from 10 to -9 by -3: differenceModulo(10, -9, 3) = (1 - 0) mod 3 = 1, so last
        // = -9 + 1 = -8, giving 10, 7, 4, 1, -2, -5, -8.
        assertEquals(-8, IntProgression.Companion.fromClosedRange(10, -9, -3).getLast());
        // With a positive step and start 5 above end 1, last stays 1 and first > last, so the
        // progression is empty.
        IntProgressionIterator empty = new IntProgression(5, 1, 1).iterator();
        assertFalse(empty.hasNext());
        try {
            empty.nextInt();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void rangeFunctions() {
        assertEquals(2, RangeFunctions.minOf(2, 7));
        assertEquals(7, RangeFunctions.maxOf(2, 7));
        assertEquals(-3L, RangeFunctions.minOfLong(-3L, 4L));
        // coerceIn clamps to [1, 5]: 9 gives 5, -9 gives 1, and 3 is kept.
        assertEquals(5, RangeFunctions.coerceIn(9, 1, 5));
        assertEquals(1, RangeFunctions.coerceIn(-9, 1, 5));
        assertEquals(3, RangeFunctions.coerceIn(3, 1, 5));
        try {
            // A minimum above the maximum throws IllegalArgumentException naming both bounds.
            RangeFunctions.coerceIn(3, 5, 1);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Cannot coerce value to an empty range: maximum 1 is less than minimum 5.", e.getMessage());
        }
        assertEquals(List.of(3, 2, 1), list(RangeFunctions.downTo(3, 1)));
        // rangeUntil leaves out its end: 0 until 3 is 0..2, and nothing lies below
        // Integer.MIN_VALUE, so that range is empty.
        assertEquals(new IntRange(0, 2), RangeFunctions.rangeUntil(0, 3));
        assertTrue(RangeFunctions.rangeUntil(4, Integer.MIN_VALUE).isEmpty());
    }
}
