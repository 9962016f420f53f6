package com.draririo.albizia.sop;

import com.draririo.albizia.store.Node;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/** Sets of events who causes an undesirable event */
public class Cut implements Comparable<Cut>
{
	/**
	 * Bit i is the negation of _evts.get(i); the two must stay index-aligned.
	 */
	BitSet _signs;
	ArrayList<Node> _evts;
	long _num;
	long _line;
	
	/**
	 * Constructor for Cut
	 * @param line line number in text file
	 */
	public Cut(long line)
	{
		_evts = new ArrayList<Node>();
		_signs = new BitSet(32);
		_line = line;
	}

	/**
	 * setter for cut number
	 * @param num long number cut 
	 */
	public void setNum(long num)
	{
		_num = num;
	}

	/**
	 * Add a positive event in cut
	 * @param evt
	 */
	public void addEvt(Node evt)
	{
		addEvt(evt, false);
	}
	
	/**
	 * Add an node event in cut 
	 * @param evt node added to the cut
	 * @param sign negation bit for the node
	 *
	 */
	public void addEvt(Node evt, boolean sign)
	{
		if (evt == null) return;

		_evts.add(evt);
		int idx = _evts.size()-1;
		// Keeps the bitset capacity at least the event count. The or() carries the existing signs
		// into the larger set.
		if (idx + 1 > _signs.size()) {
			// grow the signs bitset
			BitSet newSigns = new BitSet(_signs.size()*2);
			newSigns.or(_signs);
			_signs = newSigns;
		}
		if (sign) _signs.set(idx);
		else _signs.clear(idx);
	}

	/**
	 * Get the number of the cut
	 * @return long number order cutest
	 */
	public long getNum()
	{
		return _num;
	}

	/**
	 * Get the line number in text file
	 * @return long line number
	 */
	public long getLine()
	{
		return _line;
	}
	
	/** 
	 * Give cut in size
	 * 
	 * @return number of events
	 */
	public int getOrder()
	{
		return _evts.size();
	}
	
	/** 
	 * Get events of the cut
	 * @return list of Node of the cut
	 */
	public List<Node> getEvents()
	{
		return _evts;
	}
	
	/**
	 * Sort cut by events name 
	 */
	public void sort()
	{
		// stable insertion sort, swapping each sign bit with its event
		for (int i=1; i<_evts.size(); i++) {
			for (int j=i; j>0 && _evts.get(j-1).compareTo(_evts.get(j)) > 0; j--) {
				Collections.swap(_evts, j-1, j);
				boolean sign = _signs.get(j);
				_signs.set(j, _signs.get(j-1));
				_signs.set(j-1, sign);
			}
		}
	}
	
	/**
	 * Write Cut in String formatted
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(getOrder()*20);
		for (int i=0;i<_evts.size();i++) {
			if (i>0) sb.append(",");
			if (_signs.get(i))
				sb.append("-");
			sb.append(_evts.get(i).getName());
		}
		return sb.toString();
	}
	
	/**
	 * Smaller cuts sort first, then event by event by node order. At equal events a negated event
	 * sorts before a positive one. Zero means the same events and signs in the same order.
	 */
	public int compareTo(Cut other)
	{
		// sort by cardinality
		int result = getOrder() - other.getOrder();
		if (result != 0) return result;

		for (int i=0; i<getOrder(); i++) {
			//then by events name
			result = _evts.get(i).compareTo(other._evts.get(i));
			if (result != 0)
				return result;
			// then by sign
			if (_signs.get(i) != other._signs.get(i))
				return (_signs.get(i)?-1:1);
		}
		
		return 0;
	}
}
