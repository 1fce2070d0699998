package org.apache.unomi.persistence.spi.aggregate;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.unomi.api.query.IpRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared bucket post-processing for aggregate results.
 */
public final class AggregateBuckets {

    private static final Logger LOGGER = LoggerFactory.getLogger(AggregateBuckets.class);

    /** Reserved keys a bucket name must never collide with, see {@link #addBucket}. */
    private static final Set<String> RESULT_COUNT_KEYS = Set.of("_all", "_filtered", "_missing");

    // Hand-rolled IP literal matchers, so that only address literals reach InetAddress.getByName.
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IPV4_LITERAL = Pattern.compile(OCTET + "(\\." + OCTET + "){3}");
    /**
     * A lookahead demands at least one colon, so bare hex such as "cafe" is never taken for an
     * address; brackets and zone suffixes are not matched.
     */
    private static final Pattern IPV6_LITERAL = Pattern.compile("(?=.*:)[0-9A-Fa-f:][0-9A-Fa-f:.]*");

    private AggregateBuckets() {
    }

    /**
     * Key of a terms or range bucket, the formatted value the engine returned when there is one.
     */
    public static String bucketKey(String keyAsString, Object key) {
        // A null key with no formatted value yields the text "null".
        return keyAsString != null ? keyAsString : String.valueOf(key);
    }

    /**
     * Key of a range bucket: its own key when it has one, otherwise "from-to" built from the formatted bounds when
     * present, with "*" for an open bound.
     */
    public static String rangeBucketKey(String key, String fromAsString, Object from, String toAsString, Object to) {
        if (key != null) {
            return key;
        }
        return rangeKey(fromAsString != null ? fromAsString : Objects.toString(from, null),
                toAsString != null ? toAsString : Objects.toString(to, null));
    }

    /**
     * Key of an IP range bucket: the key of the keyed range the aggregate declares with the same bounds, otherwise the
     * engine's key or the "from-to" bounds key. Warns when the aggregate has keyed ranges but the bucket matches
     * neither one of them nor an unkeyed range.
     */
    public static String ipRangeBucketKey(BaseAggregate aggregate, String key, String from, String to) {
        boolean hasKeyedRange = false;
        boolean matchesUnkeyedRange = false;
        if (aggregate instanceof IpRangeAggregate && ((IpRangeAggregate) aggregate).getRanges() != null) {
            for (IpRange range : ((IpRangeAggregate) aggregate).getRanges()) {
                if (range == null) {
                    continue;
                }
                // On repeated bounds the first keyed range in declaration order gives the key.
                boolean sameBounds = sameIp(range.getFrom(), from) && sameIp(range.getTo(), to);
                if (range.getKey() != null) {
                    hasKeyedRange = true;
                    if (sameBounds) {
                        return range.getKey();
                    }
                } else if (sameBounds) {
                    matchesUnkeyedRange = true;
                }
            }
        }
        String engineKey = key != null ? key : rangeKey(from, to);
        // A keyed match has already returned, so this warns only when keyed ranges exist and no
        // unkeyed range has these bounds either.
        if (hasKeyedRange && !matchesUnkeyedRange) {
            LOGGER.warn(
                    "IP range bucket {} on field {} matches no keyed range, reporting it under the engine key",
                    engineKey, aggregate.getField());
        }
        return engineKey;
    }

    /**
     * Adds a bucket doc count to the results under its key, summing with any count already there. A key that collides
     * with a result count is left out with a warning. Returns the bucket's doc count either way.
     */
    public static long addBucket(Map<String, Long> results, String key, long docCount) {
        if (key != null && RESULT_COUNT_KEYS.contains(key)) {
            LOGGER.warn("Aggregate bucket {} has the name of a result count, its {} documents are left out of the " +
                    "results", key, docCount);
            // The count is still returned so that callers keep it in their own totals.
            return docCount;
        }
        // Buckets sharing a key add up, e.g. two "a" buckets of 3 and 4 documents give "a" = 7.
        results.merge(key, docCount, Long::sum);
        return docCount;
    }

    private static String rangeKey(String from, String to) {
        // For example, from "10" with no upper bound gives "10-*".
        return (from != null ? from : "*") + "-" + (to != null ? to : "*");
    }

    /**
     * True when both values are equal, or when both are IP literals of the same address.
     */
    static boolean sameIp(String a, String b) {
        if (Objects.equals(a, b)) {
            return true;
        }
        if (a == null || b == null || !isIpLiteral(a) || !isIpLiteral(b)) {
            return false;
        }
        try {
            // Addresses compare by value, so "::1" and "0:0:0:0:0:0:0:1" name the same bound.
            return InetAddress.getByName(a).equals(InetAddress.getByName(b));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * True for an IP address literal, so that a hostname never reaches the DNS resolution of
     * {@link InetAddress#getByName}.
     */
    static boolean isIpLiteral(String value) {
        return IPV4_LITERAL.matcher(value).matches() || IPV6_LITERAL.matcher(value).matches();
    }
}
