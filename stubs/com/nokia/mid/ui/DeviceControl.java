// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl): no registry serves it.
package com.nokia.mid.ui;

/**
 * There is no vibra or light here, so each call writes one line naming it and its arguments.
 */
public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
		System.out.println("DeviceControl.startVibra " + frequency + " " + duration + " ms");
	}

	public static void setLights(int num, int level) {
		System.out.println("DeviceControl.setLights " + num + " " + level);
	}
}
