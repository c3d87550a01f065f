package com.alnoro.freeprints.workflow.pages.payment;

/**
 * The interface to monitor year and month updates.
 */
public interface IYearMonthUpdate {
	/**
	 * Called with the updated year and month values.
	 */
	public void yearMonthUpdate(int year, int month);
}
