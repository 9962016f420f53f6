/*
 * Selects nodes related in the graph to those picked by a child selector: the child's names are
 * resolved to store nodes, the store computes roots, leaves, gates or the explored parents,
 * children, leaves or roots of them, and the result is mapped back to variable names.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SelectorNode extends Selector
{
  // nodes operation
  public enum Type
  {
    LEAVES,
    ROOTS,
    CHILDREN,
    PARENTS,
    DESCENDANTS,
    ANCESTORS,
    LEAF,
    GATE,
    ROOT
  };

  Selector _child;
  Type _type;
  
  public SelectorNode(Selector child, Type type)
  {
    _child = child;
    _type = type;
  }

  public Set<String> getSelected(Set<String> allSet, Object data, AlbiErrorHandler hError)
  {
    // Without a Store as data, or when the explorer returns null, the result is an empty set.
    if (data instanceof Store)
    {
      Store store = (Store) data;
      Set<String> names = _child.getSelected(allSet, data, hError);
      Collection<Node> result = explorer(store, convertToNodes(store, names));
      if (result != null)
        return convertToNames(result);
    }
    return new TreeSet<String>();
  }

  protected Collection<Node> convertToNodes(Store store, Collection<String> names)
  {
    List<Node> result = new ArrayList<Node>(names.size());
    Map<String, ? extends AlbiNode> map = store.getVariables();
    for (String name : names)
    {
      AlbiNode node = map.get(name);
      // Names missing from the store, or bound to another AlbiNode implementation, are dropped
      // without error.
      if ((node != null)&&(node instanceof Node))
        result.add((Node)node);
    }
    return result;
  }

  protected Set<String> convertToNames(Collection<Node> nodes)
  {
    // A LinkedHashSet keeps the explorer's order and removes duplicates, and non-variable nodes
    // are skipped.
    Set<String> result = new LinkedHashSet<String>();
    for (Node node : nodes)
      if (node.getType() ==  AlbiNode.Type.VAR)
        result.add(node.getName());
    return result;
  }

  Collection<Node> explorer(Store store, Collection<Node> src)
  {
    switch(_type)
    {
      case ROOT:
        return store.getRoots(src);
      case LEAF:
        return store.getLeaves(src);
      case GATE:
        return store.getGates(src);
      case LEAVES:
        return store.getExploreLeaves(src);
      case ROOTS:
        return store.getExploreRoots(src);
      case CHILDREN:
        return store.getExploreChildren(src);
      case PARENTS:
        return store.getExploreParents(src);
    }
    // DESCENDANTS and ANCESTORS have no case here, so they reach this exception.
    throw new IllegalArgumentException("Selector type not managed : " + _type);
  }
}
