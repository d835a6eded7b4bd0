package results;

/**
 * The value of an event that carries nothing.
 */
public final class VoidResult {

    public static final VoidResult INSTANCE = new VoidResult();

    private VoidResult() {
    }
}
