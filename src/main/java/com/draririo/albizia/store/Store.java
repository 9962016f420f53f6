package com.draririo.albizia.store;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiMarkov;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreUser;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionMissionTime;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.markov.io.MarkXMLPrinter;
import com.draririo.albizia.parser.aralia.AraliaParser;
import com.draririo.albizia.parser.aralia.SimTree21Parser;
import com.draririo.albizia.parser.openpsa.OPSAStandardHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Holds the nodes, parameters, Markov models and CCFs of one model. Every node gets an ID from
 * _nextNode, and named nodes are also indexed by name in _variables. Changes are reported to
 * registered users.
 */
public class Store extends AlbiStore
{
	// Next ID given to a created node
	private int _nextNode;

	// Map of node ID to node
	private Map<Integer, Node> _araliaNodes;
	
	// Map of variable name to node
	private Map<String, Node> _variables;


	// List of leaves sorted to compute BDD
	private List<Node> _sortedLeaves;


	// Map of parameter name to parameter
	private Map<String, Parameter> _parameters;

	// Expression shared reference for mission time
	private ExpressionMissionTime _missionTime;

	// Map of Markov name to Markov
	private Map<String, MarkStore> _markovs;
	
	// Map of CCF name to CCF
	private Map<String, CCF> _ccfs;

	// Specification of encoding
	private String _encodingXML= System.getProperty(Resources.PROP_XML_ENCODING, Resources.PROP_XML_ENCODING_DEFAULT);
	 	
	/**
	 * Constructor
	 */
	public Store()
	{
		  _name=null;
		  _attributes=null;

		  _nextNode=0;
		  _araliaNodes=new LinkedHashMap<Integer, Node>();

		  _variables = new LinkedHashMap<String, Node>();
		  _sortedLeaves=null;
		  _parameters = new LinkedHashMap<String, Parameter>();
		  _missionTime = new ExpressionMissionTime();
		  
		  _markovs = new LinkedHashMap<String, MarkStore>();
		  _ccfs = new LinkedHashMap<String, CCF>();
	}

	/**
	 * To sort all maps.
	 */
	public void sortVariables()
	{
		// After this call, iteration is by name, both for printing and for CURRENT indexing, and
		// later insertions are sorted too. _araliaNodes keeps creation order.
		_variables = new TreeMap<String, Node>(_variables);
		_parameters = new TreeMap<String, Parameter>(_parameters);
		_markovs = new TreeMap<String, MarkStore>(_markovs);
		_ccfs = new TreeMap<String, CCF>(_ccfs);
	}
	
	/**
	 * Remove all elements of store
	 */
	public void clearAll()
	{
		// The node maps, the other maps, the ID counter, the sorted leaves and the unreliable-times
		// cache are reset. Name, label, attributes, mission time and users are kept.
		_nextNode=0;
		_sortedLeaves=null;
		_unreliableDataNode=null;
		_araliaNodes.clear();
		_variables.clear();
		_parameters.clear();
		_markovs.clear();
		_ccfs.clear();
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  ______                                                                                   
	// |  __  |  ____    ____    __  __   _____    ____     ____    ______    ____    ____    
	// | |  | | |  _ |  |  __|  |  \/  | |  _  |  |  _ |   |  _ |  |  __  |  |  _ |  |  __|   
	// | |__| | | |_|_|  | |__   | |\/| | | |_| |  | |_|_|  | |_|_|  | |  | |  | |_|_|  | |__    
	// |  __  | |  _|_   | __|  | |  | | |  __  |  |  _|_   |  _|_   | |__| |  |  _|_   __|  |   
	// | |__| | | |_|_|  | |__   | |  | | | |  | |  | |_|_|  | |_|_|  |  __  |  | |_|_|  | |__    
	// |______|  |____|  |____|  |_|  |_| |_|  |_|  |____|  |____|  |______|  |____|  |____|   
	                                                                                        
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	List<AlbiStoreUser> _users=new ArrayList<AlbiStoreUser>();

	@Override
	public void addUser(AlbiStoreUser user)
	{
		_users.add(user);
	}
	@Override
	public void removeUser(AlbiStoreUser user)
	{
		_users.remove(user);
	}

	/**
	 * to inform all users that data change
	 */
	protected void fireDataChanged(AlbiStoreUser.Type type)
	{
		// Users are called in registration order. A user that adds or removes users from inside
		// dataChanged makes the ArrayList iterator throw ConcurrentModificationException.
		for(AlbiStoreUser user:_users)
			user.dataChanged(this, type);

		// The unreliable-times cache is dropped only after every user has been notified, and it is
		// kept on a pure time change. The cached times depend on the tree, distributions and
		// maxTime, not on the current mission time.
		switch(type)
		{
		case CHG_TIME:
			// to nothing !
			break;
		default:
			_unreliableDataNode=null;
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  ______                                ______                                      
	// |  __  |  ____   ______   ____       |  ____|                                  
	// | |  | | |  __| |  __  | |  _|      |  ____|  _   _   _____   ____   __  __ 
	// | |__| | | |    | |  | | | |_|_|     | |____  | | | | |  ___| |  _ | |  \/  |
	// |  __  | | |_   | |__| | |  _|_      |  ____| | | | | |___  | |_|_| | |\/| |
	// | |  | | | |     |  __  | | |_|_     | |      | |_| |  ___| |  _|_  | |  | |
	// |_|  |_| |_|__   |_|  |_| |_____|    |_|       \__,_| |_____| |_|_|_| |_|  |_|
	// 	                                                                                                                                                                                              
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	private String _name;
	private String _label;

	private Map<String, String> _attributes;

	/**
	 * Get name of root
	 * @return
	 */
	public String getName()
	{
		return _name;
	}


	/**
	 * To changer name of mission.
	 * @param name
	 */
	public void setName(String name)
	{
		_name=name;
	}


	public String getLabel()
	{
		return _label;
	}


	public void setLabel( String lbl)
	{
		this._label=lbl;
	}


	/**
	 * Get all attributes of root (technical attributes is excludes)
	 * @return
	 */
	public Map<String, String> getAttributes()
	{
		if(_attributes!=null)
		{
			//@todo : suppress this when architecture of attribute is modifly
			Map<String, String> result=new HashMap<String, String>();
			for(Map.Entry<String, String> attr : _attributes.entrySet())
			{
				String key=attr.getKey();
				// Keys starting with "#", such as "#AtLeast" and "#AtMost" set by createAtLeast
				// and createCardinality, are hidden. The copy is a HashMap, so the TreeMap key
				// order is lost.
				if(key.startsWith("#")) // ignore attribute to coded easily BDD (simTree21)
					continue;
				result.put(attr.getKey(),  attr.getValue());
			}
			return result;
		}
		// Returns null when no attribute was ever added, not an empty map.
		return _attributes;
	}


	public void addAttribute(String attr, String val)
	{
		if(_attributes==null)
			_attributes=new TreeMap<String, String>();

		_attributes.put(attr, val);
	}


	public String getAttribute(String nameAttr)
	{
		if(_attributes==null)
			return null;
		return _attributes.get(nameAttr);
	}


	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  __   __                      __   __                                             ______          
	// |  | |  |   ____    ____     |  | |  |  ___    _____   ____    ____    ____    |  ____|  _    _ 
	// |  | |  |  |  _ |  |  __|    |  | |  | |  _  |  |  __| |  __|  |  _ |  |  _ |   |  ____| | |  | |
	// |  |_|  |  | |_|_|  | |__     |  | |  | | |_| |  | |__  | |__   | |_|_|  | |_|_|  | |____  | |__| |
	// |   _   |  |  _|_   |__  |    |  |_|  | |  ___|  |__  | |__  |  |  _|_   |  _|_   |  ____|  \    / 
	// |  | |  |  | |_|_|   __|  |    |   _   | | |___    __| |  __| |  | |_|_|  | |_|_|  | |____   |  |  
	// |__| |__|  |_____|  |_____|    |__| |__| |_____|  |____| |____| |_____| |_____| |______|  |_ _|  
	//                                                                                                    
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	@Override
	public Map<String, ? extends AlbiNode> getVariables()
	{
		return Collections.unmodifiableMap(_variables);
	}


	public Node createUniqueVariable(String name)
	{
		Node node=null;
		try
		{
			node = _variables.get(name);
			// An existing name returns the existing node, so repeated calls never create
			// duplicates.
			if(node==null)
			{
				node=new Node(name);
				node.setID(_nextNode++);
				_araliaNodes.put(node.getID(), node);
				_variables.put(name, node);
			}
		}
		catch (Exception e)
		{
			Resources.LOGGER.log( Level.WARNING, "Error creating variable " + name, e);
		}
		return node;
	}


	/**
	 * To remove a variable
	 * @param node
	 * @return true if suppression is OK
	 */
	public boolean removeVariable(Node node)
	{
		// Only a node with no parents and no children is removed. The ID counter is not decreased,
		// so IDs are never reused.
		if(node.getParentsNumber()>0) // still referenced by a parent
			return false;

		if(node.getChildrenNumber()>0) // still has children
			return false;
		
		_variables.remove(node.getName());
		_araliaNodes.remove(node.getID());
		return true;
	}

	/**
	 * To set a distribution for other variables
	 * @param variables
	 * @param law
	 * @param hError
	 */
	public void setVariablesDistribution(Collection<String> variables, Expression law, AlbiErrorHandler hError)
	{
		try
		{
			for(String id: variables)
			{
				Node araliaNode = _variables.get(id);
				if(araliaNode==null)
					hError.addError(new SemanticError(id, "Variable's name unknown", false));
				else
					if(!araliaNode.isLeaf()) // is it a leaf ?
						hError.addError(new SemanticError(id, "This variable is not a leaf", true));
					else
						// set clone of law
						araliaNode.setDistribution(law.clone());
			}
			fireDataChanged( AlbiStoreUser.Type.CHG_DISTRIBUTION);
		}
		catch(CloneNotSupportedException exc) // not possible
		{
			exc.printStackTrace();
		}
	}

	/**
	 * To set an attributes for other variables
	 * @param variables
	 * @param name
	 * @param value
	 * @param hError
	 */
	public void setVariablesAttribute(Collection<String> variables, String name, String value, AlbiErrorHandler hError)
	{
		for(String id: variables)
		{
			Node araliaNode=_variables.get(id);
			if(araliaNode==null)
			{
				hError.addError(new SemanticError(id, "Variable's name unknown", false));
				continue;
			}
			
			araliaNode.addAttribute(name, value);
		}
		fireDataChanged( AlbiStoreUser.Type.CHG_ATTRIBUTE);
	}


	/**
	 * To set an expression which is a parameter
	 * @param parameter
	 * @param value
	 */
	public void setParameter(String parameter, Parameter value)
	{
		_parameters.put(parameter, value);
		fireDataChanged( AlbiStoreUser.Type.CHG_PARAMETER);
	}


	/**
	 * Get a parameter with this name
	 * @param name
	 * @return
	 */
	@Override
	public Parameter getParameter(String name)
	{
		return _parameters.get(name);
	}


	/**
	 * Get the map of parameter
	 * @return
	 */
	@Override
	public Map<String, ? extends AlbiParameter> getParameters()
	{
		return Collections.unmodifiableMap(_parameters);
	}

	/**
	 * To get time conside to quantify formula.
	 *
	 *@return
	 */
	@Override
	public Expression getExpressionMissionTime()
	{
		return _missionTime;
	}

	/**
	 *  to change time of mission
	 * @param time	 new time
	 */
	@Override
	public void setTime(double time)
	{
		// An exact double comparison is used, so only the same value skips the reset. Cached
		// values of parameters and leaf distributions are cleared before the new time is set, so
		// nothing reads values from the old time.
		if(_missionTime.getValue()==time)
			return;
		for(Parameter param:_parameters.values())
			param.clearValue();
		// warn to all expression
		for(Node var: _variables.values())
			if(var.isLeaf())
			{
				AlbiExpression expr=var.getDistribution(); 
				if(expr!=null)
					expr.clearValue();
			}
		_missionTime.setTime(time);
		// CHG_TIME keeps the unreliable-times cache.
		fireDataChanged( AlbiStoreUser.Type.CHG_TIME);
	}
	
	/**
	 * to warn all users that parameters are changed
	 */
	public void changeParameters()
	{
		// warn to all expression
		for(Node var: _variables.values())
			if(var.isLeaf())
			{
				AlbiExpression expr=var.getDistribution(); 
				if(expr!=null)
					expr.clearValue();
			}
		fireDataChanged( AlbiStoreUser.Type.CHG_PARAMETER);
	}

	public void setMarkov(String name, MarkStore markov)
	{
		_markovs.put(name, markov);
	}

	@Override
	public AlbiMarkov getMarkov(String name)
	{
		return _markovs.get(name);
	}

	@Override
	public Map<String, ? extends AlbiMarkov> getMarkovs()
	{
		return Collections.unmodifiableMap(_markovs);
	}
	
	public void setCCF(String name, CCF ccf)
	{
		_ccfs.put(name, ccf);
	}
	
	@Override
	public AlbiCCF getCCF(String name)
	{
		return _ccfs.get(name);
	}

	@Override
	public Map<String, ? extends AlbiCCF> getCCFs()
	{
		return Collections.unmodifiableMap(_ccfs);
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//   ______              _       _               __   __                       ______                                           
	//  / _____|  __    __  | |__   | |  ____       |  | |  |  _____   ____       |  ____|   ____    __  __   ____    _____    _____ 
	// | |____   |  |_|  | |  _ |  | |  |  _ |      |  | |  | |  ___| |  ___|      |  ____|  |  _ |  |  \/  | |  _ |  |  ___|  /  ___|
	//  \______  |  __  | |  __|  | |  | |_|_|      |  |_|  | |  ___| |  ___|      |  |____  | | | | |  |  | | |_|_| |___  | \  \_   
	//  _      | |  ||  | |  |    | |  |  __       |   _   | |___  | |__           |  ____| | | | | |  |  | |  __       | |  \__  \  
	// | |_____  |  ||  | |  |_   | |  | |  |_    _ |  | |  | ___| |  __|   _      | |____  | |_| | |  __| |  ___|  ___  | |  ____|  | 
	//  \______| |__||__| |_____| |_|  |_|  |__| |_|_  |_|  |_____| |_____| |_|     |______| |_|_|_| |_|  |_| |_____| |_____|  \____/  
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * to get expression which is always true
	 *
	 * @return
	 */
	public Node createTrue()
	{
		return Node.__TRUE;
	}

	/**
	 * to get expression which is always false
	 *
	 * @return
	 */
	public Node createFalse()
	{
		return Node.__FALSE;
	}

	/**
	 * to create a logical expression in the form   n_1  and  n_2  ... and n_i  ... and n_m
	 *
	 *@param post list of son.
	 *@return a expression
	 */
	public Node createAnd(List<Node> post)
	{
		Node node=new Node(AlbiNode.Type.AND);
		return assignAndPut(post, node);
	}

	/**
	 * to create a logical expression in the form  not((n_1  and  n_2  ... and n_i  ... and n_m))
	 *
	 *@param post list of son.
	 *@return a expression
	 */
	public Node createNAnd(List<Node> post)
	{
		Node node=new Node(AlbiNode.Type.NAND);
		return assignAndPut(post, node);
	}

	/**
	 * to create a logical expression in the form   n_1  or   n_2  ... or  n_i  ... or  n_m
	 *
	 *@param post list of son.
	 *@return a expression
	 */
	public Node createOr(List<Node> post)
	{
		Node node=new Node(AlbiNode.Type.OR);
		return assignAndPut(post, node);
	}

	/**
	 * to create a logical expression in the form not((n_1  or  n_2  ... or n_i  ... or n_m))
	 *
	 *@param post list of son.
	 *@return a expression
	 */
	public Node createNOr(List<Node> post)
	{
		Node node=new Node(AlbiNode.Type.NOR);
		return assignAndPut(post, node);
	}

	public Node createImply(List<Node> post)
	{
		Node node=new Node(AlbiNode.Type.IMPLY);
		return assignAndPut(post, node);
	}

	public Node createXor(List<Node> post)
	{
		Node node=new Node(AlbiNode.Type.XOR);
		return assignAndPut(post, node);
	}

	public Node createIte(List<Node> post)
	{
		Node node=new Node(AlbiNode.Type.ITE);
		return assignAndPut(post, node);
	}

	public Node createIff(List<Node> post)
	{
		Node node=new Node(AlbiNode.Type.IFF);
		return assignAndPut(post, node);
	}

	public Node createAtLeast(List<Node> post, int k)
	{
		Node node=new Node(AlbiNode.Type.ATLEAST);
		// The threshold is kept as a "#" attribute, so getAttributes never shows it, while
		// getAttribute("#AtLeast") still does.
		node.addAttribute(Node.ATTR_ATLEAST, Integer.toString(k));
		return assignAndPut(post, node);
	}

	public Node createCardinality(List<Node> post, int k, int j)
	{
		Node node=new Node(AlbiNode.Type.CARDINALITY);
		node.addAttribute(Node.ATTR_ATLEAST, Integer.toString(k));
		node.addAttribute(Node.ATTR_ATMOST, Integer.toString(j));
		return assignAndPut(post, node);
	}

	public Node createExists(List<Node> post)
	{
		Node node=new Node(AlbiNode.Type.EXISTS);
		return assignAndPut(post, node);
	}

	public Node createForAll(List<Node> post)
	{
		Node node=new Node(AlbiNode.Type.FORALL);
		return assignAndPut(post, node);
	}

	public Node createCofactor(List<Node> post)
	{
		Node node=new Node(AlbiNode.Type.COFACTOR);
		return assignAndPut(post, node);
	}

	public Node createMinus(List<Node> post)
	{
		Node node=new Node(AlbiNode.Type.NOT);
		return assignAndPut(post, node);
	}


	/**
	 * To joint parent-children
	 * @param parent
	 * @param child
	 */
	private void addChildToParent(Node parent, Node child)
	{
		parent.addChild(child);
		child.addParent(parent);
	}

	/**
	 * To delete operator reference of all children
	 * @param parent
	 */
	private void derefChildren(Node parent)
	{
		// A non-VAR child whose only parent is this one is unlinked from its own children
		// recursively before being detached. VAR nodes stop the recursion, so named variables keep
		// their definitions, and shared sub-gates keep theirs. No node is removed from _araliaNodes.
		if(parent.getChildrenNumber()>0)
		{
			// to delete all children which have only this parent
			for(Node child:parent.getChildren())
			{
				if(child.getType()!=AlbiNode.Type.VAR && child.getParentsNumber()==1)
					derefChildren(child);

				child.getParents().remove(parent);
			}
			parent.getChildren().clear();
		}
	}

	/**
	 * To change definition of a node 
	 * @param parent
	 * @param child
	 */
	public void assignDefinition(Node parent, Node child)
	{
		// TODO : verify if cycle is possible
		derefChildren(parent);
		addChildToParent(parent, child);
		
	}
	
	/**
	 * To joint use by all functions createXXX
	 * 
	 * @param post all children
	 * @param node to joint to children
	 * @return
	 */
	private Node assignAndPut(List<Node> post, Node node)
	{
		// An empty list gives a gate with no children.
		for(Node child: post)
			addChildToParent(node, child);

		// The ID comes from the same counter as variables, so IDs are unique across gates and
		// variables. Children are linked before the ID is set.
		node.setID(_nextNode++);
		_araliaNodes.put(node.getID(), node);

		// Each created gate fires CHG_FORMULA, and each fire drops the unreliable-times cache.
		fireDataChanged( AlbiStoreUser.Type.CHG_FORMULA);

		return node;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	//  ______    __           __        __                                 
	// |  __  |  |  |         |  |      |  |  ____                         
	// | |  | |  \  \        /  /      |  | |  _ |  ______   ____   __  __ 
	// | |__| |   \  \  /\  /  /       |  | | |_|_| |  __  | |  _| |  \/  |
	// |  __  |    \  \/  \/  /        |  | |  _|   | |__| | | |   |  |  | |
	// | |  | |     \    /\    /         |  | | |    |  __  | | |   |  |  | |
	// |_|  |_|      |  /  \  |          |__| |_|    |_|  |_| |_|   |__|  |_|
	//              /__/    \__\         
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * To load a file into store
	 * 
	 * @param format
	 * @param file
	 * @return
	 */
	@Override
	public boolean loadFile(Format format, File file)
	{
		AlbiErrorHandler errorHandler=new AlbiErrorHandler();
		boolean result=false;
		Reader reader = null;
		try
		{
			// FileReader decodes with the platform default charset.
			reader=new FileReader(file);
			Resources.LOGGER.fine("Lecture de '" + file.getPath() + "' .");
			result = this.loadStream(format, reader, file.getAbsolutePath(), errorHandler);
		}
		catch(FileNotFoundException fnf)
		{
			Resources.LOGGER.log(Level.WARNING,"Le fichier " + file.getPath() + " est introuvable.", fnf);
			errorHandler.addError(new ParseException(fnf, file.getPath(), -1));
		}
		finally
		{
			if(reader!=null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					Resources.LOGGER.log(Level.FINE, "Exception during close stream", e);
				}
			}
		}

		if ( !result)
			System.err.println("Error during read file '" + file.getPath() + "'");

		// Every collected entry is printed to stderr, including the ones from a successful load.
		for(AlbiError error: errorHandler)
			System.err.printf("%s:%d:%s", error.isWarning() ? "Warning" : "Error  ", 
					error instanceof AlbiErrorParser ? ((AlbiErrorParser)error).getLine() : -1, error.getMessag() );

		return result;
	}
	
	/**
	 * To parse a string corresponding to a known format of tree
	 * 
	 * @param format 		Format of stream readed
	 * @param stream
	 * @param locator
	 * @param error
	 * @return
	 */
	@Override
	public boolean loadStream(Format format, Reader stream, String locator, AlbiErrorHandler error)
	{
		boolean result=false;
		switch(format)
		{
		case  SIMTREE21:
		case  ARALIA:
			result = parseAraliaFile(stream, locator, error, format);
			break;
		case OPENPSA:
			result = parseOpenPSAFile(stream, locator, error);
			break;
		}

		if(result)	// then verify the store
		{
			verify(error);
			// isEmpty is checked rather than withError, so any entry fails the load. That includes
			// warnings and entries the caller's handler held before this call.
			if(!error.isEmpty()) // is every thing in warning mode ? otherwise there is some thing wrong
				result=false;
		}

		return result;
	}

	/**
	 * To load a specific format and return the result of the parser
	 * 
	 * @param format
	 * @param stream
	 * @param locator
	 * @param error
	 * @return
	 */
	public Object loadStreamSpecific(Format format, Reader stream, String locator, AlbiErrorHandler error, short type)
	{
		Object result=null;
		switch(format)
		{
		case ARALIA:
			AraliaParser parse = new AraliaParser(stream, this, type);
			parse.setErrorHandler(locator, error);
			try
			{
				parse.parse();
				// A result is returned only when no error-level entry was added. Formats other
				// than ARALIA always give null.
				if(!error.withError())
					result=parse._result;
			}
			catch(Exception e)
			{
				error.addError(new ParseException(e, locator, parse.getCurrentLine()));
				Resources.LOGGER.log(Level.WARNING,	"Line " + parse.getCurrentLine() + " : Internal parser error [" + e.getMessage() + "]", e);
				// An exception here empties the store, just as it does for a full load.
				clearAll();
			}
			break;
		}
		return result;
	}

	static class ParseException implements AlbiErrorParser
	{
		Throwable _exc;
		String _loc;
		int _line;
		/**
		 * Entries made with the three-argument constructor are errors, not warnings.
		 */
		boolean _bWarning=false;

		/**
		 * CONSTRUCTOR
		 * @param exc
		 * @param loc
		 * @param line
		 */
		ParseException(Throwable exc, String loc, int line)
		{
			_exc=exc;
			_loc=loc;
			_line=line;
		}
		/**
		 * CONSTRUCTOR
		 * @param exc
		 * @param loc
		 * @param line
		 */
		ParseException(Throwable exc, String loc, int line, boolean warning)
		{
			_exc=exc;
			_loc=loc;
			_line=line;
			_bWarning=warning;
		}


		public String getCurrent()
		{
			return "<exception>";
		}


		public int getLine()
		{
			return _line;
		}


		public String getLocator()
		{
			return _loc;
		}


		public boolean isWarning()
		{
			return _bWarning;
		}


		public String getMessag()
		{
			// I/O messages are shown as they are. Other exceptions are prefixed with their class
			// name, for example "[java.lang.NumberFormatException] : msg".
			if(_exc instanceof IOException)
				return _exc.getMessage();
			else
			{
				StringBuffer sb= new StringBuffer(128);
				sb.append("[").append(_exc.getClass().getName());
				sb.append("] : ").append(_exc.getMessage());
				return sb.toString();
			}
		}

		@Override
		public String toString()
		{
			StringBuffer sb= new StringBuffer(128);
			sb.append(getLocator()).append(":").append(getLine()).append(":");
			sb.append(getMessag());
			return sb.toString();
		}

	}

	/**
	 * To parse a file in Aralia or SimTree21 format.
	 *
	 * @param br
	 * @return
	 */
	public boolean parseAraliaFile(Reader br, String locator, AlbiErrorHandler error, Format format)
	{
		// Any format other than SIMTREE21 gets the plain Aralia parser.
		AraliaParser pars=(format==Format.SIMTREE21)?new SimTree21Parser(br, this):new AraliaParser(br, this);
		pars.setErrorHandler(locator, error);
		try
		{
			pars.parse();
			// On handler entries the store keeps whatever was parsed. Only an exception clears it.
			if(!error.isEmpty()) // is every thing in warning mode ? otherwise there is some thing wrong
				return false;
		}
		catch(Exception e)
		{
			error.addError(new ParseException(e, locator, pars.getCurrentLine()));
			Resources.LOGGER.log(Level.WARNING,	"Line " + pars.getCurrentLine() + " : Internal parser error [" + e.getMessage() + "]", e);
			// clearAll wipes the whole store, including content loaded before this stream.
			clearAll();
			return false;
		}
		return true;
	}
	
	/**
	 * To parse a file corresponding to an OPSA-MEF format
	 * @param br
	 * @return
	 */
	public boolean parseOpenPSAFile(Reader br, String locator, AlbiErrorHandler error)
	{
		// SAX warnings are still passed to the base handler and are also recorded as warning
		// entries. Warning entries alone are enough to make loadStream return false.
		OPSAStandardHandler handler = new OPSAStandardHandler(this)
		{
			@Override
			public void warning(SAXParseException err) throws SAXParseException
			{
				super.warning(err);
				error.addError(new ParseException(err, locator, getLocator().getLineNumber(), true));
			}
		};

		try
		{
			// External entities and external DTDs are never fetched. An implementation that does
			// not support one of these features throws ParserConfigurationException, which is
			// reported below.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// no resolution of external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(br), handler);
			return true;
		}
		catch(SAXParseException spe)
		{
			error.addError(new ParseException(spe, locator, spe.getLineNumber()));
			Resources.LOGGER.log(Level.INFO,"Line " + locator + ":" + spe.getLineNumber() + " : Parser exception [" + spe.getMessage() + "]" );
			clearAll();
		}
		catch(SAXException sxe)
		{
			error.addError(new ParseException(sxe, locator, (handler.getLocator() == null ? -1 : handler.getLocator().getLineNumber())));
			Resources.LOGGER.log(Level.INFO,"Line " + locator + ":" + (handler.getLocator() == null ? -1 : handler.getLocator().getLineNumber()) + " : Application parser error [" + sxe.getMessage() + "]" );
			clearAll();
		}
		catch(ParserConfigurationException pce)
		{
			error.addError(new ParseException(pce, locator, (handler.getLocator() == null ? -1 : handler.getLocator().getLineNumber())));
			Resources.LOGGER.log(Level.SEVERE, "Parser configuration error [" + pce.getMessage() + "]", pce);
		}
		catch(IOException ioe)
		{
			error.addError(new ParseException(ioe, locator, (handler.getLocator() == null ? -1 : handler.getLocator().getLineNumber())));
			Resources.LOGGER.log( Level.SEVERE, "IO error [" + ioe.getMessage() + "]", ioe);
		}
		catch(Throwable t)
		{
			error.addError(new ParseException(t, locator, (handler.getLocator() == null ? -1 : handler.getLocator().getLineNumber())));
			Resources.LOGGER.log( Level.SEVERE, "Other error [" + t.getMessage() + "]", t);
		}
		return false;
	}

	/**
	 * to verify all CCF and Markov models of the store.
	 * 
	 * @param hError
	 */
	public void verify(AlbiErrorHandler hError)
	{
		// CCFs and Markov models are checked here.
		for(CCF ccf: _ccfs.values())
			ccf.verify(hError);
		for(MarkStore markov: _markovs.values())
			markov.verify(hError);

	}

	////////////////////////////////////////////////////////////////////////////
	//  ______                         __                      
	// |  __  |  ____    __  __       |  |         ______     
	// | |  | | |  _ |  |  \/  |  ____|  |  ____   |  __ |  ___ 
	// | |__| | | | | | |  | | | |  _| |  | |  _ |  | |  | | |  _|
	// |  __  | | | | | |  |  | | | |_  |  | |_|_|  | |  | | | |_ 
	// | |  | | | | | | |  |  | | |  _| |  |  _|_   | |__| | |  _|
	// |_|  |_| |_| |_| |__|__| |_____| |__| |_____| |______| |_____|
	////////////////////////////////////////////////////////////////////////////

	/**
	 * to save,  notes in a specific format
	 * 
	 * @param format
	 * @param filename
	 * @throws IOException 
	 */
	@Override
	public void saveFile(Format format, String filename) throws IOException
	{
		// FileWriter uses the platform default charset, while the XML declaration announces
		// _encodingXML. Formats without a case here (SIMTREE21) produce an empty file.
		BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
		try
		{
			switch(format)
			{
			case ARALIA:
				printDAGNodes(bw);
				break;
			case OPENPSA:
				printXMLNodes(bw);
				break;
			}
			bw.flush();
		}
		finally
		{
			bw.close();
		}
	}

	/**
	 * To print all nodes of notes in a DAG
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void printDAGNodes(Writer out) throws IOException
	{
		//list of parameters
		for(Parameter param:_parameters.values())
			param.printDAG(out);

		// Warn : Markov node is manage by other way
		// List of variables, gates
		for(Node node:_variables.values())
			node.printDAG(out);

		//list of CCF
		for(CCF ccf:_ccfs.values())
			ccf.printDAG(out);
	}
	/**
	 * To print all nodes of notes in a XML
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void printXMLNodes(Writer out) throws IOException
	{
		// don't forget there are  2 encoding : out and xml !
		out.write("<?xml version='1.0'"); // File XML
		// When the encoding property is empty, the declaration omits the encoding attribute.
		if(_encodingXML!=null && _encodingXML.length()>0) // text is readable with an other encoding
		{
			out.write(" encoding='");
			out.write(_encodingXML);
			out.write("'");
		}
		out.write("?>\n");
		out.write("<!DOCTYPE opsa-mef>\n");
		out.write("<opsa-mef>\n");
		out.write("  <define-fault-tree name='albizia'>\n");
		//list of parameters
		for(Parameter param:_parameters.values())
			param.printXML(out, "    ");

		// List of Markov to generate gate associate
		for(MarkStore markov:_markovs.values())
		{
			MarkXMLPrinter printer = new MarkXMLPrinter( markov, false, "    ");
			printer.print(out);
		}

		// List of variables, gates
		for(Node node:_variables.values())
			node.printXML(out, "    ");

		//list of CCF
		for(CCF ccf:_ccfs.values())
			ccf.printXML(out, "    ");

		out.write("  </define-fault-tree>\n");
		out.write("</opsa-mef>\n");
	}

	/**
	 * To print statistics of nodes
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void printStatistics(Writer out) throws IOException
	{
		int nbrRoots=0, nbrLeaves=0, nbrGates=0;
		for(Node node:_variables.values())
			if(node.isLeaf())
				nbrLeaves++;
			else
				if(node.isRoot())
					nbrRoots++;
				else
					nbrGates++;
		out.write("/* Statistics\n");
		out.write("\tNodes : "); out.write(Integer.toString(_araliaNodes.size())); out.write("\n");
		out.write("\tVariables : "); out.write(Integer.toString(_variables.size())); out.write("\n");
		out.write("\t\tRoots : ");	out.write(Integer.toString(nbrRoots)); out.write("\n");
		out.write("\t\tLeaves : ");	out.write(Integer.toString(nbrLeaves)); out.write("\n");
		out.write("\t\tGates : ");	out.write(Integer.toString(nbrGates)); out.write("\n");
		out.write(" */\n");
	}


	///////////////////////////////////////////////////////////////////////////////////////////
	// UTILITY's method to travel
	///////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * to initialize Flags of all Nodes with the initial valeur
	 * @param value
	 */
	@Override
	public void setFlag(int value)
	{
		// Only nodes in _araliaNodes are reset, along with leaf distributions and parameters. The
		// constant true and false nodes are not in that map.
		for(Node node:_araliaNodes.values())
		{
			node.setFlag(value);
			if(node.isLeaf() && node.getDistribution()!=null)
				node.getDistribution().setFlag(value, true);
		}
		for(Parameter param:_parameters.values())
			param.setFlag(value, true);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//   ______                                   __       
	//  / _____|   _____    _____   _____   _____  |  |_     
	// | |____    / ___ \  / ___ \ / ___ \ / ___ \ |   _|  __ 
	//  \______  | |__| | | |__| | | |__| | | |__| | |  |_ |  |
	//  _     | | _____| | _____| | _____| | ______| |   _| \_/
	// | |____| | \____/  | \____/ | \_____ | \____/  |  |_      
	//  \_____/  \_____|  \_____|  \______| \_____|  |___| 
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * To search all nodes which is root
	 *
	 * @param src
	 * @return a collection of source root
	 */
	public Collection<Node> getRoots(Collection<Node> src)
	{
		List<Node> result=new ArrayList<Node>();
		for(Node node: src)
			if(node.isRoot())
				result.add(node);
		return result;
	}

	/**
	 * To get all nodes which is leaf
	 *
	 * @param src
	 * @return a collection of source OASISNode
	 */
	public Collection<Node> getLeaves(Collection<Node> src)
	{
		List<Node> result=new ArrayList<Node>();
		for(Node node: src)
			if(node.isLeaf())
				result.add(node);
		return result;
	}

	/**
	 * To get all nodes which is gate
	 *
	 * @param src
	 * @return a collection of source OASISNode
	 */
	public Collection<Node> getGates(Collection<Node> src)
	{
		List<Node> result=new ArrayList<Node>();
		for(Node node: src)
			if(node.isGate())
				result.add(node);
		return result;
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	//   ______                  __                 __    
	//  / _____|  __    __      |  |__     ______  |  |   
	// | |____   |  |_|  |     |   __ |   |  ___| |  |   
	//  \______  |  __  |  ___ | |  | |   |  ___| |  |___
	//  _      | |  ||  | |  _||_|  |_|   |______| |   _  |
	// | |_____  |  ||  | |  |_                      |  | |
	//  \______| |__||__| |_____|                     |__| |
	////////////////////////////////////////////////////////////////////////////////////////////////

	// Flags used while travelling: 0 not visited, 1 internal node, 2 collected variable, 3 already sorted leaf
	public Collection<Node> getExploreRoots(Collection<Node> src)
	{
		setFlag(0);
		FunctionTravelNode travelFct = new FunctionTravelNode()
		{
			@Override
			public boolean onGo(Node node, Object userData)
			{
				// Flag 2 on a collected root stops a second source from adding it again.
				// stopRecurse ends the upward travel at a named root.
				if(node.getFlag()!=0)
					return false;
				if(node.isRoot() && node.getType()==AlbiNode.Type.VAR)
				{
					node.setFlag(2);
					((Collection<Node>)userData).add(node);
					stopRecurse = true;
				}
				else
					node.setFlag(1);
				return true;
			}
		};

		List<Node> result=new ArrayList<Node>();
		for(Node node: src)
			node.travelToParents(travelFct, result);

		return result;
	}

	/*
    *   FUNCTION for travel
    */
	//@todo : comment ce travel doit se comporter avec les noeuds non utilisés 
	class FctTravelLeaves extends FunctionTravelNode
	{
		@Override
		public boolean onGo(Node node, Object userData)
		{
			// Any non-zero flag, including 3 from the depth-first indexing, blocks a revisit.
			// Shared subgates are therefore explored once and each leaf is listed once.
			if(node.getFlag()!=0)
				return false;

			if(node.isLeaf() && node.getType()==AlbiNode.Type.VAR)
			{
				node.setFlag(2);
				((Collection<Node>)userData).add(node);
				return false; // stop exploration
			}
			else
				node.setFlag(1);
			return true;

		}
	};

	public Collection<Node> getExploreLeaves(Collection<Node> src)
	{
		setFlag(0);
		FunctionTravelNode travelFct = new FctTravelLeaves();

		List<Node> result=new ArrayList<Node>();
		for(Node node: src)
			node.travelToChildren(travelFct, result);
		return result;
	}

	class FctTravelAdjacent extends FunctionTravelNode
	{
		boolean _init = true;
		@Override
		public boolean onGo(Node node, Object userData)
		{
			// The first call is the start node itself. It is passed through without being
			// collected or flagged, so the travel begins from its neighbours.
			if( _init)
				_init=false;
			else
			{
				// VAR nodes are tested before the flag, so a variable reached along two paths is
				// added once for each path. The traversal stops at the first named variable in
				// each direction, crossing only anonymous gates.
				if(node.getType()==AlbiNode.Type.VAR)
				{
					node.setFlag(2);
					((Collection<Node>)userData).add(node);
					return false; // stop exploration
				}

				if( node.getFlag()!=0)
					return false;

				node.setFlag(1);
			}

			return true;
		}
	};

	public Collection<Node> getExploreChildren(Collection<Node> src)
	{
		setFlag(0);
		FctTravelAdjacent travelFct = new FctTravelAdjacent();
		List<Node> result=new ArrayList<Node>();
		for(Node node: src)
		{
			// _init must be reset for each source. Otherwise every source after the first would be
			// collected as its own neighbour.
			travelFct._init= true;
			node.travelToChildren(travelFct, result);
		}

		return result;
	}

	public Collection<Node> getExploreParents(Collection<Node> src)
	{
		setFlag(0);
		FctTravelAdjacent travelFct = new FctTravelAdjacent();
		List<Node> result=new ArrayList<Node>();
		for(Node node: src)
		{
			travelFct._init= true;
			node.travelToParents(travelFct, result);
		}

		return result;
	}

	///////////////////////////////////////////////////////////////////////////////////////////// 
	//  _____                      _    
	// |___  |  ____    _    _   _| |_  
	//     | | |  ____  \  /\  / |___| 
	//  ___| | |  ____  /  /  \  \   |  
	// |_____| |____/   /__/    \__\  				
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 *@param indice : indice (start to 1) of leave
	 *@return the leave who's assign to indice
	 */
	public Node getNodeForIndice(int indice)
	{
		// Indices start at 1, and an indexing must have been computed first, since _sortedLeaves
		// starts as null.
		Node node=_sortedLeaves.get(indice-1); // indice start to 1 !
		assert node.getIndice()==indice;
		return node;
	}

	/**
	 * to set indice of all leaves
	 */
	protected void affectLeavesIndice()
	{
		boolean bChange=false;
		for(int i=1;i<=_sortedLeaves.size();i++)
		{
			Node leaf=_sortedLeaves.get(i-1);
			int indice=leaf.getIndice();
			// Only an index that was already assigned (greater than 0) and has moved counts as a
			// change. A first assignment from 0 stays silent. For example, leaves indexed 1,2,3
			// reordered so the old 3 comes first do fire CHG_FORMULA, which also drops the
			// unreliable-times cache.
			if(indice>0 && indice!=i) // is indice changes ?
				bChange=true;
			leaf.setIndice(i);
		}
		if(bChange)
			fireDataChanged( AlbiStoreUser.Type.CHG_FORMULA); // fire to all owner of nodes that all references are change
	}

	public void computeIndexCurrent()
	{
		// Leaves follow map order: creation order, or name order after sortVariables.
		_sortedLeaves = new ArrayList<Node>(_variables.size()/2);
		for(Node var: _variables.values())
			if(var.isLeaf())
				_sortedLeaves.add(var);
		affectLeavesIndice();
	}

	/**
	 * to prefect indexing from all attributes setting 
	 *
	 * @return
	 */
	protected boolean computeIndexFromAttribute()
	{
		Map<Integer, List<Node>> sortedNodes = new TreeMap<Integer, List<Node>>();
		int nbrLeaf=0;
		for(Node var: _variables.values())
			if(var.isLeaf())
			{
				// Leaves with a missing or non-numeric "indexing" attribute sort after all
				// numbered ones. Leaves with equal values keep map order. For example, A=2, B
				// unset, C=1 gives C, A, B.
				int idx=Integer.MAX_VALUE;
				String attr = var.getAttribute("indexing");
				if(attr!=null && attr.length()>0)
				{
					try
					{
						idx=Integer.parseInt(attr);
					}
					catch (NumberFormatException e)
					{
					}
				}
				List<Node> nodes=sortedNodes.get(idx);
				if(nodes==null)
				{
					nodes=new ArrayList<Node>();
					sortedNodes.put(idx, nodes);
				}
				nodes.add(var);
			}
		// The TreeMap puts the Integer.MAX_VALUE bucket of unindexed leaves last. If it is the
		// first key, no leaf has a usable "indexing" attribute, and _sortedLeaves is left
		// untouched. With no leaves at all, an empty indexing is accepted.
		if(sortedNodes.size()>0 && sortedNodes.keySet().iterator().next()==Integer.MAX_VALUE)
			return false;

		// a indexing is always available
		_sortedLeaves= new ArrayList<Node>(nbrLeaf+1); // modify reference
		for(List<Node> lNodes: sortedNodes.values())
			_sortedLeaves.addAll(lNodes);
		affectLeavesIndice();
		return true;
	}

	/**
	 * To compute indice of leaves, we using a algorithm, called "Deep first search"
	 * 
	 * @param roots roots from which leaves are explored, in the order of the collection
	 */
	private void computeIndexDepthFirstSearch(Collection<? extends AlbiNode> roots)
	{
		// Appends to whatever _sortedLeaves already holds, creating it when null. Leaves already
		// listed get flag 3, which the leaf traversal treats as visited, so they keep their
		// position and only new leaves are added after them. Every root must be a Node of this
		// store, because of the casts.
		if(_sortedLeaves==null)
			_sortedLeaves = new ArrayList<Node>(_variables.size()/2);
		setFlag(0);
		// mark leaves already sorted so they are not added again
		for(AlbiNode node:_sortedLeaves)
			((Node)node).setFlag(3);

		FunctionTravelNode travelFct = new FctTravelLeaves();
		for(AlbiNode node:roots)
			((Node)node).travelToChildren(travelFct, _sortedLeaves);
		affectLeavesIndice();
	}

	/**
	 * To compute a indexing from a type
	 *
	 * @param type
	 */
	@Override
	public boolean computeIndex(Indexing type)
	{
		switch(type)
		{
		case CURRENT:
			computeIndexCurrent();
			return true;
		case ATTRIBUTE_INDEXING:
			return computeIndexFromAttribute();
		// Indexing starts from every root among the variables.
		case DEPTH_FIRST_SEARCH:
			computeIndexDepthFirstSearch(getRoots(_variables.values()));
			return true;
		}
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//   ______                            _            _                                     __                  
	//  / _____|  _    _         _____     |_|   ____   | |       ______   ____     ______   |  |__     ________  
	// | |  ____ | |  | |       |  ___|    _   |  ____| | |      |  __ | |  _ |   |  ____|  |   __ |   |  ____  | 
	// | | |____ | |__| |  __   |  ___|   | |  | |____  | |__    | |  | | | |_|_   |  ____|  |  | |_|   |  ____| |
	//  \______  |  __  | |  |   |_____   | |  |  ____| |  __|   | |  | | |  __|  |  |____   |__|_         __|_  
	//  _      | | |  | | |  _   _____|  | | |  |____  | |       | |__| | | |     |  ____|    __|_        __|_ 
	// | |_____ | |  | | |  |_  |   _____| | |  ____|  | |____   |  __  | | |___   |  |____   |  | |____  |  | | 
	//  \______| |_|  |_|  \___| \______| |_|  |______| |______|  |_|  |_| \_____| |_______|  |__| |______| |__| 
	//                                                                                                         
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * to get read only list of leaves ordered.
	 *
	 * 
	 * @return
	 */
	@Override
	public List<? extends AlbiNode> getSortedLeaves()
	{
		if(_sortedLeaves==null)
			_sortedLeaves = new ArrayList<Node>(_variables.size()/2);

		// This recomputes on every call and appends to the same list object. Read-only views
		// returned earlier therefore grow too, until another indexing or a shuffle replaces the
		// reference.
		computeIndexDepthFirstSearch(getRoots(_variables.values()));
		return Collections.unmodifiableList(_sortedLeaves);
	}
	/**
	 * to get read only list of leaves ordered
	 *
	 * @return
	 */
	@Override
	public List<? extends AlbiNode> getSortedLeaves(Collection<AlbiNode> roots)
	{
		if(_sortedLeaves==null)
			_sortedLeaves = new ArrayList<Node>(_variables.size()/2);

		computeIndexDepthFirstSearch(roots);
		return Collections.unmodifiableList(_sortedLeaves);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//   ______                                __                             ______               _                      
	//  / _____|                              | |       _    _        __    |  ____|             | |            _   _   
	// | |____   _     _       ______         | |      | |  | |       /  \   | |____     ________  | |__   ______   | |_| |_ 
	// | ______| | |   / /      |  __ |  ___   |_|       \__/       /| | |  |  ____|   |  ____  | |  _ |   ___   |  _______|
	// | |_____   \ \ / /       | |  |_|   |   _       ____         | |_| |  | |____     |  ____| | | | |  |   __|  |_   _   _|
	// |   ____ |   \ \ /        | |______   | |     |    |        |    _|  |  ____|     __|_    | | |_|  |  |       |_| |_|  
	// |  |   || __ / \ \ ____   |______|   | |     |____|        |  / _   | |____   __  | | |  | |_____|  |_____  ______   
	//  \____|  || ____   \___\             |_|                    |_/   \  |______| |__| |_| |__| |_______|_____||  ____||  
	//         / /                                                                                                       
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void shuffleAssociativeCommutativeOperators(Random random)
	{
		for(Node node:_araliaNodes.values())
			node.shuffleAssociativeCommutativeOperators(random);

		// A null list makes the next getSortedLeaves rebuild every position in the new depth-first
		// order. Otherwise previously indexed leaves would keep their old positions.
		_sortedLeaves = null; // to force a new  indexing !
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  _     _                                _    _           _                                            
	// | |   | |         _   _               | |  | |      ___| |     ______   ____   _____                    
	// | |___| |      _  | | | |         ____ | |  | |  ___| |___ _   |  ____| |  _ | |  ___|      _   _        
	//  \_____/     | |  \_\_/          / __/ | |  | | | __  / _ | |  | |____ | | | | |  ___| __ | | | |   ____ 
	 //        \ \  / /    __     / /  | |  | | | _|__  |_  |_| _   _   | |  | |_|_|  | |__  /  | |_  / /    
	// {,}_\  \  \{,/ /_   |  . \  \ \  | |  | |  ____| |   __  |   ___|  | |  _|_   | |__ | |    _| \ \     
	// \ \_|   \    / _|   | |  \_\  | | | |  | | || __  | |__   |  |__   | |_|_|   | |__| |  \__/ |_   \ \    
	 //  \__|_  /  /  |__  |_|   \_| | | |  |_|     |_| |___| | |___| |  |_____| |_______|\_____|  |_   \_\   
	//       |/|,|__| |,/    \____/  |_|                                                        \|__|||        
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	 class UnreliableData
	 {
		 /**
		  * Cache entry for one root and exclusion mode. _maxTime is the largest horizon the times
		  * were built for, and -1 means never computed.
		  */
		 private Set<Double> _times=null;
		 private double _maxTime=-1;
	 }
	 
	 /**
	  * Created lazily and set back to null by every data change except a time change.
	  */
	 Map<String, UnreliableData> _unreliableDataNode=null;
	/**
	 * To compute inflexions points of all distributions, from a node (with possible-ly exclude) until the maximum of time.
	 * 
	 * @param root
	 * @param without
	 * @param maxTime
	 * @return
	 */
	public Set<Double> getUnreliableTimes(AlbiNode root, boolean without, double maxTime)
	{
		if(_unreliableDataNode==null)
			_unreliableDataNode=new HashMap<String, Store.UnreliableData>();
		// The cache key joins the exclusion mode and the root name. For example, root "TOP" with
		// without=true gives "-TOP" and without=false gives "+TOP", so both results are cached
		// side by side.
		String key=(without?"-":"+")+root.getName();

		UnreliableData unreliableData =_unreliableDataNode.get(key);

		if(unreliableData==null)
		{
			unreliableData =new UnreliableData();
			_unreliableDataNode.put(key, unreliableData);
		}

		// Entries are recomputed only when a larger maxTime is asked for. A smaller request
		// returns the set built for the larger one, which can hold times beyond the requested
		// maxTime. A fresh entry has _maxTime -1, so a maxTime of -1 or less returns null.
		if(unreliableData._maxTime<maxTime)
		{
			unreliableData._times= new TreeSet<Double>();
			// getExploreLeaves resets the flag of every node and distribution in the store, which
			// discards any flags a caller set before this call.
			for(Node node:getExploreLeaves(Collections.singletonList((Node)root)))
				if(node.isLeaf())
					if(!without || node.getBddFlag()<=0)
					{
						Expression expr=(Expression)node.getDistribution();
						if(expr!=null)
							expr.addUnreliableTimes(unreliableData._times, maxTime);
					}
			unreliableData._maxTime=maxTime;
		}

		return unreliableData._times;
	}

	/**
	 * to prepare calculation before to use analytical numeric method. 
	 * 
	 * @param times standard times concerned to calculation
	 */
	public void prepareCompute(SortedSet<Double> times)
	{
		// Only leaves carry distributions, so gates are skipped.
		for(Node var: _variables.values())
			if(var.isLeaf())
			{
				AlbiExpression expr=var.getDistribution();
				if(expr!=null)
					expr.prepareCompute(times);
			}
	}

}
