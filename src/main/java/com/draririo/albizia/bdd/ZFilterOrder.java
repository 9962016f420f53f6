/*
 * Limits products to at most maxOrder counted literals. pushLiteral and popLiteral move a running
 * count, and both checks reject once it exceeds the limit. Both sign flags are set true in the
 * constructor, so every literal counts.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiZFilter;

import java.io.IOException;

public class ZFilterOrder implements AlbiZFilter {
    /**
     * Stays correct only if each pop matches an earlier push with the same sign.
     */
    int _curOrder;
    int _maxOrder;
    boolean _bPositif;
    boolean _bNegatif;

    public ZFilterOrder(int maxOrder) {
        _maxOrder = maxOrder;
        _bPositif = true;
        _bNegatif = true;
        _curOrder = 0;
    }

    public boolean checkCurrent() {
        // With maxOrder 2, a third pushed literal makes the count 3 and the partial product is
        // rejected.
        return (_curOrder <= _maxOrder);
    }

    public boolean checkFinal() throws IOException {
        return (_curOrder <= _maxOrder);
    }

    public void popLiteral(AlbiNode node, boolean positive) {
        if (positive) {
            if (_bPositif) _curOrder--;
        } else {
            if (_bNegatif) _curOrder--;
        }
    }

    public void pushLiteral(AlbiNode node, boolean positive) {
        if (positive) {
            if (_bPositif) _curOrder++;
        } else {
            if (_bNegatif) _curOrder++;
        }
    }
}
