package com.draririo.albizia.bdd;

/**
 * Classe de base pour le cache des opérations de la BDD.
 */
public abstract class BDDCacheOperationAbstract {

	/*
	 * Zone de stockage du résultat des méthodes lookupITE() et lookup().
	 */
	public int answer;
	/**
	 * Both fields hold the result of the last successful lookup on this instance. The next hit
	 * overwrites them.
	 */
	public double doubleAnswer;

	/**
	 * Codes are nonzero and distinct, since 0 marks an empty slot. They must stay below 256 so
	 * timedOpType can add them under the shifted time without carrying.
	 */
	public static final char CACHE_ITE = 2;
	public static final char CACHE_AND = 3;
	public static final char CACHE_OR = 5;
	public static final char CACHE_XOR = 7;
	public static final char CACHE_EXIST = 11;
	public static final char CACHE_COFACTOR = 13;
	public static final char CACHE_COFACTOR_EXCLUSIF = 17;
	public static final char CACHE_PAND = 19;
	public static final char CACHE_PTRUNCATED = 23;
	public static final char CACHE_SUBSET1 = 29;
	public static final char CACHE_SUBSET0 = 31;
	public static final char CACHE_CHANGE = 37;
	public static final char CACHE_UNION = 41;
	public static final char CACHE_INTERSECT = 43;
	public static final char CACHE_DIFF = 47;

	/* Limite entre les caches à résultat entier et les caches à résultat 64 bits */
	protected static final char LIMIT_CACHE_LONG = 114;

	/* Cache de probabilités 64 bits */
	public static final char CACHE_PR = 127;
	/**
	 * Like CACHE_PR, these codes are at or above LIMIT_CACHE_LONG. Their results are stored as
	 * doubles, keyed on op and two operands only.
	 */
	public static final char CACHE_CPR = 131;
	public static final char CACHE_CQR = 137;
	public static final char CACHE_MIF1 = 139;
	public static final char CACHE_MIF2 = 149;
	public static final char CACHE_MIF3 = 151;
	public static final char CACHE_PRAND = 157;
	public static final char CACHE_UFI = 163;

	/* Cache pour l'algorithme ZDD pour produit de compatibilité */
	public static final char CACHE_ZPI = 167;
	public static final char CACHE_ZPI_TR = 173;

	/* Cache pour ZDD pour coupes minimales */
	public static final char CACHE_ZMCS = 179;
	public static final char CACHE_ZMCS_TR = 181;

	/* Cache pour ZDD pour Sommes de produits */
	public static final char CACHE_ZSOP = 191;
	public static final char CACHE_ZCOUNT = 193;

	/*
	 * Nombre de caches possibles
	 */
	protected static final char LIMIT_CACHE = 252;

	/* Nombre de bits pour décaler le type en partie haute */
	protected static final int CACHE_SHIFT_BITS = 8;

	/**
	 * Efface le cache.
	 */
	public abstract void clear();

	/**
	 * Recherche le résultat de B1 ? B2 : B3. Le résultat est dans answer où retourne faux si rien d'existant (encore).
	 */
	public abstract boolean lookupITE(int bddA, int bddB, int bddC);

	/**
	 * Stores bddR under the three operands. lookupITE on the same triple finds it until another
	 * entry overwrites the slot.
	 */
	public abstract void insertITE(int bddA, int bddB, int bddC, int bddR);

	/**
	 * Recherche dans le cache le résultat de l'opération OP(B1,B2). Le résultat est dans answer ou retourne faux si rien
	 * existant (encore). La donnée D permet au besoin de différencier les caches.
	 */
	public abstract boolean lookup(int op, int bddA, int bddB, int param);

	/**
	 * param is part of the key, so the same op with another param is a separate entry.
	 */
	public abstract void insert(int op, int bddA, int bddB, int param, int bddR);

	public abstract boolean lookupDouble(int op, int bddA, int bddB);

	public abstract void insertDouble(int op, int bddA, int bddB, double result);

	/**
	 * The double found by the last successful lookupDouble.
	 */
	public double getCacheDouble() {
		return doubleAnswer;
	}

	/**
	 * Incrémente le compteur de temps. Le type d'opération temporisé est modifié.
	 */
	public abstract void changeTime();

	/**
	 * Combines the time counter with the op type. After changeTime(), entries stored earlier no
	 * longer match.
	 */
	protected abstract int timedOpType(char opType);

	/*
	 * Accès directe aux méthodes lookup/insert avec le temps inclus
	 */
	public boolean lookupTimed(char op, int bddA, int bddB, int param) {
		// Timed variants only find entries written since the last changeTime().
		return lookup(timedOpType(op), bddA, bddB, param);
	}

	public void insertTimed(char op, int bddA, int bddB, int param, int bddR) {
		insert(timedOpType(op), bddA, bddB, param, bddR);
	}

	public boolean lookupDoubleTimed(char op, int bddA, int bddB) {
		return lookupDouble(timedOpType(op), bddA, bddB);
	}

	public void insertDoubleTimed(char op, int bddA, int bddB, double result) {
		insertDouble(timedOpType(op), bddA, bddB, result);
	}
	
	public void showStats() { }
}
