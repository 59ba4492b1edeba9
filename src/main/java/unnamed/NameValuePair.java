/*
 * Mutable pair of name and value strings that can also act as a comparator.
 */
package unnamed;

public final class NameValuePair implements SortComparator {
    private String name;
    private String value;

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    /**
     * Uses only the two arguments and never this instance: pairs sort by name, then by value on a
     * tie, so (a,1) comes before (a,2) and (a,2) before (b,1).
     */
    public final int compare(Object leftValue, Object rightValue) {
        NameValuePair left = (NameValuePair)leftValue;
        NameValuePair right = (NameValuePair)rightValue;
        final int byName;
        if ((byName = left.name.compareTo(right.name)) == 0) {
            return left.value.compareTo(right.value);
        }

        return byName;
    }
}
