package org.apache.unomi.persistence.spi.aggregate;

/**
 * An aggregate over one field.
 */
public class BaseAggregate {

    private final String field;

    public BaseAggregate(String field) {
        this.field = field;
    }

    /** The name of the field the aggregate runs on. */
    public String getField() {
        return field;
    }
}
