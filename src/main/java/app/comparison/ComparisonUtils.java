package app.comparison;

public final class ComparisonUtils extends ComparatorBase {

    /**
     * Delegates to ValueComparisons; the result sign follows the usual compare rule.
     */
    public static <T extends Comparable<?>> int compare(T lhs, T rhs) {
        return kotlin.comparisons.ComparisonsKt.compareValues(lhs, rhs);
    }
}
