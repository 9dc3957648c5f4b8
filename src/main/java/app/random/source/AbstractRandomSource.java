package app.random.source;

import java.util.Random;

public abstract class AbstractRandomSource extends RandomSource {
    /**
     * Subclasses choose the Random, and nextInt draws a full-range int from it.
     */
    public abstract Random getRandom();

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }
}
