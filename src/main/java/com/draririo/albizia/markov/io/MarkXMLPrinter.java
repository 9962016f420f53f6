/*
 * Writes a MarkStore as XML to a Writer: an optional document wrapper, then a define-markov
 * element holding the properties, the graphs with their states and transitions, the matrices, and
 * a sheduler block with the phases and the chain of phases that starts at the first phase. Each
 * private helper writes one element at the indent its caller passes, and nested content goes two
 * spaces deeper. Phase flags are shared state: printPhase sets each listed phase's flag to 0, and
 * the chain walk in print then uses the flag as a visited marker, so the phases must be printed
 * before the walk.
 */
package com.draririo.albizia.markov.io;

import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.markov.MarkGraph;
import com.draririo.albizia.markov.MarkMatrix;
import com.draririo.albizia.markov.MarkPhase;
import com.draririo.albizia.markov.MarkProperty;
import com.draririo.albizia.markov.MarkState;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.markov.MarkTrans;
import com.draririo.albizia.parser.XMLEscape;

import java.io.IOException;
import java.io.Writer;

/**
 * Printer for print the markov in 
 * format XML
 */
public class MarkXMLPrinter implements MarkPrinter
{
	/**
	 * If store is saved with XML Header.
	 */
    boolean _header     =true;
	/**
	 * String used for indentation
	 */
    String _defaultIndent="";
    /**
     * Store being written; it is only read through its getters and never changed, apart from the
     * phase flags.
     */
    MarkStore _store;
    
    /**
     * Set the current printer.
     */
    public MarkXMLPrinter(MarkStore store, boolean header ,String defaultIndent)
    {
        // defaultIndent is put in front of the define-markov lines, and header decides whether
        // print adds both the opening and the closing wrapper lines.
        _store = store;
        _header =header;
        _defaultIndent=defaultIndent;
    }
    
    
    
    /**
     * Print the data
     */
    public void print(Writer out) throws IOException 
    {
    	// The XML declaration and the opsa-mef root are written only with the header, and the
    	// closing tag near the end is guarded by the same flag, so the two stay paired.
    	if( _header )
    	{
    	      out.append("<?xml version='1.0'?>\n");
    	      out.append("<!DOCTYPE opsa-mef>\n");
    	      out.append("<opsa-mef>\n");
    	}
    	
    	out.append(_defaultIndent).append("<define-markov");
    	String name = _store.getName();
    	// The name attribute is left out when the name is null or empty.
    	if( name != null && name.length() >0 )
    		out.append(" name='").append(XMLEscape.toXML(name)).append("'");         
    	out.append(">").append(XMLEscape.CR);

    	// Properties are written in the order they were added to the store, because getProperties
    	// is a view of its insertion-ordered list.
    	for( MarkProperty prop : _store.getProperties() )
    	{
    		this.printProperty(prop, out, _defaultIndent+"  ");
    	}
    	
    	// The graph, matrix and phase lists can hold null slots, because the store's add methods
    	// pad with null up to the element's number, so nulls are skipped.
    	for(MarkGraph graph : _store.getGraphs())
    	{
    		if( graph == null )
    			continue;
    		this.printGraph(graph, out, _defaultIndent+"  ");
    	}
    	for(MarkMatrix matrix : _store.getMatrices())
    	{
    		if( matrix == null )
    			continue;
    		this.printMatrix(matrix, out, _defaultIndent+"  ");
    	}
    	
    	// The sheduler element is written only when at least one phase exists.
    	if( _store.getPhases().size() > 0 )
    	{
    		out.append(_defaultIndent+"  ").append("<sheduler>").append(XMLEscape.CR);
    		for(MarkPhase phase : _store.getPhases())
    		{
    			if( phase == null )
    				continue;
        		this.printPhase(phase, out, _defaultIndent+"    ");
    		}
    		
    		MarkPhase first = _store.getFirstPhase();
    		if( first != null )
    		{    		
    			out.append(_defaultIndent).append("    <first");
    			out.append(" phase='").append(Integer.toString(first.getID())).append("'");
    			out.append("/>").append(XMLEscape.CR);

    			// The flag stops the walk when the chain of phases loops
    			while( first.getNextPhase() != null &&  first.getFlag() == 0)
    			{
    				first.setFlag(1);
    				MarkPhase next =first.getNextPhase();
        			out.append(_defaultIndent).append("    <next");
        			out.append(" phase='").append(Integer.toString(next.getID())).append("'");
        			// The matrix belongs to the source phase, since addNextPhase stores it on the
        			// phase it links from.
        			out.append(" matrix='").append(Integer.toString(first.getMatrix().getID())).append("'");
        			out.append("/>").append(XMLEscape.CR);
        			first = next;
    			}
    		}    		
    		out.append(_defaultIndent+"  ").append("</sheduler>").append(XMLEscape.CR);
    	}
    	
    	out.append(_defaultIndent).append("</define-markov>").append(XMLEscape.CR);
    	if( _header )
    	{
    		out.append("</opsa-mef>\n");
    	}
    }
    
    /**
     * Print a property
     */
    private void printProperty( MarkProperty prop, Writer out, String indent) throws IOException 
    {
    	String name = prop.getName();
    	// Names beginning with "@" are left out, such as the store's "@System.PR" and
    	// "@System.CFI" constants; printState applies the same rule.
    	if( name.startsWith("@") )
    		return;
    	
    	out.append(indent).append("<property");
    	out.append(" name='").append(XMLEscape.toXML(prop.getName())).append("'");
    	out.append(" type='").append(prop.getType().toString().toLowerCase()).append("'");
    	// The default uses Double.toString, so 0.5 prints as "0.5" and 1e-7 as "1.0E-7".
    	out.append(" default='").append(Double.toString(prop.getDefault())).append("'");
    	out.append("/>").append(XMLEscape.CR);
    }
    
    /**
     * Print a graph
     */
    private void printGraph( MarkGraph graph, Writer out, String indent) throws IOException 
    {
    	out.append(indent).append("<graph");
    	out.append(" number='").append(Integer.toString(graph.getNumber())).append("'");
    	out.append(" name='").append(XMLEscape.toXML(graph.getName())).append("'");
    	out.append(">").append(XMLEscape.CR);
    	for( MarkState state : graph.getStates() )
    	{
    		this.printState(state, graph, out, indent+"  ");
    	}
    	for( MarkTrans trans : graph.getTransitions() )
    	{
    		this.printTrans(trans, out, indent+"  ");
    	}
    	out.append(indent).append("</graph>").append(XMLEscape.CR);
    }
    
    /**
     * Print a state
     */
    private void printState( MarkState state, MarkGraph graph, Writer out, String indent) throws IOException 
    {
    	out.append(indent).append("<state");
    	out.append(" number='").append(Integer.toString(state.getID())).append("'");
    	out.append(" name='").append(XMLEscape.toXML(state.getName())).append("'");
    	double initial = state.getInitialProbability();
    	// A zero or negative initial probability writes no attribute.
    	if( initial > 0 )
    	{
    		out.append(" initial='").append(Double.toString(initial)).append("'");
    	}
    	boolean immediate = state.isImmediate();
    	if( immediate )
    	{
    		out.append(" immediate='true'");
    	}
    	boolean available = state.isAvailable();
    	if( available )
    	{
    		out.append(" available='true'");
    	}

    	// Verify if properties are referenced
    	boolean addProperties =false; 
    	// The start tag stays open until the first property with an expression for this state is
    	// found. Then it is closed with ">" and a full closing tag is written at the end; with no
    	// such property the element ends with "/>".
    	for( MarkProperty prop : _store.getProperties() )
    	{
    		String propName = prop.getName();
    		if( propName.startsWith("@") )
    			continue;

    		// Returns this property's expression for this state number in this graph, or null when
    		// none is set, and then the property is skipped.
    		Expression propExpr =prop.getProperty(graph,state.getID()) ;
    		if( propExpr == null )
    			continue;
    		if( !addProperties )
    		{
    			out.append(">").append(XMLEscape.CR);
    			addProperties=true;
    		}
    		out.append(indent).append("  <property name='").append(XMLEscape.toXML(propName)).append("'>").append(XMLEscape.CR);
    		propExpr.printXML(out, indent+"    ");
    		out.append(indent).append("  </property>").append(XMLEscape.CR);
    	}
    	if( addProperties )
    		out.append(indent).append("</state>").append(XMLEscape.CR);
    	else
    		out.append("/>").append(XMLEscape.CR);
    }
    
    /**
     * Print a markov transition
     */
    private void printTrans(MarkTrans trans, Writer out, String indent) throws IOException 
    {
    	out.append(indent).append("<transition");
    	out.append(" source='").append(Integer.toString(trans.getSourceID())).append("'");
    	out.append(" target='").append(Integer.toString(trans.getTargetID())).append("'");
    	out.append(">").append(XMLEscape.CR);

    	// The transition body is the expression's own XML, two spaces deeper.
    	trans.getExpression().printXML(out, indent+"  ");
    	out.append(indent).append("</transition>").append(XMLEscape.CR);
    }
    
    /**
     * Print a matrix
     */
    private void printMatrix(MarkMatrix matrix, Writer out, String indent) throws IOException 
    {
    	out.append(indent).append("<matrix");
    	out.append(" number='").append(Integer.toString(matrix.getID())).append("'");
    	out.append(" name='").append(XMLEscape.toXML(matrix.getName())).append("'");
    	out.append(">").append(XMLEscape.CR);
    	
    	for( MarkTrans trans : matrix.getTransitions() )
    	{
        	this.printTrans(trans, out, indent+"  ");
    	}
    	out.append(indent).append("</matrix>").append(XMLEscape.CR);
    }
   
    /**
     * Print a phase
     */
    private void printPhase(MarkPhase phase, Writer out, String indent) throws IOException 
    {
    	out.append(indent).append("<phase");
    	out.append(" number='").append(Integer.toString(phase.getID())).append("'");
    	out.append(" graph='").append(Integer.toString(phase.getGraph().getNumber())).append("'");
    	out.append(">").append(XMLEscape.CR);

    	phase.getDuration().printXML(out, indent+"  ");
    	
    	out.append(indent).append("</phase>").append(XMLEscape.CR);
    	// Sets the flag to 0 so the chain walk in print starts from this phase as not yet visited.
    	phase.setFlag(0);
    }
}
