package app.random.source;

import java.util.Random;

import internal.Intrinsics;

public final class ThreadLocalRandomSource extends AbstractRandomSource {
    private final ThreadLocalRandomStorage randomStorage = new ThreadLocalRandomStorage();

    @Override
    public Random getRandom() {
        // Each thread gets its own Random, created by the storage on that thread's first get.
        Object stored = this.randomStorage.get();
        Intrinsics.checkNotNullExpressionValue(stored, "randomStorage.get()");
        return (Random) stored;
    }
}
