/*
 * Writes the label and attributes block shared by XML definitions of any AlbiData.
 */
package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiData;
import com.draririo.albizia.parser.XMLEscape;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

class PrinterUtility
{
  static void printXMLAttributes(Writer out, String indent, AlbiData data) throws IOException
  {
    String label = data.getLabel();
    // The label element is skipped when the label is null or empty.
    if ((label != null)&&(label.length() > 0))
    {
      out.write(indent);
      out.write("<label>");
      out.write(XMLEscape.toXML(label));
      out.write("</label>\n");
    }
    Map<String, String> attributes = data.getAttributes();
    if (attributes == null)
      return;
    
    // Copying into a TreeMap sorts the keys, so output order does not depend on the map type
    // getAttributes returns.
    attributes = new TreeMap<String, String>(attributes);
    // Becomes true once the opening attributes tag is written; it stays false when every key
    // starts with '#', so no empty element is emitted.
    boolean first = false;
    for (Map.Entry<String, String> attr : attributes.entrySet())
    {
      String key = attr.getKey();
      if (key.startsWith("#"))
        continue;
      if (!first)
      {
        first = true;
        out.write(indent);
        out.write("<attributes>\n");
      }
      out.write(indent);
      out.write("  <attribute name='");
      out.write(XMLEscape.toXML(key));
      out.write("' value='");
      out.write(XMLEscape.toXML(attr.getValue()));
      out.write("'/>\n");
    }
    if (first)
    {
      out.write(indent);
      out.write("</attributes>\n");
    }
  }
}
