/*
 * Publishes metrics and alerts as CAL events. publish sorts each incoming item: a metric is
 * grouped into a BucketId bucket, and an alert is sent at once as a "Warn" event with its tags
 * added to the message. publishMetrics then builds one '&'-joined payload per bucket and sends it
 * as a heartbeat. Metrics found in the static legacy table get a bucket without frequency, a plain
 * payload and a fixed type and name. All others get a resolution tag, "t:" tag prefixes and
 * "cc:"/"g:" value prefixes, and are sent under their domain name and metric name.
 */
package com.ebay.kernel.metrics;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalHeartbeat;
import com.ebay.kernel.calwrapper.CalHeartbeatFactory;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.ebaysf.metrics.core.Alert;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;
import org.ebaysf.metrics.core.Identifiable;
import org.ebaysf.metrics.core.Metric;
import org.ebaysf.metrics.core.MetricsCollectionException;
import org.ebaysf.metrics.core.Publisher;
import org.ebaysf.metrics.core.Type;

public class CalPublisher implements Publisher {

    private static final Logger LOG = Logger.getInstance(CalPublisher.class);
    /**
     * Maps a domain, then a metric name, to its CAL {type, name} pair. It is filled only in the
     * static block below and only read afterwards.
     */
    private static final Map<Domain, Map<String, String[]>> calLegacyEventTypes = new EnumMap<Domain, Map<String, String[]>>(Domain.class);
    private static final String TAG_PREFIX_APPLICATION = "t:";
    private static final String NAME_PREFIX_COUNTER = "cc:";
    private static final String NAME_PREFIX_GAUGE = "g:";
    private static final String FREQUENCY_TAG = "m:resSecs=";

    static {
        Map<String, String[]> kernelMap = new HashMap<String, String[]>();
        kernelMap.put("perfmon.OS", new String[] { "PerfMon", "OS" });
        kernelMap.put("perfmon.TPS", new String[] { "PerfMon", "TPS" });
        kernelMap.put("perfmon.THREAD", new String[] { "PerfMon", "THREAD" });
        kernelMap.put("perfmon.GC", new String[] { "PerfMon", "GC" });
        calLegacyEventTypes.put(Domain.KERNEL, kernelMap);
    }

    @Override
    public void publish(Map<Identifiable, Map<String, String>> metricsTagsMap) {
        // Nothing is sent for a null or empty input.
        if (metricsTagsMap == null || metricsTagsMap.isEmpty()) {
            if (LOG.isInfoEnabled()) {
                LOG.log(LogLevel.INFO, "Nothing is to publish.");
            }
            return;
        }
        Map<BucketId, Collection<Metric<?>>> metricsBuckets = new HashMap<BucketId, Collection<Metric<?>>>();
        for (Map.Entry<Identifiable, Map<String, String>> entry : metricsTagsMap.entrySet()) {
            Identifiable obj = entry.getKey();
            if (obj instanceof Metric) {
                Metric<?> metric = (Metric<?>) obj;
                BucketId bucketId = null;
                // Legacy metrics use the constructor without frequency, so their bucket's
                // frequency is null and publishMetrics writes them in the plain format.
                if (isLegacyMetric(metric)) {
                    bucketId = new BucketId(metric.getDomain(), metric.getName(), entry.getValue());
                } else {
                    bucketId = new BucketId(metric.getDomain(), metric.getName(), metric.getFrequency(), entry.getValue());
                }
                // Metrics whose keys are equal (same domain, name, frequency and tags) share one
                // list and go out in one heartbeat.
                Collection<Metric<?>> metrics = metricsBuckets.get(bucketId);
                if (metrics == null) {
                    metrics = new ArrayList<Metric<?>>();
                    metricsBuckets.put(bucketId, metrics);
                }
                metrics.add(metric);
            } else if (obj instanceof Alert) {
                try {
                    Alert alert = (Alert) obj;
                    StringBuilder message = new StringBuilder();
                    message.append(alert.getMessage());
                    Map<String, String> tags = entry.getValue();
                    if (tags != null) {
                        for (Map.Entry<String, String> tagEntry : tags.entrySet()) {
                            // For example, message "high" with tags {host=a} becomes
                            // "high&host=a". Tag order follows the map's iteration order.
                            message.append('&').append(tagEntry.getKey()).append('=').append(tagEntry.getValue());
                        }
                    }
                    // The event name joins the domain enum name and the alert name with a dot.
                    CalEvent event = CalEventFactory.create("Warn", alert.getDomain().name() + "." + alert.getName(), "0", message.toString());
                    event.completed();
                } catch (MetricsCollectionException e) {
                    LOG.log(LogLevel.ERROR, "Exception on getting an alert message.", e);
                }
            }
        }
        publishMetrics(metricsBuckets);
    }

    /**
     * True only when the metric's domain has a table entry and that entry lists the metric's name.
     */
    private boolean isLegacyMetric(Metric<?> metric) {
        Map<String, String[]> domainMetrics = calLegacyEventTypes.get(metric.getDomain());
        return domainMetrics != null && domainMetrics.get(metric.getName()) != null;
    }

    private void publishMetrics(Map<BucketId, Collection<Metric<?>>> metricsBuckets) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<BucketId, Collection<Metric<?>>> entry : metricsBuckets.entrySet()) {
            // One builder is reused, so it is emptied at the start of each bucket.
            sb.setLength(0);
            Collection<Metric<?>> metrics = entry.getValue();
            if (metrics == null || metrics.isEmpty()) {
                continue;
            }
            BucketId bucketId = entry.getKey();
            Frequency frequency = bucketId.getFrequency();
            // Legacy format: value names and values first, then the raw tags, each followed by
            // '&'.
            if (frequency == null) {
                for (Metric<?> metric : metrics) {
                    try {
                        Object value = metric.getValue();
                        // Null values are skipped. A failing metric is logged so the rest of the
                        // bucket is still sent.
                        if (value == null) {
                            continue;
                        }
                        sb.append(metric.getValueName()).append('=').append(value).append('&');
                    } catch (MetricsCollectionException e) {
                        LOG.log(LogLevel.ERROR, "Exception on getting a metric value.", e);
                    }
                }
                if (bucketId.getTagValues() != null) {
                    for (Map.Entry<String, String> tagEntry : bucketId.getTagValues().entrySet()) {
                        sb.append(tagEntry.getKey()).append('=').append(tagEntry.getValue()).append('&');
                    }
                }
            } else {
                // The frequency value is divided by 1000 using integer division. For example,
                // 60000 gives "m:resSecs=60&".
                sb.append(FREQUENCY_TAG).append(frequency.getValue() / 1000L).append('&');
                if (bucketId.getTagValues() != null) {
                    for (Map.Entry<String, String> tagEntry : bucketId.getTagValues().entrySet()) {
                        sb.append(TAG_PREFIX_APPLICATION).append(tagEntry.getKey()).append('=').append(tagEntry.getValue()).append('&');
                    }
                }
                for (Metric<?> metric : metrics) {
                    try {
                        Object value = metric.getValue();
                        if (value == null) {
                            continue;
                        }
                        // COUNTER metrics get "cc:"; every other type gets "g:".
                        if (metric.getType() == Type.COUNTER) {
                            sb.append(NAME_PREFIX_COUNTER);
                        } else {
                            sb.append(NAME_PREFIX_GAUGE);
                        }
                        sb.append(metric.getValueName()).append('=').append(value).append('&');
                    } catch (MetricsCollectionException e) {
                        LOG.log(LogLevel.ERROR, "Exception on getting a metric value.", e);
                    }
                }
            }
            // Every piece ends in '&', so the last character is cut. For example, a counter hits=5
            // with tag env=prod and frequency 60000 gives "m:resSecs=60&t:env=prod&cc:hits=5". An
            // empty legacy payload sends nothing, but the frequency path always has at least the
            // resolution tag.
            int sbLenght = sb.length();
            if (sbLenght > 0) {
                sb.setLength(sbLenght - 1);
                String[] calEventType = null;
                Map<String, String[]> domainMap = calLegacyEventTypes.get(bucketId.getDomain());
                if (domainMap != null) {
                    calEventType = domainMap.get(bucketId.getMetricName());
                }
                // Metrics not in the legacy table are sent with the domain name as type and the
                // metric name as name.
                if (calEventType == null) {
                    calEventType = new String[] { bucketId.getDomain().name(), bucketId.getMetricName() };
                }
                CalHeartbeat hb = CalHeartbeatFactory.create(calEventType[0], calEventType[1], "0", sb.toString());
                hb.completed();
            }
        }
    }

}
