/*
 * Reads cut sets into new CutSet objects through McsReader, and compares two cut sets as a text
 * report. The two parse methods differ only in their input source. The comparison is one sorted
 * merge over both sets.
 */
package com.draririo.albizia.sop;

import com.draririo.albizia.api.AlbiStore;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

public class UtilityDiffMCS {

	public static CutSet parseCut(AlbiStore store, File file, String fmt)
			throws IOException {
		CutSet cuts = new CutSet();
		McsReader reader = new McsReader(cuts, store);
		reader.readXxx(file, fmt);
		return cuts;
	}

	public static CutSet parseCut(AlbiStore store, Reader reader, String fmt)
			throws IOException {
		CutSet cuts = new CutSet();
		McsReader r = new McsReader(cuts, store);
		r.readXxx(reader, fmt);
		return cuts;
	}

	/**
	 * Walks both sets in step and skips any pair that compareTo reports equal, so it finds matches
	 * only when both sets are ordered by compareTo. Each unmatched cut is appended after ">> ".
	 * The method returns null when the sizes match and no cut is unmatched.
	 */
	public static String diffCutSet(CutSet cuts1, CutSet cuts2) {
		StringBuffer sb = new StringBuffer();

		int siz1 = cuts1.size();
		int siz2 = cuts2.size();
		if (siz1 != siz2) {
			sb.append("Size of CutSet not equal : ").append(siz1).append(
					" != ").append(siz2);
		}
		// counts the differences found : if too many --> stop early
		int nbrDiff = 0;
		int i1 = 0;
		int i2 = 0;
		while (true) {
			if (i1 >= siz1) {
				if (i2 >= siz2) {
					break;
				}
				sb.append(">> ").append(cuts2.getCut(i2).toString());
				// The post-increment test passes for counts 0 to 10 and breaks at 11, so at most
				// twelve cuts are reported.
				if (nbrDiff++ > 10) {
					break;
				}
				++i2;
				continue;
			}
			if (i2 >= siz2) {
				sb.append(">> ").append(cuts1.getCut(i1).toString());
				if (nbrDiff++ > 10) {
					break;
				}
				++i1;
				continue;
			}
			Cut cut1 = cuts1.getCut(i1);
			Cut cut2 = cuts2.getCut(i2);
			int diff = cut1.compareTo(cut2);
			if (diff < 0) {
				sb.append(">> ").append(cut1.toString());
				if (nbrDiff++ > 10) {
					break;
				}
				++i1;
			} else if (diff > 0) {
				sb.append(">> ").append(cut2.toString());
				if (nbrDiff++ > 10) {
					break;
				}
				++i2;
			} else {
				++i1;
				++i2;
			}
		}
		if (sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}
}
