package platform;

import app.random.source.RandomSource;
import app.random.system.SystemRandomSource;

/**
 * The platform's implementations, reached through the shared implementations instance.
 */
public class PlatformDefaults {
    public static final PlatformDefaults implementations = new PlatformDefaults();

    /** On this platform the default random source draws from ThreadLocalRandom. */
    public RandomSource defaultRandomSource() {
        return new SystemRandomSource();
    }
}
