package app.random.source;

import java.util.Random;

public final class ThreadLocalRandomStorage extends ThreadLocal {

    ThreadLocalRandomStorage() {
    }

    @Override // java.lang.ThreadLocal
    protected Random initialValue() {
        return new Random();
    }
}
