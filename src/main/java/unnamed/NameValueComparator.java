package unnamed;

final class NameValueComparator implements SortComparator {
    public final int compare(Object p0, Object p1) {
        final int n;
        if ((n = ((NameValuePair)p0).getName().compareTo(((NameValuePair)p1).getName())) == 0) {
            return ((NameValuePair)p0).getValue().compareTo(((NameValuePair)p1).getValue());
        }

        return n;
    }

}
