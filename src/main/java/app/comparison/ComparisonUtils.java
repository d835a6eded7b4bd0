package app.comparison;

import kotlin.comparisons.ComparisonsKt;

public final class ComparisonUtils {

    /**
     * Delegates to compareValues; the result sign follows the usual compare rule.
     */
    public static <T extends Comparable<?>> int compare(T lhs, T rhs) {
        return ComparisonsKt.compareValues(lhs, rhs);
    }
}
