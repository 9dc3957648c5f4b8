package app.random.base;

import app.random.source.AbstractRandomSource;

/**
 * Adds no members of its own and only fixes the superclass for random sources.
 */
public abstract class RandomSourceBase extends AbstractRandomSource {

}
