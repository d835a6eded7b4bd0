package model;

/**
 * A pair whose fields are changed in place, such as an item and its checked flag.
 */
public class CheckedItem<F, S> {

    public F first;
    public S second;

    public CheckedItem(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
