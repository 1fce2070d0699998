/*
 * Tests the static calls of AggregateBuckets with JUnit 5, each test building its inputs inline
 * and asserting the returned key or the map that addBucket leaves. The bucketKey and
 * rangeBucketKey cases fix how a key is picked from a key, a formatted value or raw bounds. The
 * ipRangeBucketKey cases cover matching bounds against an aggregate's declared ranges. The
 * addBucket cases cover summing and reserved keys. No state is shared between tests.
 */
package org.apache.unomi.persistence.spi.aggregate;

import static org.apache.unomi.persistence.spi.aggregate.AggregateBuckets.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.unomi.api.query.IpRange;
import org.junit.jupiter.api.Test;

class AggregateBucketsTest {

    /**
     * Arrays.asList keeps null elements, so a test can declare a null range, as at 186.
     */
    private static IpRangeAggregate ipRanges(IpRange... ranges) {
        return new IpRangeAggregate("ip", Arrays.asList(ranges));
    }

    @Test
    void bucketKeyTakesTheFormattedValueOverTheKey() {
        assertEquals("2026-12-16", bucketKey("2026-12-16", 1797379200000L));
        assertEquals("42", bucketKey(null, 42));
    }

    @Test
    void bucketKeyWithNothingIsNull() {
        // With both arguments null, the expected key is the four-letter string "null", not a null
        // reference.
        assertEquals("null", bucketKey(null, null));
    }

    @Test
    void rangeBucketKeyIsItsOwnKeyOrTheBounds() {
        assertEquals("young", rangeBucketKey("young", "0", 0, "18", 18));
        // With no key and no formatted bounds, the raw bounds are joined by a hyphen: 0 and 18
        // give "0-18".
        assertEquals("0-18", rangeBucketKey(null, null, 0, null, 18));
    }

    @Test
    void rangeBucketKeyPrefersFormattedBoundsAndStarsOpenOnes() {
        // The formatted "10.0" is used over the raw 10, and the missing upper bound becomes "*".
        assertEquals("10.0-*", rangeBucketKey(null, "10.0", 10, null, null));
        assertEquals("*-b", rangeBucketKey(null, null, null, "b", 2));
    }

    @Test
    void ipRangeBucketKeyTakesTheKeyOfTheSameBounds() {
        IpRangeAggregate aggregate = ipRanges(new IpRange("lan", "10.0.0.0", "10.0.0.255"),
                new IpRange("wan", "10.0.1.0", null));
        // The bucket's own key is passed, but the declared key "lan" wins because both bounds
        // equal that range's bounds.
        assertEquals("lan", ipRangeBucketKey(aggregate, "10.0.0.0-10.0.0.255", "10.0.0.0", "10.0.0.255"));
        assertEquals("wan", ipRangeBucketKey(aggregate, null, "10.0.1.0", null));
    }

    @Test
    void ipRangeBucketKeyComparesAddressesByValue() {
        IpRangeAggregate aggregate = ipRanges(new IpRange("local", "::1", null));
        // "0:0:0:0:0:0:0:1" and "::1" are the same IPv6 address, so a plain string comparison
        // would not match them.
        assertEquals("local", ipRangeBucketKey(aggregate, null, "0:0:0:0:0:0:0:1", null));
    }

    @Test
    void ipRangeBucketKeyTakesTheFirstKeyedRangeOnRepeatedBounds() {
        IpRangeAggregate aggregate = ipRanges(new IpRange(null, "1.2.3.4", null),
                new IpRange("first", "1.2.3.4", null), new IpRange("second", "1.2.3.4", null));
        // The first range has matching bounds but a null key, so matching goes on to "first", and
        // "second" is never reached.
        assertEquals("first", ipRangeBucketKey(aggregate, null, "1.2.3.4", null));
    }

    @Test
    void ipRangeBucketKeyWithoutMatchGivesTheEngineKeyOrTheBounds() {
        IpRangeAggregate aggregate = ipRanges(new IpRange("lan", "10.0.0.0", null));
        // Without a matching range, the key passed in is used; without that, the bounds form is
        // used. A plain BaseAggregate has no ranges at all.
        assertEquals("engine", ipRangeBucketKey(aggregate, "engine", "10.0.0.1", null));
        assertEquals("*-10.0.0.0", ipRangeBucketKey(aggregate, null, null, "10.0.0.0"));
        assertEquals("10.0.0.0-*", ipRangeBucketKey(new BaseAggregate("ip"), null, "10.0.0.0", null));
    }

    @Test
    void ipRangeBucketKeyPassesOverNullRanges() {
        // A null range list is passed over rather than failing, and so is a null element in the
        // list.
        assertEquals("1.2.3.4-*", ipRangeBucketKey(new IpRangeAggregate("ip", null), null, "1.2.3.4", null));
        assertEquals("k", ipRangeBucketKey(ipRanges(null, new IpRange("k", "1.2.3.4", null)), null, "1.2.3.4", null));
    }

    @Test
    void onlyAddressLiteralsCompareAsAddresses() {
        IpRangeAggregate aggregate = ipRanges(new IpRange("local", "localhost", null));
        // "localhost" is not an address literal, so it is not compared as an address and the range
        // does not match.
        assertEquals("127.0.0.1-*", ipRangeBucketKey(aggregate, null, "127.0.0.1", null));
        assertFalse(isIpLiteral("cafe"));
        // A leading zero in an octet is rejected, as is a bare hex word at 193.
        assertFalse(isIpLiteral("010.0.0.1"));
    }

    @Test
    void addBucketSumsBucketsOfTheSameKey() {
        Map<String, Long> results = new HashMap<>();
        assertEquals(3, addBucket(results, "a", 3));
        // The call returns the count just added, 4, not the running total of 7.
        assertEquals(4, addBucket(results, "a", 4));
        addBucket(results, "b", 1);
        assertEquals(Map.of("a", 7L, "b", 1L), results);
    }

    @Test
    void addBucketLeavesReservedKeysOutButReturnsTheirCount() {
        Map<String, Long> results = new HashMap<>();
        for (String key : List.of("_all", "_filtered", "_missing")) {
            // Each reserved key returns its count of 5 yet leaves the map untouched.
            assertEquals(5, addBucket(results, key, 5));
        }
        assertTrue(results.isEmpty());
    }
}
