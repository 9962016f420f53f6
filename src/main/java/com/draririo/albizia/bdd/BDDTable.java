package com.draririo.albizia.bdd;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Table des noeuds des BDD et ZBDD, avec arcs complémentés.
 * <p>
 * A handle is the node address shifted left by one, its low bit being the complement: _zero is
 * the terminal node 0 and _one its complement. A node is stored with a regular low edge, so add
 * returns a complemented handle when asked for a complemented low child. Nodes live in pages of
 * PAGE_SIZE nodes, added when a gc leaves too few free nodes, up to MaxPage pages; the free list
 * hands out the highest free address first. The methods without the P suffix take a regular
 * handle, those with it any handle.
 */
public class BDDTable implements BDDManager.BDDInitialisable {

	public static final int _zero = 0;
	public static final int _one = 1;

	static final int PAGE_BITS = 14;
	static final int PAGE_SIZE = 1 << PAGE_BITS;
	static final int PAGE_MASK = PAGE_SIZE - 1;

	/* Champ info d'un noeud : compteur de références (12 bits), marques, type (16 bits hauts) */
	static final int REF_MAX = 0xFFF;
	static final int MARK = 0x1000;
	static final int FLAG = 0x2000;
	static final int FREE = 0x4000;
	static final int TYPE_SHIFT = 16;

	static final int HASH_P1 = 12582917;
	static final int HASH_P2 = 4256249;
	static final int HASH_P3 = 741457;

	protected static final String PROPERTY_PATH = BDDTable.class.getName();

	short[][] _var;
	int[][] _f0;
	int[][] _f1;
	int[][] _info;
	/* Chaînage de la table de hash, ou de la liste libre pour un noeud libre */
	int[][] _next;
	int _pageNbr;
	int _maxPage;
	int _freeList;

	int[] _hash;
	int _hashSize;
	int _hashMax;
	double _hashRatio;
	int _hashLimit;

	/** Nodes in use, the terminal excepted. */
	protected int _nodes_stored;
	protected int _nodes_free;
	/** Reference counts that fell from 1 to 0 since the last gc. */
	protected int _nodes_dead;
	/** Bound of the handles: twice the number of node slots. */
	protected int _nodes_max;
	/** Chain links walked by the unique-table lookups. */
	protected long stat_hashtable_hit;

	/**
	 * Operands and partial results of the running operations: gc keeps the nodes of the entries
	 * below work_stack_tos.
	 */
	public int[] work_stack = new int[64];
	public int work_stack_tos = 0;

	/**
	 * Caches cleared after a gc that frees nodes, since their entries may hold freed handles
	 * (BDDManager registers its cache).
	 */
	List<BDDCacheOperationAbstract> _caches = new ArrayList<BDDCacheOperationAbstract>();

	public BDDTable() {
		this(true);
	}

	/**
	 * With init false the pages and the hash table are allocated only by
	 * initialise(Properties).
	 */
	public BDDTable(boolean init) {
		_maxPage = 1024;
		_hashSize = 32749;
		_hashMax = 1048573;
		_hashRatio = 0.5;
		if (init)
			initialise();
	}

	public void initialise(Properties properties) {
		String value = properties.getProperty(PROPERTY_PATH + ".MaxPage");
		if (value != null)
			_maxPage = Integer.parseInt(value);
		value = properties.getProperty(PROPERTY_PATH + ".HashTableSize");
		if (value != null)
			_hashSize = Integer.parseInt(value);
		value = properties.getProperty(PROPERTY_PATH + ".HashTableMax");
		if (value != null)
			_hashMax = Integer.parseInt(value);
		value = properties.getProperty(PROPERTY_PATH + ".HashTableRatio");
		if (value != null)
			_hashRatio = Double.parseDouble(value);
		initialise();
	}

	private void initialise() {
		_var = new short[_maxPage][];
		_f0 = new int[_maxPage][];
		_f1 = new int[_maxPage][];
		_info = new int[_maxPage][];
		_next = new int[_maxPage][];
		_pageNbr = 0;
		_freeList = 0;
		_nodes_stored = 0;
		_nodes_free = 0;
		_nodes_dead = 0;
		_nodes_max = 0;
		_hash = new int[_hashSize];
		_hashLimit = (int) (_hashRatio * _hashSize);
		work_stack_tos = 0;
		addPage();
		// Le noeud 0 est le terminal, saturé
		_info[0][0] = REF_MAX;
		// seen from _one, the terminal is the family {{}}: low child _one, high child _zero
		_f1[0][0] = _one;
	}

	// Handles

	public static int negate(int bdd) {
		return bdd ^ 1;
	}

	public static boolean isNegate(int bdd) {
		return (bdd & 1) != 0;
	}

	public static int address(int bdd) {
		return bdd & ~1;
	}

	public int getZero() {
		return _zero;
	}

	public int getOne() {
		return _one;
	}

	// Pages

	/**
	 * Adds a page of free nodes; false once MaxPage pages exist.
	 */
	protected boolean addPage() {
		if (_pageNbr >= _maxPage)
			return false;
		int page = _pageNbr;
		try {
			_var[page] = new short[PAGE_SIZE];
			_f0[page] = new int[PAGE_SIZE];
			_f1[page] = new int[PAGE_SIZE];
			_info[page] = new int[PAGE_SIZE];
			_next[page] = new int[PAGE_SIZE];
		} catch (OutOfMemoryError ex) {
			BDDTableLog.logOutOfMemory(18L * PAGE_SIZE, "int", ex);
		}
		_pageNbr++;
		int base = page << PAGE_BITS;
		for (int i = 0; i < PAGE_SIZE; i++) {
			if (base + i == 0)
				continue;
			_info[page][i] = FREE;
			_next[page][i] = _freeList;
			_freeList = base + i;
			_nodes_free++;
		}
		_nodes_max += 2 * PAGE_SIZE;
		return true;
	}

	public int getPageNbr() {
		return _pageNbr;
	}

	// Unique table

	private int hash(short var, int f0, int f1) {
		return ((var * HASH_P1 + f0 * HASH_P2 + f1 * HASH_P3) & 0x7fffffff) % _hashSize;
	}

	/**
	 * Finds or creates the node (var, f0, f1); no reduction is applied. When no node is free, a
	 * gc runs, then a page is added if fewer than a fifth of the slots are free; an
	 * OutOfMemoryError is thrown if no node can be had.
	 */
	public int add(short var, int f0, int f1) {
		int neg = f0 & 1;
		f0 ^= neg;
		f1 ^= neg;
		int hash = hash(var, f0, f1);
		for (int n = _hash[hash]; n != 0; n = _next[n >>> PAGE_BITS][n & PAGE_MASK]) {
			stat_hashtable_hit++;
			int p = n >>> PAGE_BITS;
			int o = n & PAGE_MASK;
			if (_var[p][o] == var && _f0[p][o] == f0 && _f1[p][o] == f1)
				return (n << 1) | neg;
		}
		if (_freeList == 0) {
			gc();
			if (_nodes_free < (_nodes_max >> 1) / 5)
				addPage();
			if (_freeList == 0)
				throw new OutOfMemoryError("BDDTable: no free node in " + _pageNbr + " pages");
		}
		int n = _freeList;
		int p = n >>> PAGE_BITS;
		int o = n & PAGE_MASK;
		_freeList = _next[p][o];
		_nodes_free--;
		_nodes_stored++;
		_var[p][o] = var;
		_f0[p][o] = f0;
		_f1[p][o] = f1;
		_info[p][o] = 0;
		_next[p][o] = _hash[hash];
		_hash[hash] = n;
		if (_nodes_stored > _hashLimit && _hashSize < _hashMax)
			growHash();
		return (n << 1) | neg;
	}

	private void growHash() {
		int size = BigInteger.valueOf(_hashSize * 2 - 1).nextProbablePrime().intValue();
		if (size > _hashMax)
			size = _hashMax;
		_hash = new int[size];
		_hashSize = size;
		_hashLimit = (int) (_hashRatio * _hashSize);
		rehash();
	}

	private void rehash() {
		Arrays.fill(_hash, 0);
		for (int n = 1; n < _pageNbr << PAGE_BITS; n++) {
			int p = n >>> PAGE_BITS;
			int o = n & PAGE_MASK;
			if ((_info[p][o] & FREE) != 0)
				continue;
			int hash = hash(_var[p][o], _f0[p][o], _f1[p][o]);
			_next[p][o] = _hash[hash];
			_hash[hash] = n;
		}
	}

	// Node access

	public short getVar(int bdd) {
		return _var[bdd >>> (PAGE_BITS + 1)][(bdd >>> 1) & PAGE_MASK];
	}

	public short getVarP(int bdd) {
		return getVar(address(bdd));
	}

	public int getF0(int bdd) {
		return _f0[bdd >>> (PAGE_BITS + 1)][(bdd >>> 1) & PAGE_MASK];
	}

	public int getF1(int bdd) {
		return _f1[bdd >>> (PAGE_BITS + 1)][(bdd >>> 1) & PAGE_MASK];
	}

	/**
	 * The stored low child of the node of bdd, whatever its polarity.
	 */
	public int getF0P(int bdd) {
		return getF0(address(bdd));
	}

	public int getF1P(int bdd) {
		return getF1(address(bdd));
	}

	/**
	 * The low child as seen through bdd: complemented when bdd is.
	 */
	public int getPolarizedF0(int bdd) {
		return getF0(address(bdd)) ^ (bdd & 1);
	}

	public int getPolarizedF1(int bdd) {
		return getF1(address(bdd)) ^ (bdd & 1);
	}

	private int getInfo(int bdd) {
		return _info[bdd >>> (PAGE_BITS + 1)][(bdd >>> 1) & PAGE_MASK];
	}

	private void setInfo(int bdd, int info) {
		_info[bdd >>> (PAGE_BITS + 1)][(bdd >>> 1) & PAGE_MASK] = info;
	}

	/**
	 * True when the node of bdd, of any polarity, is in use; the terminals always are.
	 */
	public boolean isValidP(int bdd) {
		return (bdd >>> (PAGE_BITS + 1)) < _pageNbr && (getInfo(bdd) & FREE) == 0;
	}

	/**
	 * True for a regular handle whose node is in use.
	 */
	public boolean isValid(int bdd) {
		return !isNegate(bdd) && isValidP(bdd);
	}

	// References

	public int ref(int bdd) {
		int info = getInfo(bdd);
		if ((info & REF_MAX) != REF_MAX)
			setInfo(bdd, info + 1);
		return bdd;
	}

	public int deref(int bdd) {
		int info = getInfo(bdd);
		int ref = info & REF_MAX;
		if (ref != REF_MAX && ref > 0) {
			if (ref == 1)
				_nodes_dead++;
			setInfo(bdd, info - 1);
		}
		return bdd;
	}

	/**
	 * Sets the count to its maximum for good: the node is never freed.
	 */
	public void saturate(int bdd) {
		setInfo(bdd, getInfo(bdd) | REF_MAX);
	}

	public int getRef(int bdd) {
		return getInfo(bdd) & REF_MAX;
	}

	public int getDeadNodes() {
		return _nodes_dead;
	}

	// Flags and type

	public void setFlag(int bdd) {
		setInfo(bdd, getInfo(bdd) | FLAG);
	}

	public boolean isFlag(int bdd) {
		return (getInfo(bdd) & FLAG) != 0;
	}

	/**
	 * Clears the flag of the node and, through the flagged ones, of its descendants.
	 */
	public void unsetFlag(int bdd) {
		setInfo(bdd, getInfo(bdd) & ~FLAG);
		if (address(bdd) == _zero)
			return;
		int f0 = getF0P(bdd);
		if (isFlag(f0))
			unsetFlag(f0);
		int f1 = getF1P(bdd);
		if (isFlag(f1))
			unsetFlag(f1);
	}

	public void testSetFlag(int bdd) {
		setFlag(bdd);
	}

	public boolean testIsFlag(int bdd) {
		return isFlag(bdd);
	}

	/**
	 * Clears the flag of this node only.
	 */
	public void testUnsetFlag(int bdd) {
		setInfo(bdd, getInfo(bdd) & ~FLAG);
	}

	public void setType(int bdd, char type) {
		setInfo(bdd, (getInfo(bdd) & 0xFFFF) | (type << TYPE_SHIFT));
	}

	public char getType(int bdd) {
		return (char) (getInfo(bdd) >>> TYPE_SHIFT);
	}

	// Garbage collector

	private void mark(int bdd) {
		int info = getInfo(bdd);
		if ((info & MARK) != 0 || address(bdd) == _zero)
			return;
		setInfo(bdd, info | MARK);
		mark(getF0P(bdd));
		mark(getF1P(bdd));
	}

	/**
	 * Marks the nodes reachable from the referenced ones and from the work stack, frees the
	 * others and returns their number. When some are freed the registered caches are cleared.
	 */
	public int gc() {
		int end = _pageNbr << PAGE_BITS;
		for (int n = 1; n < end; n++) {
			int info = _info[n >>> PAGE_BITS][n & PAGE_MASK];
			if ((info & FREE) == 0 && (info & REF_MAX) != 0)
				mark(n << 1);
		}
		for (int i = 0; i < work_stack_tos; i++) {
			if (isValidP(work_stack[i]))
				mark(work_stack[i]);
		}
		int freed = 0;
		_freeList = 0;
		Arrays.fill(_hash, 0);
		for (int n = 1; n < end; n++) {
			int p = n >>> PAGE_BITS;
			int o = n & PAGE_MASK;
			int info = _info[p][o];
			if ((info & FREE) == 0 && (info & MARK) != 0) {
				_info[p][o] = info & ~MARK;
				int hash = hash(_var[p][o], _f0[p][o], _f1[p][o]);
				_next[p][o] = _hash[hash];
				_hash[hash] = n;
				continue;
			}
			if ((info & FREE) == 0) {
				_info[p][o] = FREE;
				freed++;
			}
			_next[p][o] = _freeList;
			_freeList = n;
		}
		_nodes_stored -= freed;
		_nodes_free += freed;
		_nodes_dead = 0;
		if (freed > 0)
			clearCaches();
		return freed;
	}

	/**
	 * Registers a cache to clear whenever nodes are freed.
	 */
	void addCache(BDDCacheOperationAbstract cache) {
		_caches.add(cache);
	}

	private void clearCaches() {
		for (BDDCacheOperationAbstract cache : _caches)
			cache.clear();
	}

	// Statistics and display

	/**
	 * Number of nodes of the BDD, terminals excepted.
	 */
	public int nodeCount(int bdd) {
		int count = nodeCount_rec(bdd);
		unmark_rec(bdd);
		return count;
	}

	private int nodeCount_rec(int bdd) {
		int info = getInfo(bdd);
		if ((info & MARK) != 0 || address(bdd) == _zero)
			return 0;
		setInfo(bdd, info | MARK);
		return 1 + nodeCount_rec(getF0P(bdd)) + nodeCount_rec(getF1P(bdd));
	}

	private void unmark_rec(int bdd) {
		int info = getInfo(bdd);
		if ((info & MARK) == 0 || address(bdd) == _zero)
			return;
		setInfo(bdd, info & ~MARK);
		unmark_rec(getF0P(bdd));
		unmark_rec(getF1P(bdd));
	}

	/**
	 * Number of nodes referenced, saturated ones excepted.
	 */
	public int countRootNodes() {
		int count = 0;
		for (int i = 0; i < _nodes_max; i += 2)
			if (isValid(i) && getRef(i) > 0 && getRef(i) != REF_MAX)
				count++;
		return count;
	}

	public void showStats() {
		System.out.println("NT pages/page-size/hash-size/hash-limit: " + _pageNbr + "/" + PAGE_SIZE + "/" + _hashSize + "/" + _hashLimit);
	}

	/**
	 * Frees every node: the pages stay allocated, the registered caches are cleared.
	 */
	public void clear() {
		int end = _pageNbr << PAGE_BITS;
		_freeList = 0;
		for (int n = 1; n < end; n++) {
			_info[n >>> PAGE_BITS][n & PAGE_MASK] = FREE;
			_next[n >>> PAGE_BITS][n & PAGE_MASK] = _freeList;
			_freeList = n;
		}
		Arrays.fill(_hash, 0);
		_nodes_stored = 0;
		_nodes_free = end - 1;
		_nodes_dead = 0;
		work_stack_tos = 0;
		clearCaches();
	}

	/**
	 * Releases the memory of the table, which is no longer usable.
	 */
	public void cleanup() {
		_var = null;
		_f0 = null;
		_f1 = null;
		_info = null;
		_next = null;
		_hash = null;
		_pageNbr = 0;
		_freeList = 0;
		_caches.clear();
	}

	public void displayValidBDDs() {
		System.out.println("Valid nodes (" + _nodes_stored + "):");
		for (int i = 2; i < _nodes_max; i += 2)
			if (isValid(i))
				System.out.println("  " + i + ": var=" + getVar(i) + " f0=" + getF0(i) + " f1=" + getF1(i) + " ref=" + getRef(i));
	}

	public void displayAddress(String label, int bdd) {
		System.out.println(label + bdd + (isNegate(bdd) ? " = not " + address(bdd) : "") + ": var=" + getVarP(bdd) + " f0=" + getF0P(bdd) + " f1=" + getF1P(bdd));
	}
}
