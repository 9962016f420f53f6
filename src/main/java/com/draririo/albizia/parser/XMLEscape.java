package com.draririo.albizia.parser;

public class XMLEscape {

    static public String CR = System.getProperty("line.separator", "\n");

    public static String toXML(String input) {

	StringBuffer xmlString = new StringBuffer("");

	char curCar = ' ';
	// Tabs and lone line breaks become character references, e.g. "a\tb" gives "a&#9;b". Unlisted
	// characters are copied unchanged.
	for (int pos = 0; pos < input.length(); pos++) {
	    curCar = input.charAt(pos);
	    switch (curCar) {
	    case '<':
		xmlString.append("&lt;");
		break;
	    case '&':
		xmlString.append("&amp;");
		break;
	    case ':':
		xmlString.append("&#x003A;");
		break;
	    case '\'':
		xmlString.append("&apos;");
		break;
	    case '"':
		xmlString.append("&quot;");
		break;
	    case '\n':
		xmlString.append("&#10;");
		break;
	    case '\r':
		// A CR followed by LF is dropped, the LF alone is kept
		if (pos < input.length() - 1) {
		    if (input.charAt(pos + 1) != '\n')
			xmlString.append("&#13;");
		} else {
		    xmlString.append("&#13;");
		}
		break;
	    case '\t':
		xmlString.append("&#9;");
		break;
	    case '>':
		xmlString.append("&gt;");
		break;
	    default:
		xmlString.append(curCar);
	    }
	}

	return xmlString.toString();
    }
}
