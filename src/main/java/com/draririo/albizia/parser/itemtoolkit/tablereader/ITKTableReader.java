/*
 * Base for readers that each handle one worksheet of a workbook. The constructor looks up the
 * sheet and maps the header row's titles to column indexes. startSheet skips the header and hands
 * every later row to the subclass's doTreatmentRow, and the typed getters use the title map to
 * read cells. Mode ties a reading pass to a sheet name, and several passes share one sheet.
 */
package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.store.Node;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public abstract class ITKTableReader {

    /**
     * This is null when the workbook has no sheet of that name; then startSheet does nothing and
     * the column map stays empty.
     */
    protected Sheet _sheet;
    /**
     * Maps each header title to its zero-based column index; if a title appears twice, the later
     * column wins.
     */
    protected Map<String, Integer> _mapColNamesToIdx;
    /**
     * This is the row number counted from 1, with the header as row 1. It reaches 2 for the first
     * data row and is used when reporting errors.
     */
    private int _line;
    protected final AlbiErrorHandler _error;

    public ITKTableReader(Workbook base, AlbiErrorHandler error, String sheetTable) {
        _sheet = base.getSheet(sheetTable);
        _error = error;
        initializePosCol();
    }

    /**
     * getIDTable runs here, during super construction, before any subclass field is set.
     */
    public ITKTableReader(Workbook base, AlbiErrorHandler error) {
        _sheet = base.getSheet(getIDTable());
        _error = error;
        initializePosCol();
    }

    public abstract String getIDTable();

    public abstract void doTreatmentRow(Row row) throws IOException;

    public final int getLine() {
        return _line;
    }

    public void startSheet() throws IOException {
        if (_sheet == null) {
            return;
        }

        Iterator<Row> iterator = _sheet.iterator();
        // The first row is always the header
        if (iterator.hasNext()) iterator.next();
        // The POI row iterator skips rows that are not physically defined, so _line counts defined
        // rows and can lag behind the sheet's own row numbers.
        _line = 1;
        while (iterator.hasNext()) {
            _line++;
            doTreatmentRow(iterator.next());
        }
    }

    protected final String getStringValue(Row row, String colName) {
        return getStringValue(row, colName, false);
    }

    protected final String getStringValue(Row row, String colName, boolean withMultiplesChoices) {

        Integer idx = _mapColNamesToIdx.get(colName);
        // When withMultiplesChoices is true, a missing column returns null instead of throwing, so
        // the varargs overload can try the next name.
        if (idx == null && !withMultiplesChoices) {// if it is a multiple choice it can return null
            throw new IllegalArgumentException(Resources.formatMsg("ITEMTOOLKIT_COLUMN_NOT_EXIST", colName));
        }

        if (idx == null) {
            return null;
        }

        Cell cell = row.getCell(idx);

        return cell != null ? cell.getStringCellValue() : null;
    }

    /**
     * Tries the names in order and returns the first non-null cell text. A column that exists but
     * has an empty cell also yields null. If no listed name gives text, this throws.
     */
    protected final String getStringValue(Row row, String... colNames) {
        if (colNames == null) {
            return null;
        }

        for (String colName : colNames) {
            String value = getStringValue(row, colName, true);
            if (value != null) {
                return value;
            }
        }
        throw new IllegalArgumentException(Resources.formatMsg("ITEMTOOLKIT_COLUMN_NOT_EXIST", Arrays.toString(colNames)));
    }

    protected final double getDoubleValue(Row row, String colName) {
        return getDoubleValue(row, colName, false);
    }

    /**
     * A missing column gives NaN only in multiple-choice mode, and a missing cell gives -1. A cell
     * that exists but is blank reads as 0 through POI.
     */
    protected final double getDoubleValue(Row row, String colName, boolean withMultipleChoices) {

        Integer idx = _mapColNamesToIdx.get(colName);
        if (idx == null && !withMultipleChoices) {
            throw new IllegalArgumentException(Resources.formatMsg("ITEMTOOLKIT_COLUMN_NOT_EXIST", colName));
        }
        if (idx == null) {
            return Double.NaN;
        }

        Cell cell = row.getCell(_mapColNamesToIdx.get(colName));

        return cell != null ? cell.getNumericCellValue() : -1;
    }

    /**
     * Only a missing column yields NaN, so the first listed column that exists is returned even
     * when its cell is absent (-1).
     */
    protected final double getDoubleValue(Row row, String... colNames) {
        if (colNames == null) {
            return Double.NaN;
        }

        for (String colName : colNames) {
            double value = getDoubleValue(row, colName, true);
            if (!Double.isNaN(value)) {
                return value;
            }
        }
        throw new IllegalArgumentException(Resources.formatMsg("ITEMTOOLKIT_COLUMN_NOT_EXIST", Arrays.toString(colNames)));
    }

    /**
     * The cast truncates toward zero, so 3.7 gives 3, and an absent cell gives -1.
     */
    protected final int getIntValue(Row row, String colName) {
        return (int) getDoubleValue(row, colName);
    }

    /**
     * Sections go in a fixed order: notes, then failure model (only if it has a description), then
     * desc. For notes "n" and desc "d" the result is "Notes:\nn\n\nd". The result is null when
     * every part is blank.
     */
    protected String generateDesc(String desc, String notes, ITKFMReader.ITKFailureMode fm) {
        StringBuilder sb = new StringBuilder();

        if (notes != null && !notes.trim().isEmpty()) {
            sb.append("Notes:\n");
            sb.append(notes).append("\n\n");
        }
        if (fm != null) {
            String fmDesc = fm.getDesc();
            if (fmDesc != null && !fmDesc.trim().isEmpty()) {
                sb.append("Failure Model: ").append(fm.getName()).append("\n");
                sb.append(fmDesc).append("\n\n");
            }
        }
        if (desc != null && !desc.trim().isEmpty()) {
            sb.append(desc);
        }

        return sb.toString().isEmpty() ? null : sb.toString();

    }

    private void initializePosCol() {
        _mapColNamesToIdx = new LinkedHashMap<String, Integer>();
        if (_sheet == null || !_sheet.iterator().hasNext()) {
            return;
        }
        Row row = _sheet.iterator().next();
        // Title i is paired with column i, so the header cells must be filled without gaps from
        // the first column on.
        for (int i = 0; i < row.getPhysicalNumberOfCells(); ++i) {
            String title = row.getCell(i).getStringCellValue();
            _mapColNamesToIdx.put(title, i);
        }
    }

    /**
     * Adds some attributes to the node
     *
     * @param evt (nonull)
     * @param partNumber
     * @param refIDEvt
     * @param lcnEvt
     */
    protected final void setAttribute(Node evt, String partNumber, String refIDEvt, String lcnEvt) {
        if (partNumber != null && !partNumber.trim().isEmpty()) {
            evt.addAttribute("Part Number", partNumber);
        }
        if (refIDEvt != null && !refIDEvt.trim().isEmpty()) {
            evt.addAttribute("Reference ID", refIDEvt);
        }
        if (lcnEvt != null && !lcnEvt.trim().isEmpty()) {
            evt.addAttribute("LCN", lcnEvt);
        }
    }

    /**
     * Each constant is one reading pass. The three GATES_ passes all read FT_Gates and the three
     * SYSTEM_ passes all read FT_System, each treating the same rows differently.
     */
    public static enum Mode {

        GLOBAL_EVENTS("FT_Global_Events"),
        EVENTS("FT_Events"),
        GATES_READ("FT_Gates"),
        GATES_LINK("FT_Gates"),
        GATES_CREATE("FT_Gates"),
        SYSTEM_UNCERTAINTY("FT_System"),
        SYSTEM_INITIALIZE("FT_System"),
        SYSTEM_DEPTH("FT_System");
        String _sheetTable;

        private Mode(String sheetTable) {
            _sheetTable = sheetTable;
        }

        public String getSheetTable() {
            return _sheetTable;
        }
    }

    /**
     * Two objects are equal when both the id and the name match, and two null names count as
     * equal.
     */
    protected static class ITKObject {

        private int _id;
        private String _name;

        public ITKObject(int id, String name) {
            _id = id;
            _name = name;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ITKObject)) {
                return false;
            }

            ITKObject itkObj = (ITKObject) obj;

            return itkObj._id == _id && (_name == null ? itkObj._name == null : _name.equals(itkObj._name));
        }

        @Override
        public int hashCode() {
            int hashCode = 1;
            // Example: id 5 with a null name gives (1*2+5)*3+0 = 21.
            hashCode = hashCode * 2 + _id;
            hashCode = hashCode * 3 + (_name == null ? 0 : _name.hashCode());

            return hashCode;
        }
    }
}
