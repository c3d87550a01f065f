/*
 * Lets a hosted page ask its pager to switch to another page.
 */
package com.alnoro.freeprints.workflow.pages.home;

public interface PrivacyNavigator { 
	public void NavigateToPrivacy(int terms);
}
