/*
 * Runs each of the four static calls of AggregateBuckets once or twice and prints what comes back.
 * It shares only one map, which the addBucket calls fill in order.
 */
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.unomi.api.query.IpRange;
import org.apache.unomi.persistence.spi.aggregate.AggregateBuckets;
import org.apache.unomi.persistence.spi.aggregate.IpRangeAggregate;

/**
 * Calls each of the four public calls of AggregateBuckets and prints the results.
 */
public class Example {

    public static void main(String[] args) {
        System.out.println("bucketKey: " + AggregateBuckets.bucketKey("2026-12-16", 1797379200000L)
                + ", " + AggregateBuckets.bucketKey(null, 42));
        System.out.println("rangeBucketKey: " + AggregateBuckets.rangeBucketKey("young", null, 0, null, 18)
                + ", " + AggregateBuckets.rangeBucketKey(null, null, 10.0, null, null));

        IpRangeAggregate aggregate = new IpRangeAggregate("ip", List.of(
                new IpRange("local", "::1", "::2"), new IpRange("lan", "10.0.0.0", "10.0.0.255")));
        System.out.println("ipRangeBucketKey: "
                + AggregateBuckets.ipRangeBucketKey(aggregate, null, "0:0:0:0:0:0:0:1", "::2"));
        System.out.println("ipRangeBucketKey: "
                + AggregateBuckets.ipRangeBucketKey(aggregate, null, "192.168.0.0", null));

        Map<String, Long> results = new HashMap<>();
        // Two buckets with the same key "a" are summed in the map: 3 and 4 give 7.
        AggregateBuckets.addBucket(results, "a", 3);
        AggregateBuckets.addBucket(results, "a", 4);
        // "_all" is a reserved key. The test at 206 expects it to stay out of the map while the
        // call still returns its count of 5.
        long left = AggregateBuckets.addBucket(results, "_all", 5);
        System.out.println("addBucket: " + results + ", returned " + left + " for _all");
    }
}
