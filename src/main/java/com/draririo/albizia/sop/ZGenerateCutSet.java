/*
 * Collects into a CutSet the cuts that ZDisplayCuts hands to printCut, instead of writing them
 * out. beginSet runs in the constructor, before any cut arrives.
 */
package com.draririo.albizia.sop;

import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.bdd.ZDisplayCuts;
import com.draririo.albizia.store.Node;

import java.io.IOException;
import java.util.List;

public class ZGenerateCutSet extends ZDisplayCuts {

	CutSet _cuts = new CutSet();

	public ZGenerateCutSet() {
		_cuts.beginSet();
	}

	@Override
	protected void printCut(List<AlbiNode> leaves, List<Boolean> signs)
			throws IOException {
		Cut cut = new Cut(-1L);
		for (int i = leaves.size() - 1; i >= 0; --i) {
			// Leaves are added from last to first, each with its sign inverted.
			cut.addEvt((Node) leaves.get(i), !signs.get(i));
		}
		this._cuts.addCut(cut);
	}

	public CutSet getCutSet() {
		return _cuts;
	}
}
