package com.draririo.albizia.jdd;

/**
 * Cette classe permet d'effectuer une activite de trace pour les methodes
 * de calcul de probabilite.
 * 
 */
public class BDDTrace {
	/**
	 * A mettre a true pour activer la trace
	 */
	public final static boolean _TRACE_ON = false;

	/**
	 * Debut de la trace (autorise imbrication simple)
	 */
	public static void BeginComputation(int layer, String methodName, Object ... arg){
		// _TRACE_ON is a final constant false, so both methods return here; callers still build
		// the varargs array.
		if(!_TRACE_ON) return;
		StringBuffer strBuf =  new StringBuffer();
		// Example: layer 2, method "pr", arguments 5 and true print "L2: Calcul pr(5, true)".
		strBuf.append("L").append(layer).append(": Calcul ").append(methodName).append("(");
		for(int i=0; i<arg.length; i++){
			if(i!=0) strBuf.append(", ");
			strBuf.append(arg[i]);
		}
		strBuf.append(")");			
		System.out.println(strBuf);          // print out the String
	}
	public static void EndComputation(int layer, int childrenNbr, String methodName, Object ... arg){
		if(!_TRACE_ON) return;
		StringBuffer strBuf =  new StringBuffer();
		strBuf.append("L").append(layer).append(": Fin calcul ").append(methodName).append("(");
		for(int i=0; i<arg.length; i++){
			if(i!=0) strBuf.append(", ");
			strBuf.append(arg[i]);
		}
		strBuf.append(")");			
		strBuf.append(": nbrNode="+childrenNbr);			
		System.out.println(strBuf);          // print out the String
	}
	
}
