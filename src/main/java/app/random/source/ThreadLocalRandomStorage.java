package app.random.source;

import java.util.Random;

public final class ThreadLocalRandomStorage extends ThreadLocal {

    ThreadLocalRandomStorage() {
    }

    @Override
    protected Random initialValue() {
        return new Random();
    }
}
