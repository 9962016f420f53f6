/*
 * Represents one vertex of a Boolean formula graph: a named variable, a TRUE or FALSE constant, or
 * an operator, linked both ways through parent and child lists that are filled by addParent and
 * addChild. A variable with one child is defined by that formula, and a childless variable is a
 * basic event that may carry a probability law. The printing methods recurse into the children to
 * write the graph as DAG text or as XML, and the travel methods drive a FunctionTravelNode
 * callback down or up the links. Each node also keeps two scratch integer flags and, for each BDD
 * handler, the integer that stands for this node in that manager.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.bdd.Handler;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.parser.XMLEscape;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class Node extends AlbiNode implements Comparable<Node>
{
  /**
   * Attribute keys starting with '#' hold internal data such as gate thresholds, and
   * getAttributes, the DAG printer and the XML attribute printer all skip them.
   */
  public static final String ATTR_ATLEAST    = "#AtLeast";
  public static final String ATTR_ATMOST    = "#AtMost";
  
  /**
   * Shared instances of the two constant types; they are built through Node(Type), so their _name
   * stays null.
   */
  public static Node __TRUE  = new Node(Type.TRUE);   
  public static Node __FALSE = new Node(Type.FALSE);   

  // le nom de cette variable
  private String  _name;
  // son indice dans le store
  private int     _id;
  // son indice dans la collection du store
  private int     _indice;
  
  // label associe
  private String _label;

  private Type _type;

  /**
   * Scratch integers with no meaning inside this class; they start at 0 and change only through
   * the setters or direct access from the package.
   */
  int _bddFlag;
  int _flag;

  // la gestion des attributes du noeud
  private Map<String, String>  _attributes;

  /**
   * Builds a VAR node; the parent and child lists and the attribute map are created only when
   * first needed.
   */
  public Node(String name)
  {
    this(AlbiNode.Type.VAR);
    _name = name;
  }
  
  public Node(Type t)
  {
    this();
    _type = t;
  }
  
  /**
   * Leaves the lists and the attribute map null so that a node with no links holds no collections;
   * _indice stays -1 until setIndice is called.
   */
  private Node()
  {
    _name = null;
    _attributes = null;
    _parents = null;
    _children = null;
    _flag = 0;
    _indice = -1;
  }

  public String getName()
  {
    return _name;
  }
  
  public int getID()
  {
    return _id;
  }
  
  void setID(int id)
  {
    _id = id;
  }

  public int getIndice()
  {
    return _indice;
  }

  void setIndice(int indice)
  {
    _indice = indice;
  }

  /**
   * Orders first by type in enum declaration order, then VAR nodes by name; two non-VAR nodes of
   * the same type compare equal whatever their children, so two AND gates give 0.
   */
  public int compareTo(Node o)
  {
    int result = _type.compareTo(o.getType());
    if (result != 0)
      return result;
    if (_type == Type.VAR)
      return _name.compareTo(o.getName());
    return 0;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String lbl)
  {
    _label = lbl;
  }

  public Type getType()
  {
    return _type;
  }

  public int getBddFlag()
  {
    return _bddFlag;
  }
  
  public void setBddFlag(int v)
  {
    _bddFlag = v;
  }
  
  public int getFlag()
  {
    return _flag;
  }

  public void setFlag(int v)
  {
    _flag = v;
  }

  /**
   * A node whose parent list was never created, or is empty, counts as a root.
   */
  public boolean isRoot()
  {
    if (_parents == null)
      return true;
    return _parents.isEmpty();
  }

  public boolean isLeaf()
  {
    if (_children == null)
      return true;
    return _children.isEmpty();
  }

  /**
   * True only for a variable defined by exactly one child that is a TRUE or FALSE constant, as in
   * 'h := true'.
   */
  public boolean isHouseEvent()
  {
    if (_type != Type.VAR)
      return false;
    if (getChildrenNumber() != 1)
      return false;
    Node def = getChildren().get(0);
    if (def.getType() == Type.TRUE)
      return true;
    if (def.getType() == Type.FALSE)
      return true;
    return false;
  }

  /**
   * Returns a new HashMap holding only the keys that do not start with '#', so edits to it do not
   * reach the node; returns null when no attribute was ever added.
   */
  public Map<String, String> getAttributes()
  {
    if (_attributes != null)
    {
      Map<String, String> result = new HashMap<String, String>();
      for (Map.Entry<String, String> attr : _attributes.entrySet())
      {
        String key = attr.getKey();
        if (key.startsWith("#"))
          continue;
        result.put(attr.getKey(), attr.getValue());
      }
      return result;
    }
    return _attributes;
  }

  public void addAttribute(String attr, String val)
  {
    // A TreeMap keeps the keys sorted, so printDAGOther writes attribute lines in key order.
    if (_attributes == null)
      _attributes = new TreeMap<String, String>(); 
    _attributes.put(attr, val);
  }
  
  public String getAttribute(String nameAttr)
  {
    if (_attributes == null)
      return null;
    return _attributes.get(nameAttr);
  }
  
  // la probabilité éventuelle si la variable est une feuille 
  private Expression _distribution = null;
  private List<Node>   _parents;
  private List<Node>   _children;
  
  public void setDistribution(Expression distrib)
  {
    _distribution = distrib;
  }
  
  public AlbiExpression getDistribution()
  {
    return _distribution;
  }
  
  public void addParent(Node n)
  {
    if (_parents == null)
      _parents = new ArrayList<Node>();
    _parents.add(n);
  }
  
  /**
   * Creates the list on the first call and returns the node's own list, so callers see later
   * additions.
   */
  public List <? extends AlbiNode> getParents()
  {
    if (_parents == null)
      _parents = new ArrayList<Node>();
    return _parents;
  }

  public List<String> getParentsNames()
  {
    if (_parents == null)
      _parents = new ArrayList<Node>();
    List<String> names = new ArrayList<String>();
    for(Node parent : _parents)
      names.add(parent.getName());
    return names;
  }

  public int getParentsNumber()
  {
    if (_parents == null)
      return 0;
    return _parents.size();
  }

  public void addChild(Node n)
  {
    if (_children == null)
      _children = new ArrayList<Node>();
    _children.add(n);
  }
  
  public List<Node> getChildren()
  {
    if (_children == null)
      _children = new ArrayList<Node>();
    return _children;
  }

  public List<String> getChildrenNames()
  {
    if (_children == null)
      _children = new ArrayList<Node>();
    List<String> names = new ArrayList<String>();
    for(Node child : _children)
      names.add(child.getName());
    return names;
  }
  
  public int getChildrenNumber()
  {
    if (_children == null)
      return 0;
    return _children.size();
  }
  
  // la structure associe le handler d'un BDD a un entier. Celui ci représente 
  // la réduction de ce noeud pour le manager de BDD designe
  Map<Handler, Integer> _bddFromHandler = new HashMap<Handler, Integer>();
  
  /**
   * With assertions enabled, registering a second BDD for the same handler fails; with assertions
   * disabled, put replaces the earlier value.
   */
  public void addBDDForHandler(Handler hBDD, int bdd)
  {
    assert(_bddFromHandler.get(hBDD) == null);
    _bddFromHandler.put(hBDD, bdd);
  }
  
  public Integer getBDDForHandler(Handler hBDD)
  {
    return _bddFromHandler.get(hBDD);
  }

  /**
   * Returns the removed BDD, or null when none was stored and assertions are disabled.
   */
  public Integer removeBDDForHandler(Handler hBDD)
  {
    assert(_bddFromHandler.get(hBDD) != null);
    return _bddFromHandler.remove(hBDD);
  }

  /**
   * Writes nothing for constants and operators; a variable with exactly one child is printed as
   * 'name := formula;', with a root marker when it has no parents, and its law and attribute lines
   * follow in every case.
   */
  public void printDAG(Writer out) throws IOException
  {
    if (_type != Type.VAR)
      return;
    if (getChildrenNumber() == 1)
    {
      out.write(getName());
      if (isRoot())
        out.write(" /* root */");
      out.write(" := ");
      Node def = getChildren().get(0);
      def.printDAGFormula(out);
      out.write(";\n");
    }
    printDAGOther(out);
  }

  void printDAGOther(Writer out) throws IOException
  {
    // Only a childless variable with a distribution gets a law line, and the 'constant' keyword
    // marks a value for which isDistribution is false.
    if ((_distribution != null)&&(isLeaf()))
    {
      out.write("law ");
      out.write(getName());
      out.write(" ");
      if (!_distribution.isDistribution())
        out.write("constant ");
      _distribution.printDAG(out);
      out.write(";\n");
    }
    if (_attributes != null)
      for (Map.Entry<String, String> attr : _attributes.entrySet())
      {
        String key = attr.getKey();
        if (key.startsWith("#"))
          continue;
        out.write("attribute set ");
        out.write(key);
        out.write(" ");
        out.write(getName());
        out.write(" \"");
        out.write(attr.getValue());
        out.write("\" ;\n");
      }
  }

  /**
   * Writes this node's subformula inline by recursing into the children; a variable prints by name
   * only, so a defined gate appears as a reference and is not expanded.
   */
  void printDAGFormula(Writer out) throws IOException
  {
    switch(_type)
    {
      case VAR:
        out.write(_name);
        break;
      case TRUE:
      case FALSE:
        out.write(_type.ToStringDag());
        break;
      // Infix operators join the children with their DAG symbol inside parentheses, so three
      // children a, b, c give '( a op b op c )'.
      case AND:
      case OR:
      case XOR:
      case IFF:
      case IMPLY:
        out.write("( ");
        for (Iterator<Node> i = _children.iterator(); i.hasNext();)
        {
          Node node = i.next();
          node.printDAGFormula(out);
          if (i.hasNext())
            out.write(" " + _type.ToStringDag() + " ");
        }
        out.write(" )");
        break;
      // Reads the first three children as condition, then-branch and else-branch: '( c ? t : e )'.
      case ITE:
      {
        Iterator<Node> i = _children.iterator();
        out.write("( ");
        i.next().printDAGFormula(out);
        out.write(" ? ");
        i.next().printDAGFormula(out);
        out.write(" : ");
        i.next().printDAGFormula(out);
        out.write(" )");
        break;
      }
      // Written in function style with the XML name, as in 'name(a, b)'.
      case NAND:
      case NOR:
        out.write(_type.ToStringXml() + "(");
        for (Iterator<Node> i = _children.iterator(); i.hasNext();)
        {
          Node node = i.next();
          node.printDAGFormula(out);
          if (i.hasNext())
            out.write(", ");
        }
        out.write(")");
        break;
      case ATLEAST:
      {
        // Written as '@(k, [a, b] )', where k is the #AtLeast attribute, or 0 when it is absent.
        out.write("@(");
        String atLeast = getAttribute(ATTR_ATLEAST);
        if (atLeast == null)
          out.write("0");
        else
          out.write(atLeast);
        out.write(", [");
        for (Iterator<Node> i = _children.iterator(); i.hasNext();)
        {
          Node node = i.next();
          node.printDAGFormula(out);
          if (i.hasNext())
            out.write(", ");
        }
        out.write("] )");
        break;
      }
      case CARDINALITY:
      {
        // Same layout with both bounds, each 0 when absent: '#(min, max, [a, b] )'.
        out.write("#(");
        String atLeast = getAttribute(ATTR_ATLEAST);
        if (atLeast == null)
          out.write("0");
        else
          out.write(atLeast);
        out.write(", ");
        String atMost = getAttribute(ATTR_ATMOST);
        if (atMost == null)
          out.write("0");
        else
          out.write(atMost);
        out.write(", [");
        for (Iterator<Node> i = _children.iterator(); i.hasNext();)
        {
          Node node = i.next();
          node.printDAGFormula(out);
          if (i.hasNext())
            out.write(", ");
        }
        out.write("] )");
        break;
      }
      case EXISTS:
      case FORALL:
      case COFACTOR:
        out.write(_type.ToStringDag());
        out.write(" ");
        // cpt counts the children written so far: with three children a, b, c the output is 'op a,
        // b c ', so the last child is set off from the others by a space instead of a comma.
        int cpt = 1;
        int nbr = _children.size();
        for (Iterator<Node> i = _children.iterator(); i.hasNext();)
        {
          i.next().printDAGFormula(out);
          out.write((cpt++ < (nbr - 1)) ? ", " : " ");
        }
        break;
      case NOT:
      {
        Iterator<Node> i = _children.iterator();
        // Only the first child is printed, prefixed with '-'.
        out.write("-");
        i.next().printDAGFormula(out);
        break;
      }
    }
  }
  
  /**
   * Returns the inline formula, not the definition; StringWriter does not raise IOException, so
   * the catch only satisfies the checked signature.
   */
  public String toString()
  {
    StringWriter sw = new StringWriter(128);
    try
    {
      printDAGFormula(sw);
    }
    catch (IOException ex)
    {
    }
    return sw.toString();
  }

  /**
   * Only variables are written; the house-event test must come before the one-child gate test
   * because a house event also has exactly one child, and a variable with two or more children
   * writes nothing.
   */
  public void printXML(Writer out, String indent) throws IOException
  {
    if (_type != Type.VAR)
      return;
    if (isHouseEvent())
    {
      out.write(indent);
      out.write("<define-house-event name='");
      out.write(XMLEscape.toXML(getName()));
      out.write("'>\n");
      
      PrinterUtility.printXMLAttributes(out, indent+"  ", this);
      Node def = getChildren().get(0);
      
      def.printXMLFormula(out, indent+"  ");
      out.write(indent);
      out.write("</define-house-event>\n");
    }
    else if (getChildrenNumber() == 1)
    {
      out.write(indent);
      out.write("<define-gate name='");
      out.write(XMLEscape.toXML(getName()));
      out.write("'>\n");
      
      PrinterUtility.printXMLAttributes(out, indent+"  ", this);
      Node def = getChildren().get(0);
      
      def.printXMLFormula(out, indent+"  ");
      out.write(indent);
      out.write("</define-gate>\n");
    }
    else if (isLeaf())
    {
      out.write(indent);
      out.write("<define-basic-event name='");
      out.write(XMLEscape.toXML(getName()));
      out.write("'>\n");
      
      PrinterUtility.printXMLAttributes(out, indent+"  ", this);
      
      // The distribution element is written only when a law was set, and its content sits two
      // levels deeper than the event.
      if (_distribution != null)
      {
        out.write(indent);
        out.write("  <distribution>\n");
        _distribution.printXML(out, indent+"    ");
        out.write(indent);
        out.write("  </distribution>\n");
      }
      out.write(indent);
      out.write("</define-basic-event>\n");
    }
  }

  /**
   * Writes a reference element for a variable and a full element for an operator, recursing with
   * two more spaces per level.
   */
  void printXMLFormula(Writer out, String indent) throws IOException
  {
    switch(_type)
    {
      case VAR:
        out.write(indent);
        // Leaf is tested first: a childless variable is a basic event, a house event always has
        // one child, and any other defined variable is a gate reference.
        if (isLeaf())
          out.write("<basic-event name='");
        else if (isHouseEvent())
          out.write("<house-event name='");
        else
          out.write("<gate name='");
        out.write(XMLEscape.toXML(_name));
        out.write("'/>\n");
        break;
      case TRUE:
      case FALSE:
        out.write(indent);
        out.write("<constant value='");
        out.write(_type.ToStringXml());
        out.write("'/>\n");
        break;
      case AND:
      case OR:
      case XOR:
      case IFF:
      case IMPLY:
      case ITE:
      case NAND:
      case NOR:
      case ATLEAST:
      case CARDINALITY:
      case EXISTS:
      case FORALL:
      case COFACTOR:
      case NOT:
      {
        out.write(indent);
        out.write("<");
        out.write(_type.ToStringXml());
        // Threshold gates carry their bounds as min and max XML attributes, each 0 when the '#'
        // attribute is missing.
        if ((_type == Type.ATLEAST)||(_type == Type.CARDINALITY))
        {
          out.write(" min='");
          String atLeast = getAttribute(ATTR_ATLEAST);
          if (atLeast == null)
            out.write("0");
          else
            out.write(atLeast);
          out.write("'");
        }
        if (_type == Type.CARDINALITY)
        {
          out.write(" max='");
          String atMost = getAttribute(ATTR_ATMOST);
          if (atMost == null)
            out.write("0");
          else
            out.write(atMost);
          out.write("'");
        }
        out.write(">\n");
        for (Iterator<Node> i = _children.iterator(); i.hasNext();)
        {
          Node node = i.next();
          node.printXMLFormula(out, indent+"  ");
        }
        out.write(indent);
        out.write("</");
        out.write(_type.ToStringXml());
        out.write(">\n");
        break;
      }
    }
  }
  

  /**
   * Calls onGo before the children and onReturn after them; false from onGo skips the children and
   * onReturn, and stopRecurse skips both once and is cleared here. A child's false result does not
   * stop its siblings, and with no visited set a node reached by several paths is visited once per
   * path.
   */
  public boolean travelToChildren(FunctionTravelNode f, Object userData)
  {
    if (!f.onGo(this, userData))
      return false;
    if (f.stopRecurse)
    {
      f.stopRecurse = false;
      return true;
    }
    if (!isLeaf())
      for (Iterator<Node> iterator = _children.iterator(); iterator.hasNext();)
      {
        final Node child = iterator.next();
        child.travelToChildren(f, userData);
      }
    if (!f.onReturn(this, userData))
      return false;
    return true;
  }

  /**
   * Same protocol as travelToChildren, following parent links upward.
   */
  public boolean travelToParents(FunctionTravelNode f, Object userData)
  {
    if (!f.onGo(this, userData))
      return false;
    if (f.stopRecurse)
    {
      f.stopRecurse = false;
      return true;
    }
    if (!isRoot())
      for (Iterator<Node> iterator = _parents.iterator(); iterator.hasNext();)
      {
        Node parent = iterator.next();
        parent.travelToParents(f, userData);
      }
    if (!f.onReturn(this, userData))
      return false;
    return true;
  }
  
  /**
   * Randomly reorders the node's own child list; implication, if-then-else and the exists, forall
   * and cofactor forms keep their order because their children are read by position, and nodes
   * with one child or none are left as they are.
   */
  public void shuffleAssociativeCommutativeOperators(Random rnd)
  {
    if (getChildrenNumber() <= 1)
      return;
    switch (getType())
    {
      case IMPLY:
        return;
      case ITE:
        return;
      case EXISTS:
        return;
      case FORALL:
        return;
      case COFACTOR:
        return;
      default:
        break;
    }
    Collections.shuffle(_children, rnd);
  }
}
