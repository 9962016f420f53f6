package com.draririo.albizia.api;

/**
 * A result handler whose displayed statistics can be chosen.
 */
public interface AlbiResultDefineHandler extends AlbiResultHandler {
	public void setDisplay(Displayable dsp, boolean value);
}
