package com.belnenex.mirror;

import java.nio.ByteBuffer;

public class PresentationTime {

	private long seconds;
	private long fraction;

	private PresentationTime() {
	}

	public static PresentationTime fromMillis(long millis) {
		PresentationTime pt = new PresentationTime();
		pt.setMillis(millis);
		return pt;
	}

	/**
	 * Example: 1500 ms gives seconds 1 and a fraction of 0.5, so fraction is 2147483648.
	 */
	public void setMillis(long millis) {
		seconds = millis / 1000;
		double partOfSecond = ((double) (millis % 1000) / (double) (1000));
		// fraction of a second in units of 2^-32
		fraction = (long) (partOfSecond * 4294967296.0);
	}

	/**
	 * Writes 8 bytes: the fraction at pos and the seconds at pos + 4.
	 */
	public void writeTo(ByteBuffer buffer, int pos) {
		buffer.putInt(pos + 4, (int) seconds);
		buffer.putInt(pos, (int) fraction);
	}
}
