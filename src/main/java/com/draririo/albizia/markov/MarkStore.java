package com.draririo.albizia.markov;

import com.draririo.albizia.api.AlbiErrorDefault;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiMarkov;
import com.draririo.albizia.api.markov.AlbiMarkovCompute;
import com.draririo.albizia.expression.ExpressionConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Store for Markov
 */
public class MarkStore implements AlbiMarkov {
    /**
     * Event created by PR
     */
    protected static final String __PROPERTY_FOR_PR = "@System.PR";
    /**
     * Event created by CFI
     */
    protected static final String __PROPERTY_FOR_CFI = "@System.CFI";

    /**
     * Name of the markov
     */
    private String _name;

    /**
     * All list of graphs
     */
    private List<MarkGraph> _graphs;
    /**
     * All list of matrices
     */
    private List<MarkMatrix> _matrices;
    /**
     * All list of phases
     */
    private List<MarkPhase> _phases;
    /**
     * All list of properties by name
     */
    private Map<String, MarkProperty> _propertiesMap = new HashMap<String, MarkProperty>();
    /**
     * All list of properties, it respect the order of final transformation
     */
    private ArrayList<MarkProperty> _propertiesList = new ArrayList<MarkProperty>();

    /**
     * Label
     */
    private String _label;
    /**
     * Attributes :
     */
    private Map<String, String> _attributes;

    /**
     * Constructor
     */
    public MarkStore(String name) {
        _name = name;
        _graphs = new ArrayList<MarkGraph>();
        _matrices = new ArrayList<MarkMatrix>();
        _phases = new ArrayList<MarkPhase>();
    }

    /**
     * Return the name
     *
     * @return name
     */
    public String getName() {
        return _name;
    }

    /**
     * Return the label
     *
     * @return label
     */
    public String getLabel() {
        return _label;
    }

    /**
     * Change the label
     *
     * @param lbl label
     */
    public void setLabel(String lbl) {
        _label = lbl;
    }

    /**
     * Return all attributes
     *
     * @return attributes
     */
    public Map<String, String> getAttributes() {
        return _attributes;
    }

    /**
     * Add an attribute
     */
    public void addAttribute(String attr, String val) {
        if (_attributes == null) {
            _attributes = new TreeMap<String, String>();
        }
        _attributes.put(attr, val);
    }

    /**
     * Find an attribute
     *
     * @return value of and attribute
     */
    public String getAttribute(String nameAttr) {
        if (_attributes == null) {
            return null;
        }
        return _attributes.get(nameAttr);
    }

    /**
     * Add an markov graph to element
     *
     * @param graph new graph
     * @return add OK
     */
    public boolean addGraph(MarkGraph graph) {
        // With assertions enabled, adding after verify() fails, since verify caches its result and
        // would not look at the new element.
        assert !_checkedStore;
        // IDs are 1-based and the list index is ID-1. A gap is padded with null slots so later IDs
        // keep their position: number 4 into an empty list adds three nulls and stores the graph
        // at index 3. A number below 1 reaches set with a negative index, which throws
        // IndexOutOfBoundsException.
        int idx = graph.getNumber() - 1;
        if (idx >= _graphs.size()) {
            while (_graphs.size() < idx) {
                _graphs.add(null);
            }
            _graphs.add(graph);
            return true;
        }
        return _graphs.set(idx, graph) == null;
    }

    /**
     * Return the list of graphs
     *
     * @return list of all graphs
     */
    public Collection<MarkGraph> getGraphs() {
        // Live list; it may hold null slots for IDs that were skipped.
        return _graphs;
    }

    /**
     * Find a graph by its ID
     *
     * @param IDGraph id of the graph
     * @return graph
     */
    public MarkGraph getGraphFromID(int IDGraph) {
        int idx = IDGraph - 1;
        // Returns null both for an ID out of range and for a padded slot that was never filled.
        if (idx < 0 || idx >= _graphs.size()) {
            return null;
        }
        return _graphs.get(idx);
    }

    /**
     * Add an markov matrix to element
     *
     * @param matrix new matrix
     * @return add OK
     */
    public boolean addMatrix(MarkMatrix matrix) {
        assert !_checkedStore;
        // Same 1-based padding rule as addGraph, keyed by getID().
        int idx = matrix.getID() - 1;
        if (idx >= _matrices.size()) {
            while (_matrices.size() < idx) {
                _matrices.add(null);
            }
            _matrices.add(matrix);
            return true;
        }

        return _matrices.set(idx, matrix) == null;
    }

    /**
     * Return the list of matrices
     *
     * @return list of all matrix
     */
    public Collection<MarkMatrix> getMatrices() {
        return _matrices;
    }

    /**
     * Find a matrix by its ID
     *
     * @param IDMatrix id of the matrix
     * @return matrix
     */
    public MarkMatrix getMatrixFromID(int IDMatrix) {
        int idx = IDMatrix - 1;
        if (idx < 0 || idx >= _matrices.size()) {
            return null;
        }
        return _matrices.get(idx);
    }


    /**
     * Add a phase to element
     *
     * @param phase new phase
     * @return add OK
     */
    public boolean addPhase(MarkPhase phase) {
        assert !_checkedStore;
        // Same 1-based padding rule as addGraph, keyed by getID().
        int idx = phase.getID() - 1;
        if (idx >= _phases.size()) {
            while (_phases.size() < idx) {
                _phases.add(null);
            }
            _phases.add(phase);
            return true;
        }

        return _phases.set(idx, phase) == null;
    }

    /**
     * Return the list of phases
     *
     * @return list of all phases
     */
    public Collection<MarkPhase> getPhases() {
        return _phases;
    }

    /**
     * Find a phase by its ID
     *
     * @param IDPhase id of the phase
     * @return phase
     */
    public MarkPhase getPhaseFromID(int IDPhase) {
        int idx = IDPhase - 1;
        if (idx < 0 || idx >= _phases.size()) {
            return null;
        }
        return _phases.get(idx);
    }

    // Manage Chain of phase and set matrix for transition
    /**
     * First Phase
     */
    MarkPhase _firstPhase = null;
    /**
     * last Phase
     */
    MarkPhase _lastPhase = null;

    /**
     * Set the first phase
     *
     * @return false, if already defined.
     */
    public boolean setFirstPhase(MarkPhase phase) {
        assert !_checkedStore;
        if (_firstPhase != null) {
            return false;
        }

        // Both ends point at the phase so addNextPhase can append from it. A null phase leaves the
        // first phase unset and returns false, so a later call can still set it.
        _lastPhase = phase;
        _firstPhase = phase;
        if (_firstPhase == null) {
            return false;
        }
        return true;
    }

    /**
     * Get the first phase
     *
     * @return the first phase
     */
    public MarkPhase getFirstPhase() {
        return _firstPhase;
    }

    /**
     * Add the next phase, the checked ok depends of graph and matrix
     *
     * @param nextPhase new next phase
     * @param matrix    matrix use to go to next phase
     * @return false, if already defined.
     */
    public boolean addNextPhase(MarkPhase nextPhase, MarkMatrix matrix) {
        assert !_checkedStore;
        if (_firstPhase == null) {
            return false;
        }
        if (_lastPhase == null) {
            return false;
        }

        if (nextPhase == null) {
            return false;
        }
        if (matrix == null) {
            return false;
        }
        // The matrix must accept the transitions between the graph of the current last phase and
        // the graph of the new phase. On refusal nothing is linked.
        if (!matrix.checkTransitions(_lastPhase._graph,
                nextPhase._graph)) {
            return false;
        }

        // After check all is ok, we create chain
        _lastPhase._nextPhase = nextPhase;
        _lastPhase._matrix = matrix;

        // We verify if we have already a circle
        if (nextPhase._nextPhase != null) {
            _lastPhase = null;
        } else {
            _lastPhase = nextPhase;
        }

        return true;
    }

    /**
     * Add a property to element
     *
     * @return the property
     */
    public MarkProperty addProperty(String name, MarkProperty.Type type, double defaultValue) {
        // Names are unique. The list keeps insertion order, which is the order of the final
        // transformation and the 1-based index used by getNameOfProperty, getValueOfProperty and
        // getSumOfProperty.
        if (_propertiesMap.get(name) != null) {
            throw new IllegalArgumentException(
                    "Property already define : " + name);
        }
        MarkProperty property = new MarkProperty(name, defaultValue, type);
        _propertiesMap.put(name, property);
        _propertiesList.add(property);
        return property;
    }

    /**
     * Find a property by its name
     *
     * @param name name of the element
     * @return property
     */
    public MarkProperty findProperty(String name) {
        return _propertiesMap.get(name);
    }

    /**
     * Return the number of properties
     *
     * @return number of properties
     */
    public int getPropertyCount() {
        return _propertiesList.size();
    }

    /**
     * Return the name of a property
     *
     * @param idx index in array
     * @return name of property
     */
    public String getNameOfProperty(int idx) {
        // The index is 1-based: 1 is the first added property, and 0 throws.
        if (idx <= 0 || idx > _propertiesList.size()) {
            throw new IllegalArgumentException("ID must included [1,nbrProperty]");
        }
        return _propertiesList.get(idx - 1).getName();
    }

    /**
     * Return the value of a property
     *
     * @param idx index in array
     * @return value of property
     */
    public double getValueOfProperty(int idx) {
        if (idx <= 0 || idx > _propertiesList.size()) {
            throw new IllegalArgumentException("ID must included [1,nbrProperty]");
        }
        return _propertiesList.get(idx - 1).getValue();
    }

    /**
     * Return the cumulated value of a property
     *
     * @param idx index in array
     * @return value of property
     */
    public double getSumOfProperty(int idx) {
        if (idx <= 0 || idx > _propertiesList.size()) {
            throw new IllegalArgumentException("ID must included [1,nbrProperty]");
        }
        return _propertiesList.get(idx - 1).getCumuledValue();
    }

    /**
     * Return the list of all properties
     *
     * @return list of all properties
     */
    public Collection<MarkProperty> getProperties() {
        if (_readOnlyProperties == null) {
            // The unmodifiable view is created once and reflects properties added afterwards.
            _readOnlyProperties = Collections.unmodifiableCollection(_propertiesList);
        }
        return _readOnlyProperties;
    }

    /**
     * Read-only view of the list of properties
     */
    private Collection<MarkProperty> _readOnlyProperties;

    /**
     * Indicate if store was checked
     */
    protected boolean _checkedStore = false;
    /**
     * Result of the check of the store
     */
    protected boolean _checkedValue = false;

    /**
     * Default Error
     */
    protected static class ErrorMarkov extends AlbiErrorDefault {
        public ErrorMarkov(String msg) {
            // The one-argument form always passes isError as true.
            this(msg, true);
        }

        public ErrorMarkov(String msg, boolean isError) {
            super(msg, isError);
        }

        /**
         * Location shown for errors raised by the store.
         */
        public String getCurrent() {
            return "<markov>";
        }
    }

    /**
     * Verify the markov
     *
     * @return true if the markov is ok
     */
    public boolean verify(AlbiErrorHandler errorHandler) {
        // The check runs once. Later calls return the first result, even with another error
        // handler.
        if (_checkedStore) {
            return _checkedValue;
        }

        boolean result = true;
        // Verify graphs
        if (_graphs.size() == 0) {
            errorHandler.addError(new ErrorMarkov("No graph define\n"));
            result = false;
        }
        int IDGraph = 0;
        MarkGraph firstGraph = null;
        // Verify all graphs
        for (MarkGraph graph : this.getGraphs()) {
            // IDGraph counts list positions, so a null slot is reported with the ID that was never
            // added.
            IDGraph++;
            if (graph == null) {
                errorHandler.addError(new ErrorMarkov("No graph for ID='" + IDGraph + "'\n"));
                result = false;
            } else {
                if (firstGraph == null) {
                    firstGraph = graph;
                }
                result &= graph.verify(errorHandler);
            }
        }

        // Verify shedulers
        if (result && _phases.size() == 0 && firstGraph != null) {
            // by default it is the first graph
            MarkPhase phase = new MarkPhase(1, firstGraph, new ExpressionConstant(Double.MAX_VALUE));
            // With no phases and valid graphs, a single phase 1 on the first graph is created. Its
            // duration is Double.MAX_VALUE, so no phase change ever occurs. It is added before
            // _checkedStore is set, so the asserts in addPhase and setFirstPhase still pass.
            this.addPhase(phase);
            this.setFirstPhase(phase);
        }
        _checkedValue = result;
        // This is set even when the check fails, so a failed store is not checked again.
        _checkedStore = true;
        return result;
    }

    /**
     * Create a compute engine, to be able to used it !!!!
     *
     * @return a new compute class.
     */
    public AlbiMarkovCompute createCompute() {
        // Each call builds a new engine over this store.
        return new MarkEngine(this);
    }

    /**
     * Register singular point, that must be put into the result<br>
     * Most IN, like state probability needs OUT, because one value to compute
     * any generation in a curve.
     *
     * @param times   list of times
     * @param minTime min time
     * @param maxTime max time
     */
    public final void addSingularPoints(Set<Double> times, double minTime,
                                        double maxTime) {
        // getSingularPoints returns null when there is no phase change.
        Collection<Double> addTimes = getSingularPoints(minTime, maxTime);
        if (addTimes == null) {
            return;
        }
        for (Double d : addTimes) {
            double T = d.doubleValue();
            if (T < minTime) {
                continue;
            }
            if (T > maxTime) {
                continue;
            }
            // Each phase change time T is added with the nearest doubles just below and just above
            // it, so a curve gets a value on each side of the jump. For example, T=10 adds
            // 9.999999999999998, 10.0 and 10.000000000000002. A neighbour is only added when T is
            // strictly inside the range, so none falls outside [minTime, maxTime].
            if (T > minTime) {
                times.add(Math.nextAfter(T, T - 0.0001));
            }
            times.add(T);
            if (T < maxTime) {
                times.add(Math.nextAfter(T, T + 0.0001));
            }
        }
    }

    /**
     * Return register singular point, that must be put into the result <br>
     * Most IN, like state probability needs OUT, because one value to compute
     * any generation in a curve.
     *
     * @param minTime min time
     * @param maxTime max time
     */
    protected Collection<Double> getSingularPoints(double minTime,
                                                   double maxTime) {
        Collection<Double> times = null;
        // Find the first phase
        MarkPhase phase = this.getFirstPhase();
        // A lone phase without a successor has no change time, so null is returned.
        if (phase == null || phase.getNextPhase() == null) {
            // no more phase defined
            return times;
        }
        // create new list
        double time = 0;
        times = new ArrayList<Double>(16);
        // Times are cumulated durations of every phase that has a successor: durations 5 then 3
        // give changes at 5 and 8, and the last phase's duration is never added. On a looping
        // chain the walk repeats phases and ends only once the cumulated time passes maxTime.
        for (; phase.getNextPhase() != null; phase = phase.getNextPhase()) {
            time += phase.getDuration().getValue();
            if (time > maxTime) {
                break;
            }
            if (time >= minTime && time <= maxTime) {
                times.add(time);
            }
        }
        return times;
    }

    /**
     * Set flags on all elements
     *
     * @param value flags
     * @param propag <code>true</code> set all elements connected
     */
    public void setFlag(int value, boolean propag) {
        // Set for all graphs
        for (MarkGraph graph : getGraphs()) {
            // Flags go to graphs, matrices, phases and then properties.
            if (graph == null) {
                continue;
            }
            graph.setFlag(value, propag);
        }
        // Set for all matrices
        for (MarkMatrix matrix : getMatrices()) {
            if (matrix == null) {
                continue;
            }
            matrix.setFlag(value, propag);
        }
        // Set for all phases
        for (MarkPhase phase : getPhases()) {
            if (phase == null) {
                continue;
            }
            phase.setFlag(value, propag);
        }
        // Set for all properties
        for (MarkProperty prop : getProperties()) {
            prop.setFlag(value, propag);
        }
    }
    /**
     * Reset all values sets
     */
    public void clearValue() {
        // Set for all graphs
        for (MarkGraph graph : getGraphs()) {
            if (graph == null) {
                continue;
            }
            graph.clearValue();
        }
        // Set for all matrices
        for (MarkMatrix matrix : getMatrices()) {
            if (matrix == null) {
                continue;
            }
            matrix.clearValue();
        }
        // Set for all phases
        for (MarkPhase phase : getPhases()) {
            if (phase == null) {
                continue;
            }
            phase.clearValue();
        }
        // Set for all properties
        for (MarkProperty prop : getProperties()) {
            prop.clearValue();
        }
    }
}
