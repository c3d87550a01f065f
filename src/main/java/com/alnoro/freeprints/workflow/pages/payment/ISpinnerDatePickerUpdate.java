package com.alnoro.freeprints.workflow.pages.payment;

/**
 * The interface to monitor the spinner date picker updating.
 */
public interface ISpinnerDatePickerUpdate {
	/**
	 * Called with the year and month chosen in the picker.
	 */
	public void datePickerUpdate(int year, int month);
}
