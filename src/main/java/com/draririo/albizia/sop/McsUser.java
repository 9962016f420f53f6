package com.draririo.albizia.sop;

/** Receives the cut sets read or generated, set by set */
public interface McsUser
{
	public void beginSet();

	public void setTop(String top);

	public void addCut(Cut cut);

	public void endSet();
}
