/*
 * Reads the project sheet into the store: the first data row gives the store its name and a label
 * built from the project fields, and one of those fields becomes a store attribute. Only one row
 * is read, because the overridden startSheet stops after it.
 */
package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

public class ITKProjectReader extends ITKTableReader {

    private final Store _store;

    /**
     * The base constructor calls getIDTable before _store is assigned, so getIDTable must keep
     * returning a constant and never read instance fields.
     */
    public ITKProjectReader(Workbook base, AlbiErrorHandler error, Store store) {
        super(base, error);
        _store = store;
    }

    @Override
    public String getIDTable() {
        return "IT_Project";
    }

    /**
     * Only the first data row is treated; a sheet without it leaves the store as it is. getLine
     * stays 0 because _line is not advanced here.
     */
    @Override
    public void startSheet() throws IOException {
        if (_sheet == null) {
            return;
        }

        Iterator<Row> iterator = _sheet.iterator();
        // The first row is always the header
        if (iterator.hasNext()) iterator.next();
        if (iterator.hasNext()) doTreatmentRow(iterator.next());
    }

    @Override
    public void doTreatmentRow(Row row) throws IOException {
        // "Name" and "Title" must be header titles, since the single-column getter throws when a
        // column is missing. A non-text cell in these columns makes POI throw.
        String name = getStringValue(row, "Name");
        String title = getStringValue(row, "Title");
        
        if( name == null) // For this case the row is empty
        {
            return;
        }
        // The store name is the title, a space, then the name; without a title it is the name.
        _store.setName(title == null || title.trim().isEmpty() ? name : title + ' ' +name);
        
        String pathName = getStringValue(row, "PathName");
        String partNumber = getStringValue(row, "PartNumber");
        String circuitRef = getStringValue(row, "Circuit Reference");
        String analyst = getStringValue(row, "Analyst");
        String desc = getStringValue(row, "Description");
        String funcDesc = getStringValue(row, "Function Description");
        String notes = getStringValue(row, "Notes");
        String compBy = getStringValue(row, "Compiled By");
        String approvBy = getStringValue(row, "Approved By");

        // The label has a fixed opening line and a blank line, then one entry per non-blank field.
        // Short fields are written as "Key: value" on one line, for example PathName "A/B" gives
        // "PathName: A/B". Long fields put the value on the next line, followed by a blank line.
        StringBuilder sb = new StringBuilder();
        sb.append("Document created in ItemToolKit, imported in GRIF.\n\n");
        if(pathName != null && ! pathName.trim().isEmpty()) sb.append("PathName").append(": ").append(pathName).append("\n");
        if(partNumber != null && ! partNumber.trim().isEmpty()) sb.append("PartNumber").append(": ").append(partNumber).append("\n");
        if(circuitRef != null && ! circuitRef.trim().isEmpty()) sb.append("Circuit Reference").append(": ").append(circuitRef).append("\n");
        // Analyst goes into a store attribute, not the label, so it never appears in the text
        // built here.
        if(analyst != null && ! analyst.trim().isEmpty()) _store.addAttribute("Analyst", analyst);
        if(compBy != null && ! compBy.trim().isEmpty()) sb.append("Compiled By").append(": ").append(compBy).append("\n");
        if(approvBy != null && ! approvBy.trim().isEmpty()) sb.append("Approved By").append(": ").append(approvBy).append("\n");
        if(desc != null && ! desc.trim().isEmpty()) sb.append("Description").append(":\n").append(desc).append("\n\n");
        if(funcDesc != null && ! funcDesc.trim().isEmpty()) sb.append("Function Description").append(":\n").append(funcDesc).append("\n\n");
        if(notes != null && ! notes.trim().isEmpty()) sb.append("Notes").append(":\n").append(notes).append("\n\n");

        _store.setLabel(sb.toString());
    }
}
