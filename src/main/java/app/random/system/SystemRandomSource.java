package app.random.system;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import app.random.source.AbstractRandomSource;

import internal.Intrinsics;

public final class SystemRandomSource extends AbstractRandomSource {
    @Override
    public Random getRandom() {
        // The result belongs to the calling thread and should only be used on that thread.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(current, "current()");
        return current;
    }
}
