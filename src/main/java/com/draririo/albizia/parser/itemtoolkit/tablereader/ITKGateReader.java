package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.parser.itemtoolkit.ConflictManager;
import com.draririo.albizia.parser.itemtoolkit.ITKException;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Reads the FT_Gates sheet in one of three passes chosen by Mode. GATES_READ names plain gates and
 * records them as children of their parent ID. GATES_LINK adds the gate named by a repeat or
 * transfer row to that row's parent. GATES_CREATE builds the gate definitions. LINK and CREATE
 * look up _mapIDGateToName, so READ or setMapIDGateToName must come first.
 */
public class ITKGateReader extends ITKNodeReader {

    public static final String ATTR_ITK_TRANSFER_GATES = "ItemToolKit@TransferGates";
    public static final String ATTR_ITK_RMK = "ItemToolKit@Rmk";
    private Map<Integer, Set<Node>> _mapIDGateToChildren;
    private Mode _mode;
    private Store _store;
    private Map<Integer, List<Node>> _mapIDSystemToGates;
    private Map<Integer, String> _mapIDGateToName;
    private Set<Node> _transferGates;

    public ITKGateReader(
            Workbook base,
            AlbiErrorHandler error,
            ConflictManager conflictMng,
            Store store,
            Map<Integer, Set<Node>> mapIDGateToChildren,
            Mode mode) {

        super(base, error, mode.getSheetTable(), conflictMng);
        // The map is mutated in place, so handing the same instance to each pass carries the
        // children recorded by READ and LINK into CREATE.
        _mapIDGateToChildren = mapIDGateToChildren;
        _store = store;
        _mode = mode;
        _mapIDSystemToGates = new LinkedHashMap<Integer, List<Node>>();
    }

    @Override
    public String getIDTable() {
        return _mode.getSheetTable();
    }

    @Override
    public void startSheet() throws IOException {
        // super.startSheet treats every row first, so deletion sees all transfer gates collected
        // by createGates in this same pass.
        super.startSheet();

        if (_mode == ITKTableReader.Mode.GATES_CREATE) {
            deleteTransferGates();
        }
    }

    @Override
    public void doTreatmentRow(Row row) throws IOException {
        switch (_mode) {
            case GATES_READ:
                readGates(row);
                break;

            case GATES_LINK:
                linkGates(row);
                break;

            case GATES_CREATE:
                createGates(row);
                break;

            default:
                break;
        }
    }

    public Map<Integer, List<Node>> getMapIDSystemToGates() {
        return _mapIDSystemToGates;
    }

    public Map<Integer, String> getMapIDGateToName() {
        return _mapIDGateToName;
    }

    public void setMapIDGateToName(Map<Integer, String> mapIDGateToName) {
        _mapIDGateToName = mapIDGateToName;
    }

    public Set<Node> getTransferGatesToDelete() {
        return _transferGates;
    }
    /**
     * Keys are matched exactly, case included. A type absent from the map yields null, which falls
     * back to AND with an error in createGates.
     */
    private static final Map<String, AlbiNode.Type> _mapTypeGate;

    static {
        _mapTypeGate = new LinkedHashMap<String, AlbiNode.Type>();
        _mapTypeGate.put("AND", AlbiNode.Type.AND);
        _mapTypeGate.put("NOT", AlbiNode.Type.NOT);
        _mapTypeGate.put("OR", AlbiNode.Type.OR);
        _mapTypeGate.put("XOR", AlbiNode.Type.XOR);
        _mapTypeGate.put("VOTE", AlbiNode.Type.ATLEAST);
        // INHIBIT gates are read as AND gates
        _mapTypeGate.put("INHIBIT", AlbiNode.Type.AND);
        _mapTypeGate.put("NULL", AlbiNode.Type.AND);
        // TRANSFER gates are mapped to an AND and deleted once the GATES_CREATE sheet is read
        _mapTypeGate.put("TRANSFER", AlbiNode.Type.AND);
        _mapTypeGate.put("REPEAT", AlbiNode.Type.AND);
        _mapTypeGate.put("", AlbiNode.Type.AND);
    }

    private void readGates(Row row) {
        int idGate = getIntValue(row, "ID");
        int parentIDGate = getIntValue(row, "Parent ID");

        if (parentIDGate == -1) // For this case the row is empty or the parent is not defined
        {
            return;
        }

        if (idGate == -1) {
            return;
        }

        int repeatGateID = getIntValue(row, "Repeat Gate Source ID");
        int transferGateID = getIntValue(row, "Project Txred Gate ID");

        String nameGate = getStringValue(row, "Name");
        nameGate = getNameWithoutConflict(nameGate);

        if (_mapIDGateToName == null) {
            _mapIDGateToName = new LinkedHashMap<Integer, String>();
        }

        // The parent's set is created before the repeat/transfer check. A parent referenced only
        // by such rows still gets an empty set, so createGates builds its definition from no
        // children instead of reporting a missing definition.
        Set<Node> nodes = _mapIDGateToChildren.get(parentIDGate);

        if (nodes == null) {
            // The parent may not be read in this table
            _mapIDGateToChildren.put(parentIDGate, new LinkedHashSet<Node>());
        }

        // Only rows whose two reference IDs are both 0 are plain gates. Repeat and transfer rows
        // are left to linkGates and never get a name entry, so they cannot themselves be
        // referenced.
        if (repeatGateID != 0 || transferGateID != 0) {
            return;
        }
        _mapIDGateToChildren.get(parentIDGate).add(_store.findOrCreateVariable(nameGate));
        _mapIDGateToName.put(idGate, nameGate);
    }

    private void linkGates(Row row) {
        int systemIDGate = getIntValue(row, "System ID");
        int parentIDGate = getIntValue(row, "Parent ID");

        if (parentIDGate == -1) // For this case the row is empty or the parent is not defined
        {
            return;
        }
        if (systemIDGate == -1) {
            return;
        }

        int repeatGateID = getIntValue(row, "Repeat Gate Source ID");
        int transferGateID = getIntValue(row, "Project Txred Gate ID");

        // This mirrors readGates: here only repeat or transfer rows are treated.
        if (repeatGateID == 0 && transferGateID == 0) {
            return;
        }

        if (_mapIDGateToChildren.get(parentIDGate) == null) {
            // The parent may not be read in this table
            _mapIDGateToChildren.put(parentIDGate, new LinkedHashSet<Node>());
        }

        // "realVar" is the variable name of the gate referenced by a repeat or transfer gate.
        // It is added as another son of the parent of the repeat or transfer gate.
        String realVar;
        // When both IDs are set, the repeat source wins.
        if(repeatGateID != 0)
        {
            realVar =  _mapIDGateToName.get(repeatGateID);
        }
        else
        {
            realVar =  _mapIDGateToName.get(transferGateID);
        }   
        if(realVar != null) // The referenced gate may not have been read
        {
            _mapIDGateToChildren.get(parentIDGate).add(_store.findOrCreateVariable(realVar));
        }
    }

    /**
     * Repeat and transfer rows are skipped as in readGates, so name is the one registered for this
     * ID. Every row that passes the checks adds its gate to its system's list, with or without a
     * definition.
     */
    private void createGates(Row row) {
        int idGate = getIntValue(row, "ID");
        int systemIDGate = getIntValue(row, "System ID");

        if (systemIDGate == -1) // For this case the row is empty or the system is not defined
        {
            return;
        }
        if (idGate == -1) {
            return;
        }

        int repeatGateID = getIntValue(row, "Repeat Gate Source ID");
        int transferGateID = getIntValue(row, "Project Txred Gate ID");

        if (repeatGateID != 0 || transferGateID != 0) {
            return;
        }

        String name = _mapIDGateToName.get(idGate);
        String desc = getStringValue(row, "Description");
        String typeStr = getStringValue(row, "Type");
        String notes = getStringValue(row, "Notes");
        String partNumber = getStringValue(row, "Part Number");
        String refIDGate = getStringValue(row, "Reference ID");
        String lcnGate = getStringValue(row, "LCN");

        // The gate must exist
        Node gate = _store.findOrCreateVariable(name);
        gate.setLabel(generateDesc(desc, notes, null));
        setAttribute(gate, partNumber, refIDGate, lcnGate);

        // Children are keyed by this gate's own ID, because rows naming it as parent were
        // collected under that ID.
        Set<Node> children = _mapIDGateToChildren.get(idGate);
        Node gateDef;
        if (children == null) {
            _error.addError(
                    new ITKException(true, getIDTable(), getLine(), Resources.formatMsg("ITEMTOOLKIT_NO_DEF_ON_GATE", name)));
            // A gate without sons in the table gets the default failure mode
            gate.setDistribution(ITKFMReader.ITKFailureMode.DEFAULT_FM.getLaw());
        } else {

            AlbiNode.Type type = _mapTypeGate.get(typeStr);
            if (type == AlbiNode.Type.ATLEAST) {
                // This is the k of the vote gate; an absent Vote cell reads as -1.
                int n = getIntValue(row, "Vote");
                gateDef = _store.createAtLeast(new ArrayList<Node>(children), n);
            } else if (type == null) {
                _error.addError(new ITKException(true, getIDTable(), getLine(),
                        Resources.formatMsg("ITEMTOOLKIT_NO_TYPE_ON_GATE", name, typeStr)));
                gateDef = _store.createAnd(new ArrayList<Node>(children));
            } else {
                gateDef = _store.createGate(type, new ArrayList<Node>(children));
            }

            if (typeStr.equals("INHIBIT")) {
                _error.addError(new ITKException(true, getIDTable(), getLine(), Resources.formatMsg("ITEMTOOLKIT_GATE_INHIBIT_TO_AND", name)));
            } // A transfer gate is expected to have only one son
            // It will be removed
            else if (typeStr.equals("TRANSFER")) {
                if (children.size() != 1) {
                    _error.addError(
                            new ITKException(true, getIDTable(), getLine(), Resources.formatMsg("ITEMTOOLKIT_GATE_MULTIPLE_SONS", name, typeStr)));
                }
                // Transfer gates are deleted once the whole sheet is read
                if (_transferGates == null) {
                    _transferGates = new LinkedHashSet<Node>();
                }
                // Only the gate variable is kept; deleteTransferGates later reaches its definition
                // through its single child.
                _transferGates.add(gate);
            } // It is a NULL or a gate without type
            else if (typeStr.equals("NULL") || typeStr.equals("")) {
                if (children.size() != 1) {
                    _error.addError(
                            new ITKException(true, getIDTable(), getLine(), Resources.formatMsg("ITEMTOOLKIT_GATE_MULTIPLE_SONS", name, typeStr)));
                }

                // The gate is marked with an attribute; its definition is still built with the
                // type from _mapTypeGate.
                gate.addAttribute(ATTR_ITK_RMK, "true");
            }
            _store.assignDefinition(gate, gateDef);
        }
        List<Node> list = _mapIDSystemToGates.get(systemIDGate);
        if (list == null) {
            _mapIDSystemToGates.put(systemIDGate, new ArrayList<Node>());
        }
        _mapIDSystemToGates.get(systemIDGate).add(gate);
    }

    /**
     * Assumes the shape parent -> transfer gate -> definition -> sons built by createGates. Both
     * the transfer gate and its definition are unlinked and removed, and every parent is linked
     * directly to every son. For example, parents P1 and P2 with son S give P1->S and P2->S.
     */
    public final void deleteTransferGates() {
        if (_transferGates == null || _transferGates.isEmpty()) {
            return;
        }

        for (Node transferGate : _transferGates) {
            List<Node> parents = (List<Node>) transferGate.getParents();
            List<Node> children = transferGate.getChildren();
            if (children == null || children.size() != 1) {
                // Should not happen
                continue;
            }

            // The transfer gate's only child is the definition assigned in createGates, not the
            // referenced gate.
            Node defGate = children.get(0);
            children = defGate.getChildren();

            if (children == null || children.size() != 1) {
                // Should not happen
                Logger.getLogger(ITKGateReader.class.getName()).log(Level.WARNING, "Transfer gate with multiple sons.");
            }

            // Fix the graph
            // Parent of the gate is Parent of the son.
            // Child of the gate should be child of the node got.

            // Erasing Transfer Gate as a parent
            for (Node parent : parents) {
                parent.getChildren().remove(transferGate);
            }

            // Erasing TGate Node as a child
            for (Node child : children) {
                child.getParents().remove(defGate);
            }

            // The purpose of merging node is done here.
            for (Node parent : parents) {
                for (Node child : children) {
                    parent.addChild(child);
                    child.addParent(parent);
                }
            }

            // Since we do not have the system ID here, we add an attribute.
            if (children != null && children.size() == 1) {
                Node child = children.get(0);
                child.addAttribute(ATTR_ITK_TRANSFER_GATES, "true");
            }

            // All links of both nodes are cleared before removal, so no remaining node keeps an
            // edge to them.
            transferGate.getChildren().clear();
            transferGate.getParents().clear();
            defGate.getChildren().clear();
            defGate.getParents().clear();
            // Delete gates from the store.
            _store.removeVariable(transferGate);
            _store.removeVariable(defGate);
        }
    }
}
