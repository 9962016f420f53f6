/*
 * Collects the cuts of one result between beginSet and endSet, then writes them as text. beginSet
 * must come first, because it creates the list. addCut sorts each cut's events and numbers the cut
 * by its arrival order. endSet sorts the cuts and keeps one of each group of equal cuts. writeMcs
 * prints a products(SortMCS(top)) = header, one braced line per cut and a final end line; it omits
 * the signs of negated events.
 */
package com.draririo.albizia.sop;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Set of Cut in a event tree */
public class CutSet implements McsUser
{
	List<Cut> _cuts;
	String _top;

	public void beginSet()
	{
		_cuts = new ArrayList<Cut>();
		_top = null;
	}
	
	public void setTop(String top)
	{
		_top = top;
	}
	
	public void addCut(Cut cut)
	{
		cut.sort();
		_cuts.add(cut);
		// The number is the list size after adding, so the first cut is 1; endSet's sort does not
		// renumber.
		cut.setNum(_cuts.size());
	}
	
	public void endSet()
	{
		//remove duplicate items	
		Collections.sort(_cuts);
		ArrayList<Cut> cuts = new ArrayList<Cut>();
		Cut prev = null;
		for (Iterator<Cut> i=_cuts.iterator(); i.hasNext();) {
			Cut cur = i.next();
			if (prev != null) {
				// After sorting, cuts that compare equal are adjacent, so only the first of each
				// run is kept.
				if ( prev.compareTo(cur) != 0) {
					cuts.add(cur);
				}
			} else cuts.add(cur);
			prev = cur;
		}
		_cuts = cuts;
 	}
	
	public int size()
	{
		// Reports 0 before beginSet has run.
		return ( _cuts == null ) ? 0 : _cuts.size();
	}

	public Cut getCut(int idx)
	{
		return _cuts.get(idx);
	}
	
	public boolean writeMcs(File output) 
	{
		try {
			writeMcs(new FileWriter(output));
		} catch(IOException e) {
			e.printStackTrace(); 
			return false; 
		}
		return true;
	}

	public void writeMcs(Writer output) throws IOException {

		Writer out = null;

		try {
			out = new BufferedWriter(output);
			out.write("products(SortMCS(");
			if (_top != null) out.write(_top);
			else out.write("top");
			out.write(")) = \n");
			for (int i=0; i<_cuts.size(); i++) {
				Cut cut = _cuts.get(i);

				out.write("{");
				for (int j=0; j<cut._evts.size();j++) {
					if (j>0)out.write(", ");
					out.write(cut._evts.get(j).getName());
				}
				out.write("}\n");
			}
			out.write("end");
		} finally {
			// Closing the BufferedWriter flushes it and also closes the caller's writer; a failure
			// there is thrown to the caller.
			if (out != null) out.close();
		}
	}

}
