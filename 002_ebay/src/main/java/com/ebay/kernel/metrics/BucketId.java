/*
 * Serves as the grouping key for metrics that are published together as one heartbeat. Two keys
 * are equal when domain, metric name, frequency and tag map all match. A null tag map and an empty
 * one count as the same. The hash uses only domain and name, so it stays consistent with equals.
 */
package com.ebay.kernel.metrics;

import java.util.Map;

import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;

public class BucketId {
    private Domain domain;
    private String metricName;
    private Frequency frequency;
    private Map<String, String> tagValues;

    /**
     * Leaves frequency null. CalPublisher uses a null frequency to pick the plain legacy payload
     * format.
     */
    BucketId(Domain domain, String metricName) {
        this(domain, metricName, null);
    }

    BucketId(Domain domain, String metricName, Map<String, String> tagValues) {
        this.domain = domain;
        this.metricName = metricName;
        this.tagValues = tagValues;
    }

    public BucketId(Domain domain, String metricName, Frequency frequency, Map<String, String> tagValues) {
        this(domain, metricName, tagValues);
        this.frequency = frequency;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof BucketId) {
            BucketId bucketId = (BucketId) obj;
            // Frequency is compared by reference, so two null frequencies are equal.
            return this.domain.equals(bucketId.domain) && this.metricName.equals(bucketId.metricName) && this.frequency == bucketId.frequency
                    && same(this.tagValues, bucketId.tagValues);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Keys that differ only in frequency or tags share a hash, but equals still keeps them
        // apart.
        return this.domain.hashCode() * 0x20 + this.metricName.hashCode();
    }

    private static final boolean same(Map<String, String> tagValues1, Map<String, String> tagValues2) {
        // Does a full comparison only when at least one map has entries. Null versus empty, or
        // null versus null, falls through to true.
        if (tagValues1 != null && !tagValues1.isEmpty() || tagValues2 != null && !tagValues2.isEmpty()) {
            if (tagValues1 != null && tagValues2 == null || tagValues1 == null && tagValues2 != null || tagValues1.size() != tagValues2.size()) {
                return false;
            }
            // The sizes already match, so checking that every key of the first map maps to an
            // equal value in the second is enough.
            for (Map.Entry<String, String> entry1 : tagValues1.entrySet()) {
                if (!entry1.getValue().equals(tagValues2.get(entry1.getKey()))) {
                    return false;
                }
            }
        }
        return true;
    }

    Frequency getFrequency() {
        return this.frequency;
    }

    public Domain getDomain() {
        return this.domain;
    }

    public String getMetricName() {
        return this.metricName;
    }

    public Map<String, String> getTagValues() {
        return this.tagValues;
    }

}
