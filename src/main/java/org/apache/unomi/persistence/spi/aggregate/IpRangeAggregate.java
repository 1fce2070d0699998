package org.apache.unomi.persistence.spi.aggregate;

import java.util.List;

import org.apache.unomi.api.query.IpRange;

/**
 * An aggregate of a field into declared IP ranges.
 */
public class IpRangeAggregate extends BaseAggregate {

    private final List<IpRange> ranges;

    public IpRangeAggregate(String field, List<IpRange> ranges) {
        super(field);
        this.ranges = ranges;
    }

    /** The declared ranges in order, or null when none are declared. */
    public List<IpRange> getRanges() {
        return ranges;
    }
}
