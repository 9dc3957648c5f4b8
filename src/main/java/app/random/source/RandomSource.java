package app.random.source;

import java.io.Serializable;

import internal.DefaultConstructorMarker;
import platform.PlatformDefaults;

public abstract class RandomSource {
    /**
     * Default keeps no state of its own and forwards every call to instance.
     */
    public static final DefaultRandomSource Default = new DefaultRandomSource(null);
    /**
     * Resolved once when the class loads, and every call through Default shares it.
     */
    private static final RandomSource instance = PlatformDefaults.implementations.defaultRandomSource();

    public abstract int nextInt();

    /** Delegates to the platform's default random source. */
    public static final class DefaultRandomSource extends RandomSource implements Serializable {
        private DefaultRandomSource() {
        }

        public DefaultRandomSource(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @Override
        public int nextInt() {
            // Always goes through getInstance, so Default never draws from a Random of its own.
            return RandomSource.getInstance().nextInt();
        }
    }

    public static final RandomSource getInstance() {
        return instance;
    }
}
