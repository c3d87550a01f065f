package com.alnoro.freeprints.workflow.pages.welcome;

/**
 * This interface is for AorB testing in welcome page to store all the welcome related info.
 */
public interface WelcomeResource {
	enum WelcomeStep {
		NONE,
		PRODUCTINFO,
		BEGIN,
		BEGIN_PRODUCTINFO
	}

	/**
	 * Pairs a drawable resource ID with the welcome step it belongs to.
	 */
	public class WelcomeImage {
		public int resourceId;
		public WelcomeStep stage;

		public WelcomeImage(int res, WelcomeStep step) {
			resourceId = res;
			stage = step;
		}
	}

	/**
	 * get the welcome images in display order
	 */
	WelcomeImage[] getImageList();

}
