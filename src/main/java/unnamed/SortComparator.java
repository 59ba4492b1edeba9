/*
 * Ordering callback; the implementations shown return String.compareTo results.
 */
package unnamed;

public interface SortComparator {
    int compare(Object leftValue, Object rightValue);
}
