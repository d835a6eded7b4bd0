package callbacks;

/**
 * An event with no argument and no result.
 */
public interface Callback<T> {

    void call();
}
