package app.random.base;

/**
 * Adds no members of its own and only fixes the superclass for random sources.
 */
public abstract class RandomSourceBase extends AbstractBase {

}
