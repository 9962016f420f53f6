/*
 * Supplies an AlgBDDIte so the inherited AlgBDDTest cases exercise ITE-based operators.
 */
package com.draririo.albizia.bdd;

public class AlgBDDIteTest extends AlgBDDTest {

	@Override
	protected AlgBDD createAlgBDD(BDDTable table) {
		return new AlgBDDIte(table);
	}
}
