package org.apache.unomi.api.query;

/**
 * One declared IP range of an aggregate: an optional key and its two bounds, either of which may be null.
 */
public class IpRange {

    private final String key;
    private final String from;
    private final String to;

    public IpRange(String key, String from, String to) {
        this.key = key;
        this.from = from;
        this.to = to;
    }

    /** The key of this range, or null when it has none. */
    public String getKey() {
        return key;
    }

    /** The lower bound, or null when open. */
    public String getFrom() {
        return from;
    }

    /** The upper bound, or null when open. */
    public String getTo() {
        return to;
    }
}
