// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound): no registry serves it.
package com.nokia.mid.sound;

/**
 * A tone of the given frequency and duration. There is no speaker here, so play writes one line
 * naming the call and its arguments.
 */
public class Sound {
	private final int frequency;
	private final long duration;

	public Sound(int frequency, long duration) {
		this.frequency = frequency;
		this.duration = duration;
	}

	public void play(int loops) {
		System.out.println("Sound.play " + frequency + " Hz " + duration + " ms x" + loops);
	}
}
