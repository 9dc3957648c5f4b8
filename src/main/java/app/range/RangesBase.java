package app.range;

/**
 * Adds no members of its own and only fixes the superclass for the range helpers.
 */
abstract class RangesBase {
}
