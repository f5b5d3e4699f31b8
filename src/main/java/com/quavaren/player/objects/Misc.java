package com.quavaren.player.objects;

/**
 * Small helper types shared by the download code and the screens.
 */
public class Misc {

	/**
	 * An int that a download thread adds to (bytes read) and the UI thread reads.
	 */
	public static class OutInt {
		private int value;

		public synchronized void add(int delta) {
			value += delta;
		}

		public synchronized void set(int newValue) {
			value = newValue;
		}

		public synchronized int get() {
			return value;
		}
	}
}
