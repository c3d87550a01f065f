package com.amazon.cloud.metadata;

/**
 * This interface is used to indicate metadata classes that can be sorted.
 */
public interface SortableItem extends Comparable<SortableItem> {
}
