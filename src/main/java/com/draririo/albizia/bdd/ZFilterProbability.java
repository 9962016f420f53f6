/*
 * Keeps the product of literal probabilities along the current path and rejects it once that falls
 * below the minimum. Each push saves the previous value on a stack, and each pop restores it
 * exactly, which dividing could not do when a factor is 0.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiZFilter;

import java.io.IOException;
import java.util.ArrayList;

public class ZFilterProbability implements AlbiZFilter {
    ArrayList<Double> _stackProbability;
    double _curProbability;
    double _minProbability;

    public ZFilterProbability(double minProba) {
        _minProbability = minProba;
        _stackProbability = new ArrayList<Double>();
        _curProbability = 1.0;
    }

    public boolean checkCurrent() {
        return _curProbability >= _minProbability;
    }

    public boolean checkFinal() throws IOException {
        return _curProbability >= _minProbability;
    }

    public void popLiteral(AlbiNode node, boolean positive) {
        // Pops must mirror pushes; an empty stack makes remove throw.
        _curProbability = _stackProbability.remove(_stackProbability.size() - 1);
    }

    /**
     * For example, with minimum 0.01, pushing 0.1 positive and then 0.95 negated gives 0.1*0.05 =
     * 0.005, which is rejected. Every node needs a distribution here, because a null one throws.
     */
    public void pushLiteral(AlbiNode node, boolean positive) {
        _stackProbability.add(_curProbability);
        if (positive)
            _curProbability *= node.getDistribution().getValue();
        else
            _curProbability *= 1.0 - node.getDistribution().getValue();
    }
}
