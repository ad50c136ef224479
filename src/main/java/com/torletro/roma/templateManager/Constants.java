/*
 * Holds the shared template sizes, the highest supported template version and the premium-skip
 * switch that templateManager writes, plus a check of the device code name against a fixed prefix
 * list.
 */
package com.torletro.roma.templateManager;

import android.os.Build;

public class Constants {
	
	public static final boolean ENABLE_LOG = true;
	public static boolean SKIP_PREMIUM_TEMPLATE = false;
	public static int TEMPLATE_OUTPUT_SIZE = 400;

	public static final double MAX_SUPPORT_TEMPLATE_VERSION = 3;
	public static final int TEMPLATE_UPLOAD_SIZE = 612;
	public static final int TEMPLATE_WORKING_SIZE = 400;
	
	public static boolean needsGalaxyYHack() {
		
		// Matches by prefix, so any longer code name starting with a listed prefix also returns
		// true.
		if (
				// Samsung Galaxy Y variants
				Build.DEVICE.startsWith("GT-S5360") ||
				Build.DEVICE.startsWith("GT-S5830") ||
				Build.DEVICE.startsWith("GT-S5570I") ||
				Build.DEVICE.startsWith("GT-S5300") ||
				Build.DEVICE.startsWith("V768") ||
				// Samsung Galaxy Y Plus
				Build.DEVICE.startsWith("GT-S5363") ||
				Build.DEVICE.startsWith("GT-S6802") ||
				// Samsung Galaxy Y Pro
				Build.DEVICE.startsWith("GT-B5512") ||
				Build.DEVICE.startsWith("GT-S6102") ||
				Build.DEVICE.startsWith("cayman") ||
				Build.DEVICE.startsWith("warp2")
				)
		{
			return true;
		}
		
		return false;
	}
}
