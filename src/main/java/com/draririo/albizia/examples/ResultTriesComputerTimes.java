/*
 * Turns the time series produced by repeated computations (tries) into summaries over time for
 * each magnitude, system and optional component. For each series it tracks the minimum, the
 * maximum, the trapezoid integral (sum) and the time average (mean) of the current run, then hands
 * each of them to a ResultMagnTrie through updateTrie. Per trie, beginTrie resets the running
 * values, the inner ResultComputerTimes handler receives Time, Magnitude, System and Component
 * elements and plays values in increasing time starting at _firstTime, and endTrie commits them.
 * All state lives in _data under keys from constructKey, and getTimeResult reads it back as
 * AlbiResultTime objects whose summaries are proxies.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.api.AlbiComputeIF;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiResultTime;
import com.draririo.albizia.api.AlbiTrieListener;
import com.draririo.albizia.compute.ResultMagn;
import com.draririo.albizia.compute.ResultMagnProxyNoTimes;
import com.draririo.albizia.compute.ResultMagnTrie;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compute 4 magnitudes 
 *   Minimum, Maximum, Average/Mean, Sum or Integration(y/x) 
 * upon times result, with nbrQuantiles of the quantiles Trie.
 */
public class ResultTriesComputerTimes implements AlbiTrieListener {
    /**
     * Quantile count passed to every ResultMagnTrie and returned by the proxies.
     */
    int _quantiles;
    double _firstTime;
    /**
     * _firstTime is compared with == to detect the start of a run; _lastTime only feeds getMaxTime
     * and the mission duration.
     */
    double _lastTime;

    /**
     * @param nbrQuantiles number of quantiles of the tries
     * @param firstTime first time to compute
     * @param lastTime last time to compute
     */
    public ResultTriesComputerTimes(int nbrQuantiles, double firstTime, double lastTime) {
        _quantiles = nbrQuantiles;
        _firstTime = firstTime;
        _lastTime = lastTime;
    }
    /**
     * get the result from tries for a {@link AlbiComputePr.PrMagnitude} magnitude
     * @param magn main magnitude
     * @param elem string element
     * @return result or null 
     */
    public AlbiResultTime getTimeResult(AlbiComputePr.PrMagnitude magn, String elem) {
        // No component, so a magnitude string M and a system S give the key "M(S)". Returns null
        // if no value was ever played under that key.
        String key = constructKey(magn.toString(), elem, null);
        return _data.get(key);
    }
    /**
     * get the result from tries for a {@link AlbiComputeIF.IFMagnitude} magnitude
     * @param magn main magnitude
     * @param syst string system element
     * @return result or null 
     */
    public AlbiResultTime getTimeResult(AlbiComputeIF.IFMagnitude magn, String syst, String comp) {
        // With a component the key takes the form "M(S,C)"; a null comp gives the same key as the
        // other overload.
        String key = constructKey(magn.toString(), syst, comp);
        return _data.get(key);
    }
    /**
     * get the last time
     */
    public double getLastTime() {
        return _lastTime;
    }

    /**
     * Overrides getQuantiles so the proxy reports the enclosing listener's quantile count.
     */
    class ResultMagnProxyTries extends ResultMagnProxyNoTimes {
        ResultMagnProxyTries(ResultMagn delegate) {
            super(delegate);
        }
        protected int getQuantiles() {
            return _quantiles;
        }

    }
    /**
     * State for one key: four tries whose _value holds the running summary of the current run, the
     * proxies given out to readers, and the previous value used for the trapezoid.
     */
    class TimesValues implements AlbiResultTime {
        String _syst;
        String _comp;
        String _magn;
        ResultMagnTrie _min;
        ResultMagnTrie _max;
        ResultMagnTrie _sum;
        ResultMagnTrie _mean;
        ResultMagnProxyNoTimes _minProxy;
        ResultMagnProxyNoTimes _maxProxy;
        ResultMagnProxyNoTimes _meanProxy;
        ResultMagnProxyNoTimes _sumProxy;

        TimesValues(String magn, String syst, String comp) {
            _syst = syst;
            _comp = comp;
            _magn = magn;
            _min = new ResultMagnTrie(_quantiles);
            _max = new ResultMagnTrie(_quantiles);
            _sum = new ResultMagnTrie(_quantiles);
            _mean = new ResultMagnTrie(_quantiles);
            _minProxy = new ResultMagnProxyTries(_min);
            _maxProxy = new ResultMagnProxyTries(_max);
            _meanProxy = new ResultMagnProxyTries(_mean);
            _sumProxy = new ResultMagnProxyTries(_sum);
            // NaN until the first point of a run sets it.
            _prevValue = Double.NaN;
        }
        public double getMinTime() {
            return _firstTime;
        }
        public double getMaxTime() {
            return _lastTime;
        }
        public AlbiResultMagn getMaxValue()  {
            return _maxProxy;
        }
        public AlbiResultMagn getMeanValue() {
            return _meanProxy;
        }
        public AlbiResultMagn getMinValue() {
            return _minProxy;
        }
        public AlbiResultMagn getSumValue() {
            return _sumProxy;
        }
        public double getMissionDuration() {
            // For example, times 0 and 8760 give a duration of 8760.
            return _lastTime - _firstTime;
        }
        /**
         * Value at the previous time point, the left side of the next trapezoid.
         */
        private double _prevValue;
    }
    Map<String, TimesValues> _data = new HashMap<String, TimesValues>();

    /**
     * @see com.draririo.albizia.api.AlbiTrieListener#beginTrie(long, Collection, Collection)
     */
    public void beginTrie(long num, Collection<? extends AlbiParameter> parameters, Collection<? extends AlbiNode> leaves) throws IOException {
        // Only entries that already exist are reset; entries created later start from a new
        // ResultMagnTrie. Min, max and mean are overwritten at _firstTime in playValue; otherwise
        // the first value played replaces the min and max set here.
        for (TimesValues values : _data.values() ) {
            values._min._value  = Double.MAX_VALUE;
            values._max._value  = -Double.MAX_VALUE;
            // Sum and mean restart at 0 so the integral of the new run starts empty.
            values._sum._value  = 0.0D;
            values._mean._value = 0.0D;
        }
    }
    /**
     * @see com.draririo.albizia.api.AlbiTrieListener#endTrie(long, Object)
     */
    public void endTrie(long num, Object parameter) throws IOException {
        // feed the values with the last computation
        // to get the mission value (the extremums: min & max, avg: sum/time)
        for (TimesValues values : _data.values() ) {
            // Every stored key is committed, including keys that received no value during this
            // trie; those commit the values set in beginTrie.
            values._min.updateTrie(num);
            values._max.updateTrie(num);
            values._sum.updateTrie(num);
            values._mean.updateTrie(num);
        }
    }
    /**
     * Display the saved data
     */
    private void printData() {
        // Prints the sensibility mean and standard deviation of each of the four summaries for
        // every key, in HashMap order.
        for (TimesValues values : _data.values() ) {
            String key = constructKey(values._magn, values._syst, values._comp);
            System.out.println("Mean(Min ("+key+")) = "+values._min.getSensibilityMean());
            System.out.println("StdD(Min ("+key+")) = "+values._min.getSensibilitySD());
            System.out.println("Mean(Max ("+key+")) = "+values._max.getSensibilityMean());
            System.out.println("StdD(Max ("+key+")) = "+values._max.getSensibilitySD());
            System.out.println("Mean(Mean("+key+")) = "+values._mean.getSensibilityMean());
            System.out.println("StdD(Mean("+key+")) = "+values._mean.getSensibilitySD());
            System.out.println("Mean(Sum ("+key+")) = "+values._sum.getSensibilityMean());
            System.out.println("StdD(Sum ("+key+")) = "+values._sum.getSensibilitySD());
        }
    }

    /**
     * One handler instance is used for all tries; its fields carry the current time, magnitude,
     * system and component from one callback to the next.
     */
    ResultComputerTimes _resultHandler = new ResultComputerTimes();

    public AlbiResultHandler getResultHandler() {
        return _resultHandler;
    }
    public List<String> getResultOrder() { return null; }

    /**
     * For example, ("Pr", "S1", "C2") gives "Pr(S1,C2)" and ("Pr", "S1", null) gives "Pr(S1)".
     */
    String constructKey(String magn, String syst, String comp) {
        StringBuffer sb = new StringBuffer(256);
        sb.append(magn).append("(");
        sb.append(syst);
        if (comp != null) {
            sb.append(",").append(comp);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Result Handler 
     */
    class ResultComputerTimes implements AlbiResultHandler {
        /**
         * _prevTime is set when a Time element ends and is used for the width of the next
         * interval.
         */
        double _curTime;
        double _prevTime;
        double _curValue;
        String _syst;
        String _comp;
        String _magn;

        public void startDocument() throws IOException {}
        public void startElement(String element, Object param) throws IOException {
            if (element.equals("Time")) {
                _curTime = ((Double)param).doubleValue();
            } else if (element.equals("Magnitude")) {
                _magn = param.toString();
            } else if (element.equals("System")) {
                // The System and Component params must be Strings, or the cast throws
                // ClassCastException.
                _syst = (String)param;
            } else if (element.equals("Component")) {
                _comp = (String)param;
            } else {
                // An unexpected element is caught only when assertions are enabled; otherwise it
                // is ignored.
                assert false;
            }
        }
        public void playValue(AlbiResultMagn result) throws IOException {
            String key = constructKey(_magn, _syst, _comp);
            // The entry for a key is created on its first value, so a key seen for the first time
            // mid-run starts from the constructor's values, not from beginTrie's.
            TimesValues values = _data.get(key);
            if (values == null)  {
                values = new TimesValues(_magn, _syst, _comp);
                _data.put(key, values);
            }
            // new compute
            if (_curTime == _firstTime) {
                // A time exactly equal to _firstTime starts a new run: min, max and mean all take
                // the first value, and it becomes _prevValue. Sum keeps the value beginTrie set.
                ResultMagnTrie minTrie = values._min;
                ResultMagnTrie maxTrie = values._max;
                ResultMagnTrie meanTrie = values._mean;
                values._prevValue = result.getValue();
                minTrie._value = meanTrie._value = maxTrie._value = values._prevValue;
            } else {
                // Time points must arrive in strictly increasing order; this is checked only when
                // assertions are enabled.
                assert _prevTime >= 0;
                assert _curTime > _prevTime;
                double value = result.getValue();

                if (values._min._value > value) {
                    values._min._value = value;
                }
                if (values._max._value < value) {
                    values._max._value = value;
                }
                // Trapezoid step: with a previous value of 0.2, a value of 0.4 and times 0 to 10,
                // the sum grows by (0.6/2)*10 = 3.0.
                values._sum._value += ((value + values._prevValue) / 2.0D) * (_curTime  - _prevTime);
                // The mean is the integral so far over the elapsed time: 3.0/(10-0) = 0.3.
                values._mean._value = values._sum._value / (_curTime  - _firstTime);
                values._prevValue = value;
            }
        }
        public void endElement(String element, Object param) throws IOException {
            if (element.equals("Time")) {
                _prevTime = _curTime;
            } else if (element.equals("Component")) {
                // Clearing the component keeps later keys without a Component element from picking
                // up the last one.
                _comp = null;
            }
        }
        public void endDocument() throws IOException {}

        /**
         * Returns false for every Displayable.
         */
        public boolean withDisplay(Displayable dsp) { return false; }
    }

}
