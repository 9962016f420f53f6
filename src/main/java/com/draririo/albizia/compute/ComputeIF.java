/*
 * Computes a set of named magnitudes for each chosen component against each root system at each
 * time, using the BDD object for every probability. verify resolves component names to store nodes
 * and wraps each in a Component that records which intermediate quantities its magnitudes need.
 * run sizes a flat result array, then runCompute walks time, root and component: computeRequire
 * evaluates the recorded quantities once and computeValue combines them into each magnitude.
 * verify must run before createResults, which reads the component list it builds, and with tries
 * set the whole compute pass repeats once per try.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiComputeIF;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Times, roots, tries, quantiles, the error handler and the result array come from ComputeQResult;
 * this class adds the component and magnitude axes to them.
 */
public class ComputeIF extends ComputeQResult implements AlbiComputeIF {
    /**
     * Evaluates every probability; run hands it this object through defineProperties before
     * computing and clears it with null afterwards.
     */
    AlbiBDD _bdd;
                
    //constructor
    public ComputeIF(AlbiStore store, AlbiBDD bdd) {
        super(store);
        _bdd = bdd;
    }
    
    /**
     * Stays null until set or added; the LinkedHashSet drops duplicates and keeps insertion order,
     * and that order fixes each component's index in the results and in ForeachComponent.
     */
    protected Set<String> _components = null;
    
    public void setComponents(Set<String> components) {
        // Copies the argument, so later changes to the caller's set are not seen here.
        _components = new LinkedHashSet<String>(components);
    }

    public void addComponents(String... components) {
        if (_components == null) {
            _components = new LinkedHashSet<String>();
        }

        _components.addAll(Arrays.asList(components));
    }

    /**
     * Null means no component was ever given; otherwise callers get a read-only view.
     */
    public Set<String> getComponents() {
        if (_components == null) {
            return null;
        }

        return Collections.unmodifiableSet(_components);
    }

    /**
     * Insertion order fixes each magnitude's index in the results and in ForeachMagnitude.
     */
    protected Set<IFMagnitude> _magnitudes = null;
    

    public void setMagnitudes(Set<IFMagnitude> magnitudes) {
        _magnitudes =  new LinkedHashSet<IFMagnitude>(magnitudes);
    }

    public void addMagnitudes(IFMagnitude... magnitudes) {
        if (_magnitudes == null) {
            _magnitudes = new LinkedHashSet<IFMagnitude>();
        }
        _magnitudes.addAll(Arrays.asList(magnitudes));
    }

    public Set<IFMagnitude> getMagnitudes() {
        if (_magnitudes == null) {
            return null;
        }
        return Collections.unmodifiableSet(_magnitudes);
    }
    /**
     * Unlike the overload taking a Set of IFMagnitude, this adds to any magnitudes already present
     * instead of replacing them; since IFMagnitude is an enum, valueOf throws on a name that is
     * not one of its constants.
     */
    public void setMagnitudes(Collection<String> magnitudes) {
        if (_magnitudes == null) {
            _magnitudes = new LinkedHashSet<IFMagnitude>();
        }
        for (String string : magnitudes) {
            IFMagnitude magnitude = IFMagnitude.valueOf(string);
            if (magnitude != null) {
                _magnitudes.add(magnitude);
            }
        }
    }

    public void addMagnitudes(String... magnitudes) {
        if (_magnitudes == null) {
            _magnitudes = new LinkedHashSet<IFMagnitude>();
        }
        for (String string : magnitudes) {
            IFMagnitude magnitude = IFMagnitude.valueOf(string);
            if (magnitude != null) {
                _magnitudes.add(magnitude);
            }
        }
    }


    /**
     * Declaration order matters: Component keeps these in a TreeMap, which iterates in this order,
     * so prS, prC and prAnd are evaluated before cpr and cqr, and both of those before mif, which
     * is built from them.
     */
    enum RequireCompute {
        prS,
        prC,
        prAnd,
        cpr,
        cqr,
        mif;
    }

    /**
     * Pairs one store node with the intermediate quantities its magnitudes need and, after
     * computeRequire, their values for the current root and time.
     */
    class Component {
        Node _node;
        boolean _isLeaf;
        /**
         * defineRequire only registers keys, with 0.0 as a placeholder; computeRequire replaces
         * every value.
         */
        Map<RequireCompute,Double> _requires = new TreeMap<RequireCompute,Double>();
        Component(Node node) {
            _node = node;
            _isLeaf = _node.isLeaf();
        }
        
        /**
         * Registers the quantities a magnitude needs, recursing into the magnitudes it is built
         * from; for example a non-leaf DIF needs only prS and prAnd, while a leaf DIF needs prC,
         * prS and cpr. It returns true exactly when this call added prS, so verify learns that the
         * root probability must be evaluated.
         */
        boolean defineRequire(IFMagnitude magnitude) {
            switch(magnitude) {
                case RRW: {
                    _requires.put(RequireCompute.prS, 0.0);
                    defineRequire(IFMagnitude.CQr);
                    return true;
                }
                case RAW: {
                    _requires.put(RequireCompute.prS, 0.0);
                    defineRequire(IFMagnitude.CPr);
                    return true;
                }
                case DIF: {
                    if (_isLeaf) {
                        _requires.put(RequireCompute.prC, 0.0);
                        _requires.put(RequireCompute.prS, 0.0);
                        defineRequire(IFMagnitude.CPr);
                    } else {
                        _requires.put(RequireCompute.prS, 0.0);
                        _requires.put(RequireCompute.prAnd, 0.0);
                    }
                    return true;
                }
                case CIF : {
                    _requires.put(RequireCompute.prC, 0.0);
                    _requires.put(RequireCompute.prS, 0.0);
                    defineRequire(IFMagnitude.MIF);
                    return true;
                }
                case MIF : {
                    if (!_isLeaf) {
                        defineRequire(IFMagnitude.CPr);
                        defineRequire(IFMagnitude.CQr);
                    }
                    _requires.put(RequireCompute.mif, 0.0);
                    return !_isLeaf;
                }
                case CQr: {
                    if (!_isLeaf) {
                        _requires.put(RequireCompute.prC, 0.0);
                        _requires.put(RequireCompute.prS, 0.0);
                        _requires.put(RequireCompute.prAnd, 0.0);
                    }
                    _requires.put(RequireCompute.cqr, 0.0);
                    return !_isLeaf;
                }
                case CPr: {
                    if (!_isLeaf) {
                        _requires.put(RequireCompute.prC, 0.0);
                        _requires.put(RequireCompute.prAnd, 0.0);
                    }
                    _requires.put(RequireCompute.cpr, 0.0);
                    return false;
                }
            }
            return false;
        }

        /**
         * Swaps in a fresh map and fills it by walking the old keys in enum order, so a derived
         * entry such as cpr reads prC and prAnd already stored in the new map. For a non-leaf with
         * prC 0.4, prAnd 0.1 and prS 0.2: cpr is 0.25, cqr is 0.1/0.6 ≈ 0.1667 and mif ≈ 0.0833.
         */
        void computeRequire(Node nS, double prRoot) {
            Map<RequireCompute,Double> requires = _requires;

            // The reads in the cpr, cqr and mif cases go to this new map, so they only ever see
            // values computed in this same pass.
            _requires = new TreeMap<RequireCompute,Double>();

            for(RequireCompute rc : requires.keySet()) {
                double tmp = Double.NaN;
                switch(rc) {
                    case prC: {
                        tmp = _bdd.computePr(_node);
                        break;
                    }
                    case prAnd: {
                        tmp = _bdd.computePrAnd(nS,_node);
                        break;
                    }
                    case prS: {
                        // Not evaluated per component: runCompute computes it once per root. A prS
                        // key only exists when verify set the root-probability flag, so the NaN
                        // start value of prRoot is never read here.
                        tmp = prRoot;
                        break;
                    }
                    case cpr: {
                        if (_isLeaf) {
                            tmp = _bdd.computeCPr(nS, _node, true);
                        } else {
                            double prC = _requires.get(RequireCompute.prC).doubleValue();
                            tmp = _requires.get(RequireCompute.prAnd).doubleValue();
                            // A zero denominator is handled up front: the numerator becomes a
                            // signed infinity or NaN, and dividing that by 0.0 keeps it, so prAnd
                            // 0.1 over prC 0 gives positive infinity.
                            if (prC == 0.0) {
                                tmp = (tmp > 0.0) ? Double.POSITIVE_INFINITY : ((tmp == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY);
                            }
                            tmp = tmp / prC;
                        }
                        break;
                    }
                    case cqr: {
                        if (_isLeaf) {
                            tmp = _bdd.computeCPr(nS, _node, false);
                        } else {
                            double prC = _requires.get(RequireCompute.prC).doubleValue();
                            // Probability of the root without the component, divided below by the
                            // probability of the complement; with prC equal to 1 the denominator
                            // is zero and the same sign rule applies.
                            tmp = _requires.get(RequireCompute.prS).doubleValue() - _requires.get(RequireCompute.prAnd).doubleValue();
                            if (prC == 1.0) {
                                tmp = (tmp > 0.0) ? Double.POSITIVE_INFINITY : ((tmp == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY);
                            }
                            tmp = tmp / (1.0 - prC);
                        }

                        break;
                    }
                    case mif: {
                        if (_isLeaf) {
                            tmp = _bdd.computeMIF(nS, _node);
                        } else {
                            // cpr and cqr are always registered alongside mif for a non-leaf, and
                            // their lower enum positions mean both are already in the map here.
                            tmp = _requires.get(RequireCompute.cpr).doubleValue() - _requires.get(RequireCompute.cqr).doubleValue();
                        }
                        break;
                    }
                }
                _requires.put(rc, tmp);
            }
        }
    }
    
    /**
     * Only ever ORed in verify, so once any component needs the root probability it stays true for
     * this instance.
     */
    protected boolean _bRequireProbabilityRoot = false;
    /**
     * Holds components in the order of _components, but names that did not resolve to a store node
     * are skipped.
     */
    protected Collection<Component> _vars;
    
    protected int _nbrSyst;
    protected int _nbrComp;
    protected int _nbrMagn;
    protected int _nbrTime;
    
    /**
     * Slots of the shared index array used while iterating results; slots 0 and 1 belong to the
     * parent's time and system axes.
     */
    protected static final int IDX_COMPONENT = 2;
    protected static final int IDX_MAGNITUDE = 3;
    
    /**
     * Errors are reported through error and checking goes on, so one bad name does not stop the
     * others from being resolved; the final answer comes from the parent's verify.
     */
    @Override
    public boolean verify() {
        // magnitudes
        if (_magnitudes == null || _magnitudes.size() == 0) {
            error("MSG_NO_MAGNITUDE");
        }
        
        if (_components == null || _components.size() == 0) {
            error("MSG_NO_COMPONENT");
        } else {
            _vars = new ArrayList<Component>(_components.size());
            Map<String,? extends AlbiNode> variables = _store.getVariables();
            for(String component:_components) {
                AlbiNode var = variables.get(component);
                // Only store variables that are Node instances are accepted, since Component needs
                // Node methods such as isLeaf.
                if (var == null || !(var instanceof Node)) {
                    error("MSG_UNKOWN_COMPONENT", component);
                    continue;
                }
                
                Component comp = new Component((Node)var);
                
                if (_magnitudes != null) {
                    for(IFMagnitude magnitude:_magnitudes) {
                        // Each magnitude adds its needs to the same map, so shared quantities are
                        // registered once.
                        _bRequireProbabilityRoot |= comp.defineRequire(magnitude);
                    }
                }
                
                _vars.add(comp);
            }
        }
        return super.verify();
    }
    
    protected void setResult(int idxSyst, int idxComp, int idxMagn, int idxTime, double value) {
        // Magnitude is the outermost axis and time the innermost: with 2 systems, 3 components and
        // 4 times, magnitude 1, component 2, system 1, time 3 lands at ((1*3+2)*2+1)*4+3 = 47. The
        // two getResult methods use the same formula and must stay in step with it.
        _results[((idxMagn * _nbrComp + idxComp) * _nbrSyst + idxSyst) * _nbrTime + idxTime]._value = value;            
    }

    protected ResultMagn getResult(int idxSyst, int idxComp, int idxMagn, int idxTime) {
        return _results[((idxMagn * _nbrComp + idxComp) * _nbrSyst + idxSyst) * _nbrTime + idxTime];
    }
    
    @Override
    protected ResultMagn getResult(int[] indexes) {
        // indexes: 0 = time, 1 = system
        return _results[((indexes[IDX_MAGNITUDE] * _nbrComp + indexes[IDX_COMPONENT]) * _nbrSyst + indexes[IDX_SYSTEM]) * _nbrTime + indexes[IDX_TIME]];
    }

    /**
     * Needs _vars and _magnitudes from verify plus the parent's roots and times; each cell is
     * filled so setResult can write into it directly, with the quantile-keeping ResultMagnTrie
     * used when tries are requested.
     */
    protected void createResults() {
        _nbrSyst = _roots.size();
        _nbrComp = _vars.size();
        _nbrMagn = _magnitudes.size();
        _nbrTime = _times.size();
        
        _resultMask = 0;
        _results = new ResultMagn[_nbrTime * _nbrSyst * _nbrComp * _nbrMagn];
        if (_tries > 0) {
            int quantiles = getComputeQuantiles();
            for(int i=_results.length-1; i>=0; --i) {
                _results[i] = new ResultMagnTrie(quantiles);
            }
        } else {
            for(int i=_results.length-1; i>=0; --i) {
                _results[i] = new ResultMagn();
            }
        }
    }

    /**
     * Reads only values cached by computeRequire, so it must run after computeRequire for the same
     * component and root; every magnitude in _magnitudes was passed to defineRequire for each
     * component, so the keys it reads exist. Continuing the example, CIF is 0.4*0.0833/0.2 ≈
     * 0.1667, RAW is 0.25/0.2 = 1.25 and RRW is 0.2/0.1667 = 1.2.
     */
    protected double computeValue(Node nS, Component nC, IFMagnitude magnitude) {
        switch(magnitude) {
            //Conditional Probability of the event
            case CPr: {
                return nC._requires.get(RequireCompute.cpr);
            }

            //Conditional Probability of the reverse event
            case CQr: {
                return nC._requires.get(RequireCompute.cqr);
            }

            //Marginal IF
            case MIF: {
                return nC._requires.get(RequireCompute.mif);
            }

            //Conditional IF
            case CIF: {
                double mif = nC._requires.get(RequireCompute.mif);
                if (Double.isNaN(mif)) {
                    return mif;
                }
                double prS = nC._requires.get(RequireCompute.prS);
                double prC = nC._requires.get(RequireCompute.prC);
                double valQ = prC * mif;
                // A zero root probability yields positive infinity, NaN or negative infinity
                // depending on the sign of the numerator, matching the rule used throughout this
                // class.
                if (prS == 0.0) {
                    return (valQ > 0.0) ? Double.POSITIVE_INFINITY : ((valQ == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY); 
                }
                return valQ / prS;
            }
            //DIF
            case DIF: {
                if (nC._isLeaf) {
                    double cpr = nC._requires.get(RequireCompute.cpr);
                    if (Double.isNaN(cpr)) {
                        return cpr;
                    }

                    double prS = nC._requires.get(RequireCompute.prS);
                    double prC = nC._requires.get(RequireCompute.prC);
                    double valQ = prC * cpr;
                    if (prS == 0.0) {   
                        return (valQ > 0.0) ? Double.POSITIVE_INFINITY : ((valQ == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY); 
                    }
                    return valQ / prS;
                }
                // For a non-leaf, DIF is prAnd/prS, e.g. 0.1/0.2 = 0.5; this branch needs neither
                // cpr nor prC.
                double prS = nC._requires.get(RequireCompute.prS);
                double prAnd = nC._requires.get(RequireCompute.prAnd);
                if (prS == 0.0) {   
                    return (prAnd > 0.0) ? Double.POSITIVE_INFINITY : ((prAnd == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY); 
                }
                return prAnd / prS;
            }

            //RAW
            case RAW: {
                double cpr = nC._requires.get(RequireCompute.cpr);
                if (Double.isNaN(cpr)) {
                    return cpr;
                }
                double prS = nC._requires.get(RequireCompute.prS);
                if (prS == 0.0) {
                    return (cpr > 0.0) ? Double.POSITIVE_INFINITY : ((cpr == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY); 
                }

                return cpr / prS;
            }

            //RRW
            case RRW: {
                double prS = nC._requires.get(RequireCompute.prS);

                double cqr = nC._requires.get(RequireCompute.cqr);
                if (Double.isNaN(cqr)) {
                    return cqr;
                }

                if (cqr == 0.0) {
                    return (prS > 0.0) ? Double.POSITIVE_INFINITY : ((prS == 0) ? Double.NaN : Double.NEGATIVE_INFINITY);
                }
                return prS / cqr;
            }

            default: {
                return Double.NaN;
            }
        }
    }

    /**
     * Loops time, then root, then component, then magnitude, writing each cell through setResult.
     * The store is prepared with all times first and reset with an empty set in the finally block,
     * so its state is restored even when a compute step throws.
     */
    protected void runCompute() {
        int idxTime = 0;
        double prRoot = Double.NaN;

        _store.prepareCompute(_times);
        try {
            for (double time:_times) {
                // The time must be set on the store before any BDD evaluation for that time.
                _store.setTime(time);
                int idxSyst = 0;
                for (Node root:_roots) {
                    // Evaluated once per root and time and shared by every component, instead of
                    // once per component.
                    if (_bRequireProbabilityRoot) {
                        prRoot = _bdd.computePr(root);
                    }

                    int idxComp = 0;

                    for (Component comp:_vars) {

                        // Must come before the magnitude loop, because computeValue reads the
                        // values this call stores; each call overwrites the previous root's
                        // values.
                        comp.computeRequire(root, prRoot);
                        int idxMagn = 0;
                        for (IFMagnitude magnitude:_magnitudes) {
                            double result = computeValue(root, comp, magnitude);
                            setResult(idxSyst, idxComp, idxMagn, idxTime, result);

                            ++idxMagn;
                        }

                        ++idxComp;
                    }
                    ++idxSyst;
                }
                ++idxTime;
            }
        } finally {
            _store.prepareCompute(new TreeSet<Double>());
        }
    }
    
    /**
     * Goes on when verify succeeds or the error handler reports no error, otherwise returns false
     * without computing.
     */
    public boolean run() throws IOException {
        if (verify() || !getErrorHandler().withError()) {
            if (_addSingularPoints) {
                // When singular points are requested, the time set is checked between its first
                // and last values before the result array is sized from it.
                validateTimes(_times, _times.first().doubleValue(), _times.last().doubleValue());
            }
            createResults();

            _bdd.defineProperties(this);

            if (_tries > 0) {
                // Each try prepares random inputs, runs a full compute, displays and folds the
                // results using the one-based try count, then restores the store before the next
                // try.
                for(int i=0; i<_tries; ++i) {
                    prepareTrie(_random);
                    runCompute();
                    this.displayTrie(i+1, null);
                    updateTrieResults(i+1);
                    restoreTrie();
                }     
            } else {
                    runCompute();
            }
            _bdd.defineProperties(null);
        return true;
        }
        return false;
    }
    
    /**
     * Iterates result output over components by stepping the component slot of the index array;
     * the list is a snapshot of _components taken at construction.
     */
    protected class ForeachComponent implements ComputeResult.Foreachable {
        ArrayList<String> _lcomponents;
        
        ForeachComponent() {
            _lcomponents = new ArrayList<String>(_components);
        }
        
        public String getKey() {
            return "Component";
        }

        public Object getParamAt(int idx) {
            return _lcomponents.get(idx);
        }

        public int size() {
            return _lcomponents.size();
        }

        public void first(int[] indexes) {
            indexes[IDX_COMPONENT] = 0;
        }

        public void next(int[] indexes) {
            indexes[IDX_COMPONENT]++;
        }
    }

    /**
     * Same as ForeachComponent, for the magnitude slot and a snapshot of _magnitudes.
     */
    protected class ForeachMagnitude implements ComputeResult.Foreachable {
        ArrayList<IFMagnitude> _lmagnitudes;
        
        ForeachMagnitude() {
            _lmagnitudes = new ArrayList<IFMagnitude>(_magnitudes);
        }
        
        public String getKey() {
            return "Magnitude";
        }

        public Object getParamAt(int idx) {
            return _lmagnitudes.get(idx);
        }

        public int size() {
            return _lmagnitudes.size();
        }

        public void first(int[] indexes) {
            indexes[IDX_MAGNITUDE] = 0;
        }

        public void next(int[] indexes) {
            indexes[IDX_MAGNITUDE]++;
        }
    }

    /**
     * Adds the two keys this class introduces; any other key is resolved by the parent.
     */
    @Override
    protected ComputeResult.Foreachable createForeachable(String key) {
        if (key.equals("Magnitude"))
            return new ForeachMagnitude();
        if (key.equals("Component"))
            return new ForeachComponent();
        return super.createForeachable(key);
    }

    /**
     * Returns null when a key is repeated or unknown; otherwise appends each missing axis in the
     * order System, Component, Magnitude, Time, so ["Time","Component"] becomes Time, Component,
     * System, Magnitude.
     */
    @Override
    protected ArrayList<String> verifyOrders(List<String> orders) {
        ArrayList<String> worders = null;
        boolean fComp = false;
        boolean fTime = false;
        boolean fMagn = false;
        boolean fSyst = false;
        for(String order:orders) {
            if (order.equals("System")) {
                if (fSyst) return null;
                fSyst = true;
            } else if (order.equals("Component")) {
                if (fComp) return null;
                fComp = true;
            } else if (order.equals("Magnitude")) {
                if (fMagn) return null;
                fMagn = true;
            } else if (order.equals("Time")) {
                if (fTime) return null;
                fTime = true;
            } else return null;
        }

        worders = new ArrayList<String>(orders);
        if (!fSyst) worders.add("System");

        if (!fComp) worders.add("Component");
        
        if (!fMagn) worders.add("Magnitude");

        if (!fTime) worders.add("Time");
        return worders;
    }

    /**
     * Default output order when none is given, covering all four axes.
     */
    @Override
    protected ArrayList< String > defineOrders() {
        ArrayList<String> worders = new ArrayList<String>();
        worders.add("System");
        worders.add("Component");
        worders.add("Magnitude");
        worders.add("Time");
        return worders;
    }

    /**
     * Evaluates one magnitude straight from the BDD without the Component cache, recursing for the
     * magnitudes it is built from with the same formulas and zero rules as the cached path. The
     * same probabilities are recomputed across calls: a non-leaf CIF evaluates prC here and again
     * in the CPr and CQr calls reached through MIF.
     */
    protected double computeValue(Node nS, Node nC, IFMagnitude magnitude) {
        switch(magnitude) {
            //Conditional Probability of the event
            case CPr: {
                if (nC.isLeaf()) {
                    return _bdd.computeCPr(nS, nC, true);
                }
                double prC = _bdd.computePr(nC);
                double prAnd = _bdd.computePrAnd(nS, nC);
                if (prC == 0.0) {
                    return (prAnd > 0.0) ? Double.POSITIVE_INFINITY : ((prAnd == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY);                    
                }
                return prAnd / prC;
            }
            //Conditional Probability of the reverse event
            case CQr: {
                if (nC.isLeaf()) {
                    return _bdd.computeCPr(nS, nC, false);
                }
                // Needs the root probability, the component probability and their joint
                // probability; the result is the root probability without the component,
                // conditioned on the component being absent.
                double prS = _bdd.computePr(nS);
                double prC = _bdd.computePr(nC);
                double prAnd = _bdd.computePrAnd(nS, nC);
                double valQ = (prS - prAnd);
                if (prC == 1.0) {
                    return (valQ > 0.0) ? Double.POSITIVE_INFINITY : ((valQ == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY);                    
                }
                return valQ / (1.0 - prC);
            }
            //Marginal IF
            case MIF: {
                if (nC.isLeaf()) {
                    return _bdd.computeMIF(nS, nC);
                }
                double cpr = computeValue(nS, nC, IFMagnitude.CPr);
                double cqr = computeValue(nS, nC, IFMagnitude.CQr);
                return cpr - cqr;
            }
            //Conditional IF
            case CIF: {
                double prS = _bdd.computePr(nS);
                double prC = _bdd.computePr(nC);
                double mif = computeValue(nS, nC, IFMagnitude.MIF);
                double valQ = prC * mif;
                if (prS == 0.0)  {
                    return (valQ > 0.0) ? Double.POSITIVE_INFINITY : ((valQ == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY);
                }
                return valQ / prS;
            }
            //DIF
            case DIF: {
                if (nC.isLeaf()) {
                    double prS = _bdd.computePr(nS);
                    double prC = _bdd.computePr(nC);
                    double cpr = computeValue(nS, nC, IFMagnitude.CPr);
                    double valQ = prC * cpr;
                    if (prS == 0.0) {
                        return (valQ > 0.0) ? Double.POSITIVE_INFINITY : ((valQ == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY);
                    }
                    return valQ / prS;
                }
                double prS = _bdd.computePr(nS);
                double prAnd = _bdd.computePrAnd(nS, nC);
                if (prS == 0.0) {
                    return (prAnd > 0.0) ? Double.POSITIVE_INFINITY : ((prAnd == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY);
                }
                return prAnd / prS;
            }

            //RAW
            case RAW: {
                double prS = _bdd.computePr(nS);
                double cpr = computeValue(nS, nC, IFMagnitude.CPr);
                if (prS == 0.0) {
                    return (cpr > 0.0) ? Double.POSITIVE_INFINITY : ((cpr == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY);
                }
                return cpr / prS;
            }
            //RRW
            case RRW: {
                double prS = _bdd.computePr(nS);
                double cqr = computeValue(nS, nC, IFMagnitude.CQr);
                // A zero cqr yields a signed infinity or NaN from the sign of prS, since prS is
                // the numerator here.
                if (cqr == 0.0) {
                    return (prS > 0.0) ? Double.POSITIVE_INFINITY : ((prS == 0.0) ? Double.NaN : Double.NEGATIVE_INFINITY);                    
                }
                return prS / cqr;
            }
            default: {
                return Double.NaN;
            }
        }
    }
}
