/*
 * Immutable record of one metric occurrence: an event name, a timestamp, an int code and a
 * CloudDriveException, all fixed at construction.
 */
package com.amazon.cloud.metrics;

import com.amazon.cloud.exception.CloudDriveException;

public class MetricEvent {
    private final String eventName;
    private final long timestamp;
    private final int code;
    private final CloudDriveException error;

    public MetricEvent(String eventName, long timestamp, int code,
                       CloudDriveException error) {
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.code = code;
        this.error = error;
    }
}
