/*
 * Holds one die_cuts entry parsed by CardTemplate; absent keys leave fields null.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.template;

/**
 * A single diecut slot.
 */
public class Diecut {

	public String orientation;
	public String overlay;
	public String webIcon;
	public String dieCutId;
}
