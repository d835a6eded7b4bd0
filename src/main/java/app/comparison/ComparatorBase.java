package app.comparison;

/**
 * The base of ComparisonUtils; it adds nothing.
 */
public class ComparatorBase {
}
