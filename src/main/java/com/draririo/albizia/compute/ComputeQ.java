package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiComputeQ;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiTrieListener;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Abstract computes quantitatives analysis.
 *
 */
public abstract class ComputeQ extends ComputeResult implements AlbiComputeQ {

	protected Store _store;

	protected ComputeQ(AlbiStore store) {

		// Any AlbiStore that is not a Store throws ClassCastException here.
		this._store = (Store) store;
	}

	/** Node to be calculated */
	protected Set<String> _systems = null;

	/**
	 * Sets the list of nodes to compute
	 * 
	 * @param systems
	 *            array of names of nodes
	 */
	public void setSystems(Set<String> systems) {
		// Insertion order is kept. It sets the order of _roots and so the root index of results.
		this._systems = new LinkedHashSet<String>(systems);
	}

	/**
	 * Add nodes to the list of those to be calculated
	 * 
	 * @param systems
	 *            array of names of nodes
	 */
	public void addSystems(String... systems) {
		if (this._systems == null)
			this._systems = new LinkedHashSet<String>();
		this._systems.addAll(Arrays.asList(systems));
	}

	/**
	 * Return the list of nodes to be ccalculated
	 * 
	 * @return the list of nodes
	 */
	public Set<String> getSystems() {
		if (this._systems == null)
			return null;
		return Collections.unmodifiableSet(this._systems);
	}

	/** Add anomalous times based on the nodes distribution */
	protected void validateTimes(Set<Double> times, double minTime,
		double maxTime) {

		// Runs after verify, which fills _leaves; times may be added to the given set.
		for (AlbiNode leaf : this._leaves) {
			leaf.getDistribution().addSingularPoints(times, minTime, maxTime);
		}

	}

	/** The number of tests according to the Monte Carlo method */
	protected long _tries = 0;

	/**
	 * Sets the number of tests according to the Monte Carlo method
	 * 
	 * @param tries
	 *            number of tests
	 */
	public void setTries(long tries) {
		this._tries = tries;
	}

	/**
	 * Returns the number of tests according to the Monte Carlo method
	 * 
	 * @return number of tests
	 */
	public long getTries() {
		return this._tries;
	}

	/** quantile requested as an average result */
	protected int _quantiles = 0;

	/**
	 * Set the number of quantiles requested for processing calculations
	 * 
	 * @param quantiles
	 */
	public void setComputeQuantiles(int quantiles) {
		this._quantiles = quantiles;
	}

	/**
	 * Gives the desired number of calculated quantiles.
	 */
	public int getComputeQuantiles() {
		return this._quantiles;
	}

	/** Generator pseudo-random */
	protected Random _random = null;

	/**
	 * Sets the random number generator
	 * 
	 * @param rnd
	 */
	public void setRandom(Random rnd) {
		_random = rnd;
	}

	/**
	 * Returns the random number generator used for calculations
	 * 
	 * @return
	 */
	public Random getRandom() {
		return _random;
	}

	/** Nodes, Assign and Event passed as a parameter */
	protected Collection<Node> _roots;

	/** Event leaf exploring from root */
	protected Collection<Node> _leaves;

	protected void createLeaves() {
		// With no roots, _leaves keeps whatever value it already had.
		if (this._roots != null && this._roots.size() > 0) {
			this._leaves = this._store.getExploreLeaves(this._roots);
		}
	}

	/**
	 * Verification of the parameters
	 */
	public boolean verify() {
		// The return value of super.verify is not used; the result comes from _errors at the end.
		super.verify();

		// Search for nodes in the dictionary of variables
		if (this._systems != null && this._systems.size() != 0) {

			// Roots follow _systems order. Unknown names raise an error and are left out, so
			// _roots can be shorter than _systems.
			this._roots = new ArrayList<Node>(this._systems.size());
			Map<String, ? extends AlbiNode> variables = //
				this._store.getVariables();
			for (String system : this._systems) {
				AlbiNode root = variables.get(system);
				if (root == null || ((root instanceof Node) == false))
					error("MSG_UNKOWN_SYSTEM", system);
				else {
					this._roots.add((Node) root);
				}
			}
		} else {
			error("MSG_NO_SYSTEM");
		}

		// Dictionnaires
		if (_tries > 0) {
			// The maps are rebuilt on each verify, so draws from an earlier setup do not carry
			// over.
			this._trieLeaves = new TreeMap<String, Node>();
			this._trieParameters = new TreeMap<String, AlbiParameter>();
		}

		// Search for leaves
		createLeaves();

		// Analyzes the leaves distribution
		if (this._leaves != null) {
			// Store flags are cleared before leaf distributions are marked with flag 1. Only
			// parameters whose flag is non-zero after this pass are drawn.
			this._store.setFlag(0);

			for (Node leaf : this._leaves) {

				AlbiExpression distrib = leaf.getDistribution();
				if (distrib == null)
					error("MSG_NO_DISTRIBUTION", leaf.getName());
				else if (_tries > 0) {
					// check the uncertainty on the distribution
					distrib.setFlag(1, true);
					if (distrib.withSensibility()) // uncertainty
						_trieLeaves.put(leaf.getName(), leaf);
				}
			}
			// check for uncertainty on the parameters
			if (_tries > 0) {

				for (AlbiParameter param : _store.getParameters().values()) {
					if (param.getFlag() != 0
						&& param.getExpression().withSensibility())
						_trieParameters.put(param.getName(), param);
				}
			}
		}

		if (_tries > 0) {

			// Absence of uncertainty
			if (_trieParameters.size() + _trieLeaves.size() == 0)
				warning("MSG_TRIES_WITHOUT_INCERTITUDE");

			if (_random == null) {
				warning("MSG_TRIES_DEFAULT_RANDOM");
				// A fixed seed of 1 makes the default draws repeatable from run to run.
				_random = new Random(1);
			}
		}

		// Warnings do not make verify fail; only recorded errors do.
		return _errors.isEmpty();
	}

	///////////////// Methodes Monte Carlo ////////////////////////////

	/** Trie Listener */
	List<AlbiTrieListener> _trieListeners = new ArrayList<AlbiTrieListener>();

	public void addTrieListener(AlbiTrieListener listener) {

		if (listener == null)
			return;

		// Null listeners and duplicates are ignored, so each listener is notified once per draw.
		if (!this._trieListeners.contains(listener))
			this._trieListeners.add(listener);
	}

	public void removeTrieListener(AlbiTrieListener listener) {

		if (listener == null)
			return;

		this._trieListeners.remove(listener);
	}

	/** Parameters to simulate */
	protected Map<String, AlbiParameter> _trieParameters;

	/** Leaves to simulate */
	protected Map<String, Node> _trieLeaves;

	/**
	 * Prepare the parameters for the next draw. The parameters whose expressions
	 * have a sensibility for each variable, are reached by the random generator.
	 * 
	 * @param random
	 *            number generator
	 */
	protected void prepareTrie(Random random) {

		// reset des parametres
		for (AlbiParameter param : _trieParameters.values()) {
			AlbiExpression expr = param.getExpression();
			// Parameter values are cleared before the new draw; leaf distributions are only
			// redrawn.
			expr.clearValue();
			expr.playSensibility(random);
		}

		// reset of leaves
		for (Node leaf : _trieLeaves.values()) {
			AlbiExpression expr = leaf.getDistribution();
			expr.playSensibility(random);
		}
		
		// Called once, after every expression has been redrawn, so the store sees the whole draw.
		this._store.changeParameters();
	}

	/**
	 * Display the results of the current draw. If there is no listener
	 * nothing happens.
	 * 
	 * @param nbr
	 *            number of the draw to display
	 * @throws IOException 
	 */
	protected void displayTrie(long nbr, Object endParam) throws IOException {

		if (_trieListeners.size() == 0)
			return;

		Collection<? extends AlbiParameter> parameters = _trieParameters.values();
		Collection<? extends AlbiNode> leaves = _trieLeaves.values();

		// Handler to move display calculations
		for (AlbiTrieListener listener : _trieListeners) {

			listener.beginTrie(nbr, parameters, leaves);

			AlbiResultHandler resultHandler = listener.getResultHandler();
			if (resultHandler != null) {

				List<String> orders = listener.getResultOrder();

				// A null order becomes an empty list, which lets the default axis order apply.
				if (orders == null)
					orders = new ArrayList<String>();
				displayResult(resultHandler, orders, true);
			}

			listener.endTrie(nbr, endParam);
		}

	}

	/**
	 * Restore parameters handled by Monte Carlo. Valued parameters are reset
	 */
	protected void restoreTrie() {
		// reset des parametres
		for (AlbiParameter param : _trieParameters.values()) {
			// A null generator returns the expression to its undrawn state; this must run after
			// every draw.
			param.getExpression().playSensibility(null);
		}

		// reset des feuilles
		for (Node leaf : _trieLeaves.values()) {
			leaf.getDistribution().playSensibility(null);
		}
	}

	/**
	 * Show the results in the given Orders
	 * 
	 * @param resultHandler
	 *            Receiver data
	 * @param orders
	 *            Order of the result axes
	 * @param forOneTrie
	 *            whether the results are those of a single draw
	 */

	protected abstract boolean displayResult(AlbiResultHandler resultHandler,
		List<String> orders, boolean forOneTrie) throws IOException;
}
