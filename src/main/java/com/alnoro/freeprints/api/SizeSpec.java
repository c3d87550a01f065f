/*
 * Plain mutable holder for grid columns, rows, a count and a scale.
 */
package com.alnoro.freeprints.api;

class SizeSpec {
	public int columns;
	public int rows;
    public int count;
    public float scale;
}
