/*
 * Callback that receives a MetricEvent through its single method.
 */
package com.amazon.cloud.metrics;

public interface MetricListener {
    void onMetricEvent(MetricEvent metricEvent);
}
