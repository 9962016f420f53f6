package com.draririo.albizia.api;

import java.io.IOException;

/**
 * Receives the results of a computation, element by element.
 */
public interface AlbiResultHandler {

	/**
	 * The statistics over the times that a handler may display, one bit each.
	 * SUM stays before MEAN: the mean is computed from the sum slot.
	 */
	public static enum Displayable {
		MIN, MAX, SUM, MEAN;

		public int getMask() {
			return 1 << ordinal();
		}
	};

	public boolean withDisplay(Displayable dsp);

	public void startDocument() throws IOException;

	public void startElement(String element, Object param) throws IOException;

	public void playValue(AlbiResultMagn result) throws IOException;

	public void endElement(String element, Object param) throws IOException;

	public void endDocument() throws IOException;
}
