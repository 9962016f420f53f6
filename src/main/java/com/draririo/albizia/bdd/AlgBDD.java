package com.draririo.albizia.bdd;

/**
 * Builds and combines BDDs held in a shared BDDTable, with complemented edges handled through
 * negate. Each public operation and each recursive step pushes its operands and intermediate
 * results on the table's work stack and pops exactly as many before returning, so the stack must
 * be deep enough for the deepest recursion.
 */
public class AlgBDD {

	protected BDDTable _table;

	protected BDDCacheOperationAbstract _operation;

	protected int num_vars;

	AlgBDD() {
		this(new BDDTable(true));
	}

	AlgBDD(BDDTable table) {
		this(table, new BDDCacheOperation(true));
	}

	public AlgBDD(BDDTable table, BDDCacheOperationAbstract operation) {
		_table = table;
		_operation = operation;
		num_vars = 0;
	}

	/**
	 * Sets the variable count and grows the work stack to 6 slots per variable plus one, with half
	 * again as headroom. For example, 10 variables need 61 slots and get 91. The stack is never
	 * shrunk.
	 */
	public void assureNbrVar(int nbrVar) {

		num_vars = nbrVar;
		int need = 6 * num_vars + 1;

		if (_table.work_stack.length < need) {
			int new_size = (need * 3 / 2);
			int[] new_stack = new int[new_size];
			System.arraycopy(_table.work_stack, 0, new_stack, 0,
					_table.work_stack.length);
			_table.work_stack = new_stack;
		}

	}

	/**
	 * Gives the single-variable function: false on the low branch, true on the high branch.
	 */
	public int createVar(int indice) {
		int var = mk(indice, _table._zero, _table._one);
		_table.saturate(var);
		return var;
	}

	/**
	 * Applies the reduction rule: a node whose two branches are equal is replaced by that branch.
	 * The index is narrowed to short, so it must fit in that range.
	 */
	public int mk(int i, int f0, int f1) {

		if (f0 == f1)
			return f0;

		return _table.add((short) i, f0, f1);
	}

	// Algorithme

	// Construction d'un cube à partir d'une liste de variables
	final int cube(boolean[] v) {
		// Builds the conjunction of the selected variables from the highest index down, so each
		// new node sits above the larger-index chain already built. Index 0 is included, so
		// selections that differ only by it get different cubes as cache keys.
		int last = _table._one;
		int len = v.length;

		for (int i = 0; i < len; i++) {
			int var = len - i - 1;

			if (v[var]) { // inclure cette variable
				_table.work_stack[_table.work_stack_tos++] = last;
				last = mk(var, _table._zero, last);
				_table.work_stack_tos--;
			}
		}
		return last;
	}

	/**
	 * Works like cube, but every variable below len is fixed: a true entry keeps the chain on the
	 * high branch, a false one on the low branch.
	 */
	final int minterm(boolean[] v) {
		int last = _table._one;
		int len = Math.min(v.length, num_vars);

		for (int i = 0; i < len; i++) {
			int var = len - i - 1;

			_table.work_stack[_table.work_stack_tos++] = last;
			last = v[var] ? mk(var, _table._zero, last) : mk(var, last, _table._zero);
			_table.work_stack_tos--;
		}
		return last;
	}

	public int ite(int f, int g, int h) {
		_table.work_stack[_table.work_stack_tos++] = f;
		_table.work_stack[_table.work_stack_tos++] = g;
		_table.work_stack[_table.work_stack_tos++] = h;
		int ret = ite_rec(f, g, h);
		_table.work_stack_tos -= 3;
		return ret;
	}

	/**
	 * Normalizes the triple before the cache is consulted. f is made regular by swapping g and h,
	 * since ITE(not f, g, h) = ITE(f, h, g). Then g is made regular by complementing g, h and the
	 * result, since ITE(f, g, h) = not ITE(f, not g, not h); nr records that. Equivalent calls
	 * therefore share one cache entry.
	 */
	protected final int ite_rec(int f, int g, int h) {

		if (f == _table._one) { // Cst F
			return g;
		}

		if (f == _table._zero) {
			return h;
		}

		int fn, gn, hn;
		boolean nr;

		if (_table.isNegate(f)) {
			fn = _table.negate(f); // First edge cannot be inverted
			// In this branch h becomes the new g, so h's polarity decides nr.
			if (_table.isNegate(h)) { // Optimisation : inverse la fonction
										// opposee
				nr = true; // pour que le second edge ne soit pas inverse
				gn = _table.negate(h);
				hn = _table.negate(g);
			} else {
				nr = false;
				gn = h;
				hn = g;
			}
		} else {
			fn = f;
			if (_table.isNegate(g)) { // Second edge cannot be inverted
				nr = true;
				gn = _table.negate(g);
				hn = _table.negate(h);
			} else {
				nr = false;
				gn = g;
				hn = h;
			}
		}

		if (gn == fn) // Simple Cst (f?f:h = f?1:h)
			gn = _table._one;

		// TODO: Not sure this works, test it !!
		if (hn == fn) {
			// Uses ITE(f, g, f) = ITE(f, g, 0) and ITE(f, g, not f) = ITE(f, g, 1).
			hn = _table._zero;
		} else if (hn == _table.negate(fn)) {
			hn = _table._one;
		}

		// Simplification PB simples pour optimisation cache sur
		// imp(f,g), xor(f,g), and_rec(f,g) par ITE(f,g,0).
		//
		// Cofactor(f,var)= ITE(var, cofactor(f1), cofactor(f0))
		// Exists(f, var) = or_rec(exists(f0), exists(f1)) ou
		// ITE(var, exists(f1), exists(f0)) ITE(var,1,exists(f0))
		//
		// Il faudrait ajouter cof donc ce ITE particulier
		// ce ne semble pas indispensable car ce serait un cas tres particuli
		// er (bbd simplifie en 1 ou 0 comme si cube
		// pourrait etre casse lors remisen ordre, use case: exists (f,var)

		// Simples cas
		if (gn == hn) { // f?1:1 or f?0:0
			f = gn;
		} else if (gn == _table._zero && hn == _table._one) // f?0:1
		{
			f = _table.negate(fn);
		}

		// Table Cache Initialisation
		else if (_operation.lookupITE(fn, gn, hn)) {
			f = _operation.answer;
		} else {

			// fn and gn are regular here, so their children are read directly. hn may still be
			// complemented, so its variable is read through address.
			int vF = _table.getVar(fn);
			int vG = _table.getVar(gn);
			int vH = _table.getVar(_table.address(hn));

			int v = vF;
			if (vG != 0 && vG < v)
				v = vG;
			if (vH != 0 && vH < v)
				v = vH;

			// Recherche le CoFacteur
			if (hn != _table._one && hn != _table._zero && vH == v) {
				// The parameters g and h are reused to hold h's low and high cofactors. A
				// complemented hn passes its complement to both children.
				if (_table.isNegate(hn)) {
					h = _table.address(hn);
					g = _table.negate(_table.getF0(h));
					h = _table.negate(_table.getF1(h));
				} else {
					g = _table.getF0(hn);
					h = _table.getF1(hn);
				}
			} else {
				g = hn;
				h = hn;
			}

			// Calcul g et h
			g = _table.work_stack[_table.work_stack_tos++] = ite_rec(
					(vF == v) ? _table.getF0(fn) : fn,
					(vG == v) ? _table.getF0(gn) : gn, g);
			h = _table.work_stack[_table.work_stack_tos++] = ite_rec(
					(vF == v) ? _table.getF1(fn) : fn,
					(vG == v) ? _table.getF1(gn) : gn, h);

			// En fonction du resultat
			f = (g == h) ? g : mk(v, g, h);

			// The cache holds the result for the normalized triple. nr is applied afterwards, on
			// both the hit path and the computed path.
			_operation.insertITE(fn, gn, hn, f);

			_table.work_stack_tos -= 2;
		}

		if (nr)
			f = _table.negate(f); // inverse le resultat

		return f;
	}

	// BDD and
	public int and(int u1, int u2) {
		_table.work_stack[_table.work_stack_tos++] = u1;
		_table.work_stack[_table.work_stack_tos++] = u2;
		int ret = and_rec(u1, u2);
		_table.work_stack_tos -= 2;
		return ret;
	}

	// Recursion and
	private final int and_rec(int u1, int u2) {

		// second node
		if (u1 == u2) {
			return u1;
		}

		if (u2 == _table._one) {
			return u1;
		}

		if (u1 == _table._zero || u2 == _table._zero) {
			return _table._zero;
		}

		if (u1 == _table._one) {
			return u2;
		}

		if (u1 == _table.negate(u2))
			return _table._zero;

		// Putting the smaller top variable in u1 gives (a, b) and (b, a) the same cache key. It
		// also means u2 never sits above the split variable. v serves as the swap temporary before
		// it is recomputed.
		int v = _table.getVar(_table.address(u1));
		// Order the operands so that u1 carries the smallest variable
		if (v > _table.getVar(_table.address(u2))) {
			v = u1;
			u1 = u2;
			u2 = v;
			v = _table.getVar(_table.address(u1));
		}

		// Used of cache with assumed POLAR
		// Need to do reorder AND partial zero suppress
		// (cof = cof0 => simplify_pol(var, cof1, cof2) := mk(var,cof1, cof0))
		if (_operation.lookup(BDDCacheOperationAbstract.CACHE_AND, u1, u2, 0)) {
			return _operation.answer;
		}

		int f0, f1;

		// Determination de la carte pour effectuer and sur les sous cartes
		if (v == _table.getVar(_table.address(u2))) {
			f0 = _table.work_stack[_table.work_stack_tos++] = and_rec(
					_table.getPolarizedF0(u1), _table.getPolarizedF0(u2));
			f1 = _table.work_stack[_table.work_stack_tos++] = and_rec(
					_table.getPolarizedF1(u1), _table.getPolarizedF1(u2));
		} else {
			f0 = _table.work_stack[_table.work_stack_tos++] = and_rec(
					_table.getPolarizedF0(u1), u2);
			f1 = _table.work_stack[_table.work_stack_tos++] = and_rec(
					_table.getPolarizedF1(u1), u2);
		}

		// Creation de la carte
		if (f0 != f1) {

			// NEGLECTED PURE...
			// NEGLECTED REORDER...
			// IF ENABLED, FIRST MODIFIY AND ARGUMENT BEFORE REORDER

			f0 = mk(v, f0, f1);
		}
		// Creation cache
		_operation.insert(BDDCacheOperationAbstract.CACHE_AND, u1, u2, 0, f0);

		_table.work_stack_tos -= 2;

		return f0;
	}

	// Recursion
	private final int and_rec_original(int u1, int u2) {

		// second node
		if (u1 == u2) {
			return u1;
		}

		if (u1 == _table._zero || u2 == _table._zero) {
			return _table._zero;
		}

		if (u1 == _table._one) {
			return u2;
		}
		if (u2 == _table._one) {
			return u1;
		}

		if (u1 == _table.negate(u2))
			return _table._zero;

		if (_operation.lookup(BDDCacheOperationAbstract.CACHE_AND, u1, u2, 0)) {
			return _operation.answer;
		}

		int ret, f0, f1;

		int v1 = _table.getVar(u1);
		int v2 = _table.getVar(u2);

		// Determination de la carte pour effectuer and sur les sous cartes
		if (v1 == v2) {
			f0 = _table.work_stack[_table.work_stack_tos++] = and_rec(
					_table.getPolarizedF0(u1), _table.getPolarizedF0(u2));
			f1 = _table.work_stack[_table.work_stack_tos++] = and_rec(
					_table.getPolarizedF1(u1), _table.getPolarizedF1(u2));

			ret = mk(v1, f0, f1);
		}
		// Ordre respecte
		else if (v1 < v2) {

			f0 = _table.work_stack[_table.work_stack_tos++] = and_rec(
					_table.getPolarizedF0(u1), u2);
			f1 = _table.work_stack[_table.work_stack_tos++] = and_rec(
					_table.getPolarizedF1(u1), u2);

			ret = mk(v1, f0, f1);

		}
		// Ordre inverse
		else {

			f0 = _table.work_stack[_table.work_stack_tos++] = and_rec(u1,
					_table.getPolarizedF0(u2));
			f1 = _table.work_stack[_table.work_stack_tos++] = and_rec(u1,
					_table.getPolarizedF1(u2));

			ret = mk(v2, f0, f1);
		}

		_table.work_stack_tos -= 2;

		// Creation cache
		_operation.insert(BDDCacheOperationAbstract.CACHE_AND, u1, u2, 0, ret);

		return ret;
	}

	// BDD nand
	public int nand(int u1, int u2) {
		return _table.negate(and(u1, u2));
	}

	// BDD or
	public int or(int u1, int u2) {

		_table.work_stack[_table.work_stack_tos++] = u1;
		_table.work_stack[_table.work_stack_tos++] = u2;
		int ret = or_rec(u1, u2);
		_table.work_stack_tos -= 2;
		return ret;

	}

	// Recursion or
	private final int or_rec(int u1, int u2) {

		// second node
		if (u1 == _table._one || u2 == _table._one) {
			return _table._one;
		}

		if (u1 == _table._zero || u1 == u2) {
			return u2;
		}

		if (u2 == _table._zero) {
			return u1;
		}

		if (u1 == _table.negate(u2))
			return _table._one;

		// Uses the same operand ordering as and_rec; the cache key is 5.
		int v = _table.getVar(_table.address(u1));
		// Order the operands so that u1 carries the smallest variable
		if (v > _table.getVar(_table.address(u2))) {
			v = u1;
			u1 = u2;
			u2 = v;
			v = _table.getVar(_table.address(u1));
		}

		// Table Cache Initialisation
		if (_operation.lookup(BDDCacheOperationAbstract.CACHE_OR, u1, u2, 0)) {
			return _operation.answer;
		}

		int f0, f1;

		// Determination de la carte pour effectuer or sur les sous cartes
		if (v == _table.getVar(_table.address(u2))) {
			f0 = _table.work_stack[_table.work_stack_tos++] = or_rec(
					_table.getPolarizedF0(u1), _table.getPolarizedF0(u2));
			f1 = _table.work_stack[_table.work_stack_tos++] = or_rec(
					_table.getPolarizedF1(u1), _table.getPolarizedF1(u2));
		} else {
			f0 = _table.work_stack[_table.work_stack_tos++] = or_rec(
					_table.getPolarizedF0(u1), u2);
			f1 = _table.work_stack[_table.work_stack_tos++] = or_rec(
					_table.getPolarizedF1(u1), u2);
		}

		// Creation de la carte
		if (f0 != f1) {
			f0 = mk(v, f0, f1);
		}

		// En fonction du resultat
		_operation.insert(BDDCacheOperationAbstract.CACHE_OR, u1, u2, 0, f0);

		_table.work_stack_tos -= 2;

		return f0;
	}

	// BDD nor
	public int nor(int u1, int u2) {
		return _table.negate(or(u1, u2));
	}

	// BDD xor
	public int xor(int u1, int u2) {
		_table.work_stack[_table.work_stack_tos++] = u1;
		_table.work_stack[_table.work_stack_tos++] = u2;
		int ret = xor_rec(u1, u2);
		_table.work_stack_tos -= 2;
		return ret;
	}

	// Recursion xor
	private final int xor_rec(int u1, int u2) {

		if (u1 == u2) {
			return _table._zero;
		}

		if (u1 == _table._zero) {
			return u2;
		}
		if (u2 == _table._zero) {
			return u1;
		}

		if (u1 == _table._one) {
			return _table.negate(u2);
		}
		if (u2 == _table._one) {
			return _table.negate(u1);
		}

		if (u1 == _table.negate(u2))
			return _table._one;

		// Uses the same operand ordering as and_rec; the cache key is 7.
		int v = _table.getVar(_table.address(u1));
		// Order the operands so that u1 carries the smallest variable
		if (v > _table.getVar(_table.address(u2))) {
			v = u1;
			u1 = u2;
			u2 = v;
			v = _table.getVar(_table.address(u1));
		}

		// Table Cache Initialisation
		if (_operation.lookup(BDDCacheOperationAbstract.CACHE_XOR, u1, u2, 0)) {
			return _operation.answer;
		}

		int f0, f1;

		// Determination de la carte pour effectuer xor sur les sous cartes
		if (v == _table.getVar(_table.address(u2))) {
			f0 = _table.work_stack[_table.work_stack_tos++] = xor_rec(
					_table.getPolarizedF0(u1), _table.getPolarizedF0(u2));
			f1 = _table.work_stack[_table.work_stack_tos++] = xor_rec(
					_table.getPolarizedF1(u1), _table.getPolarizedF1(u2));
		} else {
			f0 = _table.work_stack[_table.work_stack_tos++] = xor_rec(
					_table.getPolarizedF0(u1), u2);
			f1 = _table.work_stack[_table.work_stack_tos++] = xor_rec(
					_table.getPolarizedF1(u1), u2);
		}

		// Creation de la carte
		if (f0 != f1) {
			f0 = mk(v, f0, f1);
		}

		// En fonction du resultat
		_operation.insert(BDDCacheOperationAbstract.CACHE_XOR, u1, u2, 0, f0);

		_table.work_stack_tos -= 2;

		return f0;
	}

	// xnor
	public int biimp(int u1, int u2) {
		return _table.negate(xor(u1, u2));
	}

	// BDD imp
	public int imp(int u1, int u2) {
		return this.or(_table.negate(u1), u2);
	}

	// BDD not
	public int not(int u1) {
		return _table.negate(u1);
	}

	/**
	 * An empty selection quantifies nothing. Otherwise the selection is turned into a cube node,
	 * referenced while in use, which stands for it in the CACHE_EXIST key.
	 */
	public int exists(int bdd, boolean... quantified_indices) {

		if (quantified_indices.length == 0) {
			return bdd;
		}

		int cube = _table.ref(cube(quantified_indices));
		int result = exists_rec(bdd, quantified_indices, cube);
		_table.deref(cube);

		return result;
	}

	private final int exists_rec(int bdd, boolean[] quantified_indices, int cube) {
		if (bdd == _table._zero) {
			return _table._zero;
		}

		if (bdd == _table._one) {
			return _table._one;
		}

		// Variables below a node have larger indices, so once var passes the array end no
		// quantified variable remains and bdd is returned unchanged.
		int var = _table.getVar(_table.address(bdd));

		if (var >= quantified_indices.length) {
			return bdd;
		}

		if (_operation.lookup(BDDCacheOperationAbstract.CACHE_EXIST, bdd, cube, 0)) {
			return _operation.answer;
		}

		int f0 = 0;

		if (quantified_indices[var]) {
			f0 = _table.getPolarizedF0(bdd);
			int f1 = _table.getPolarizedF1(bdd);
			int var1 = _table.getVar(_table.address(f1));
			// For a quantified variable the result is (exists f0) or (exists f1). The child with
			// the deeper top variable is processed first. If it yields one, the other child is
			// skipped, because the disjunction is already one.
			if (var1 > _table.getVar(_table.address(f0))) {
				int t = f0;
				f0 = f1;
				f1 = t;
			}

			f0 = exists_rec(f0, quantified_indices, cube);

			if (f0 != _table._one) {
				_table.work_stack[_table.work_stack_tos++] = f0;
				f1 = _table.work_stack[_table.work_stack_tos++] = exists_rec(
						f1, quantified_indices, cube);
				f0 = or_rec(f0, f1);
				_table.work_stack_tos -= 2;
			}
		} else {
			f0 = _table.work_stack[_table.work_stack_tos++] = exists_rec(
					_table.getPolarizedF0(bdd), quantified_indices, cube);

			int f1 = _table.work_stack[_table.work_stack_tos++] = exists_rec(
					_table.getPolarizedF1(bdd), quantified_indices, cube);

			if (f0 != f1) {
				f0 = mk(var, f0, f1);
			}

			_table.work_stack_tos -= 2;
		}

		_operation.insert(BDDCacheOperationAbstract.CACHE_EXIST, bdd, cube, 0, f0);

		return f0;
	}

	/**
	 * Uses the duality forall x.f = not exists x.not f, which reuses exists_rec and its cache
	 * entries.
	 */
	public int forall(int bdd, boolean... quantified_indices) {

		if (quantified_indices.length == 0) {
			return bdd;
		}

		int cube = _table.ref(cube(quantified_indices));
		int result = _table.negate((exists_rec(_table.negate(bdd),
				quantified_indices, cube)));
		_table.deref(cube);

		return result;
	}

	// OBDD cofactor
	public int cofactor(int f, int v, boolean sign) {
		_table.work_stack[_table.work_stack_tos++] = f;
		int ret = cofactor_rec(f, v, sign);
		_table.work_stack_tos--;
		return ret;
	}

	// Recursion cofactor
	private final int cofactor_rec(int f, int v, boolean sign) {

		// Base demandes
		if (f == _table._zero) {
			// Restricts f to v = sign. If f's top variable is past v, f is returned unchanged. If
			// it is before v, both children are restricted and the node is rebuilt, cached under
			// CACHE_COFACTOR with sign stored as 1 or -1. If it is at v, the chosen branch is returned
			// directly.
			return _table._zero;
		}
		if (f == _table._one) {
			return _table._one;
		}

		// Comparaison current variable and variable required
		int vF = _table.getVar(_table.address(f));

		// Base behind required
		if (vF > v) {
			return f;
		}

		// Recursion behind required
		if (vF < v) {

			// Table Cache Initialisation
			if (_operation.lookup(BDDCacheOperationAbstract.CACHE_COFACTOR, f, v, (sign ? 1
					: -1))) {
				return _operation.answer;
			}

			int f0 = _table.work_stack[_table.work_stack_tos++] = cofactor_rec(
					_table.getPolarizedF0(f), v, sign);
			int f1 = _table.work_stack[_table.work_stack_tos++] = cofactor_rec(
					_table.getPolarizedF1(f), v, sign);

			if (f0 != f1)
				f0 = mk(vF, f0, f1);

			_table.work_stack_tos -= 2;

			_operation.insert(BDDCacheOperationAbstract.CACHE_COFACTOR, f, v, (sign ? 1 : -1),
					f0);

			return f0;
		}

		return sign ? _table.getPolarizedF1(f) : _table.getPolarizedF0(f);
	}

	// FDD cofactor exclu
	public int cofactor_exclusif(int u, int v, boolean sign) {
		_table.work_stack[_table.work_stack_tos++] = u;
		int ret = cofactor_exclusif_rec(u, v, sign);
		_table.work_stack_tos--;
		return ret;
	}

	// Recursion cofactor exclu
	private final int cofactor_exclusif_rec(int f, int v, boolean sign) {

		// Terminal case
		if (f == _table._zero || f == _table._one) {
			// Constants and nodes whose top variable is past v give zero.
			return _table._zero;
		}

		// Comparaison current variable and variable required
		int vF = _table.getVar(_table.address(f));

		// Base behind required
		if (vF > v) {
			return _table._zero;
		}

		// Table Cache Initialisation
		if (_operation.lookup(BDDCacheOperationAbstract.CACHE_COFACTOR_EXCLUSIF, f, v,
				(sign ? 1 : -1))) {
			return _operation.answer;
		}

		int f0;

		// Recursion behind required
		if (vF < v) {
			f0 = _table.work_stack[_table.work_stack_tos++] = cofactor_exclusif_rec(
					_table.getPolarizedF0(f), v, sign);
			int f1 = _table.work_stack[_table.work_stack_tos++] = cofactor_exclusif_rec(
					_table.getPolarizedF1(f), v, sign);
			if (f0 != f1)
				f0 = mk(vF, f0, f1);
			_table.work_stack_tos -= 2;
		}

		// TODO: PAS FINI.. confirmer fonction...
		else {
			f0 = sign ? and_rec(_table.negate(_table.getPolarizedF0(f)),
					_table.getPolarizedF1(f)) : and_rec(
					_table.getPolarizedF0(f),
					_table.negate(_table.getPolarizedF1(f)));
		}

		_operation.insert(BDDCacheOperationAbstract.CACHE_COFACTOR_EXCLUSIF, f, v, (sign ? 1 : -1),
				f0);

		return f0;
	}
}
