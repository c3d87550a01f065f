package com.amazon.cloud.metadata;

/**
 * This interface is used to indicate metadata classes that can be sorted.
 */
public interface SortableContent extends Comparable<SortableContent> {
}
