/*
 * Builds the welcome-page image set for an A/B test style. Each style has its own private resource
 * class that holds one image. Style A picks the drawable by screen shape, and style B uses a fixed
 * one.
 */
package com.alnoro.freeprints.workflow.pages.welcome;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

public class WelcomeResourceFactory {
	/**
	 * Any style other than A or B, including null, returns null, so callers must check the result.
	 */
	public static WelcomeResource createWelcomeResource(AorBTestHelper.WelcomeStyle style) {
		if (style == AorBTestHelper.WelcomeStyle.WelcomeStyleB) {
			return new WelcomeStyleBResource();
		}
		else if (style == AorBTestHelper.WelcomeStyle.WelcomeStyleA) {
			return new WelcomeStyleAResource();
		}
		return null;
	}

	private static class WelcomeStyleBResource implements WelcomeResource {
		private WelcomeImage[] images = new WelcomeImage[1];

		/**
		 * initialize the resource
		 */
		public WelcomeStyleBResource() {
			images[0] = new WelcomeImage(R.drawable.welcome_b, WelcomeStep.BEGIN);
		}

		@Override
		public WelcomeImage[] getImageList() {
			// Returns the internal array itself, so a caller's edits change this resource.
			return images;
		}

	}

	private static class WelcomeStyleAResource implements WelcomeResource {
		private WelcomeImage[] images = new WelcomeImage[1];

		/**
		 * initialize the resource for the device's screen type
		 */
		public WelcomeStyleAResource() {
			// The device type is checked again for the pad case. Phones with a 1x2 screen and 3x4
			// pads get their own drawables, and other screens fall back to the default.
			if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PHONE_1x2) {
				images[0] = new WelcomeImage(R.drawable.welcome1_s8, WelcomeStep.BEGIN_PRODUCTINFO);
			}
			else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
				images[0] = new WelcomeImage(R.drawable.welcome1_3x4, WelcomeStep.BEGIN_PRODUCTINFO);
			}
			else {
				images[0] = new WelcomeImage(R.drawable.welcome1, WelcomeStep.BEGIN_PRODUCTINFO);
			}
		}

		@Override
		public WelcomeImage[] getImageList() {
			return images;
		}

	}
}
