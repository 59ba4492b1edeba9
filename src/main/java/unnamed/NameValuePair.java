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

    public final int compare(Object p0, Object p1) {
        NameValuePair left = (NameValuePair)p0;
        NameValuePair right = (NameValuePair)p1;
        final int n;
        if ((n = left.name.compareTo(right.name)) == 0) {
            return left.value.compareTo(right.value);
        }

        return n;
    }
}
