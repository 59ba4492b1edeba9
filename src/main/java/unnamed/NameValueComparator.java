/*
 * Orders NameValuePair objects by name, then by value when names tie; any other object type fails
 * the cast.
 */
package unnamed;

final class NameValueComparator implements SortComparator {
    public final int compare(Object leftValue, Object rightValue) {
        final int byName;
        if ((byName = ((NameValuePair)leftValue).getName().compareTo(((NameValuePair)rightValue).getName())) == 0) {
            return ((NameValuePair)leftValue).getValue().compareTo(((NameValuePair)rightValue).getValue());
        }

        return byName;
    }

}
