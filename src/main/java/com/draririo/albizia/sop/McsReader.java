/*
 * Reads minimal cut sets or sequences, from MCS text or from one of three XML layouts, into a
 * CutSet. init opens the set, defineTop records the top name, addCut passes on each parsed cut,
 * and close ends the set, which sorts the cuts and removes duplicates. Each event name is looked
 * up in the store's variables, and an unknown name fails the read. readXxx picks the reader from a
 * given extension; for a File given no extension, it looks at the file name and the first
 * non-blank line.
 */
package com.draririo.albizia.sop;

import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Node;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class McsReader
{
	CutSet _user;
	AlbiStore _store;

	public McsReader(CutSet user, AlbiStore store)
	{
 		_user = user;
 		_store = store;
	}
	
	protected void init() throws IOException
	{
		_user.beginSet();
	}
	
	protected void defineTop(String top)
	{
		_user.setTop(top);
	}

	protected void addCut(Cut cut) throws IOException
	{
		_user.addCut(cut);
	}

	protected void close() throws IOException
	{
 		_user.endSet();
 	}
	
	public void readMcs(File input) throws IOException
	{
		readMcs(new FileReader(input));
	}
	public void readMcs(Reader input) throws IOException
	{
		init();

		//extract informations for McsData
		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(input);
			// States: 0 looks for the header, 1 waits for a line ending with '=', 2 reads cuts, 3
			// stops after end. Without an end line, close is never called.
			int state=0;
			String line;
			while (state<3 && (line=reader.readLine())!= null) {
				line = line.trim();
				switch (state) {
				case 0:
					// detect start tag
					if ( line.startsWith("products(") ) {
						// For "products(SortMCS(top)) =", info is "SortMCS(top)) =", begin is 7
						// and end is 11, so the top is "top".
						String info = line.substring(9);
						int begin = info.indexOf('('), end = info.indexOf(')',begin+1);
						defineTop(info.substring(begin+1, end));
						state = 1;
						// A header that already ends with '=' goes straight to reading cuts.
						if (line.endsWith("=")) state=2;
						break;
					}  else
						continue;
				case 1:
					// detect beginning of cuts list
					if (!line.endsWith("=")) continue;
					state=2;
					continue;
				case 2:
					//detect end of MCS
					if (line.equals("end")) {
						close();
						state=3;
						continue;
					}
					// parse MCS
					addMcs(line, reader.getLineNumber());
				}
			}
		} finally {
			// Closing the LineNumberReader also closes the caller's reader.
			if (reader != null) {
				try { reader.close();} catch(IOException e) { e.printStackTrace(); } 
			}
		}
	}
	
	protected void addEvtToCut(Cut cut, String id) throws IOException
	{
		// Quoted names keep their quotes, so the store key must include them.
		AlbiNode node = _store.getVariables().get(id);
		if (node == null) throw new IOException("Unknow variable '" +id+ "' for current store");
		cut.addEvt((Node)node);
	}
	
	/**
	 * This method parse a MCS set in a line text,
	 *	 Automate use
	 * <pre>
	 *	state	car					event				state
	 *   0		'{'					new cut				6
	 *   0		Others				!												
	 *	 6		'}'					add cut				10
	 *	 1,6	'\'' '`'			new event			3
	 *	 1,6	<Letter>			new event			2
	 *	 1,6	<Spacing>								same
	 *	 1,6	<Others>			!												
	 *	 2		<Char> <Digit> '_' '-' '.' '^'			2
	 *	 2		<Others>			add evt				5 (car handled by 5)
	 *	 3		'\''				add evt				5
	 *	 3		<Others>								3
	 *	 5		','										1
	 *	 5		'}'					add cut				10
	 *	 5		<Spacing>								5
	 *	 5		<Others>			!												
	 * </pre>
	 * @param buffer MCS formulation
	 * @param line num in file
	 * @throws IOException is produced when parsing is wrong
	 */
	protected void addMcs(String buffer, int line) throws IOException
	 {
		// Trace for "{a, 'b c'}": '{' goes to 6, 'a' to 2, ',' adds "a" and moves via 5 to 1, the
		// space stays in 1, and the quote goes to 3. Quote to quote collects "'b c'", which is
		// added with state 5, and '}' reaches 10.
		Cut cut = new Cut(line);
		int state=0;
		StringBuffer tok=null;
		// Reaching state 10 ends the loop, so any text after the closing brace is ignored.
		for (int i=0; i<buffer.length() && state<10; i++) {
			char car = buffer.charAt(i);
			switch (state) {
			case 0:	// --- Initial state ---
				if (car == '{') {
					state= 6;
					tok = new StringBuffer(64);
					break;
				} else  {
					throw new IOException("Error parsing MCS " + buffer);
				}
			case 1:	// --- Begin of event state ---
				// A backquote opens a quoted name, but only a single quote closes it.
				if (car == '\'' || car == '`') {
					state=3;
					tok.append(car);
				} else if ( Character.isLetter(car) ) {
					state=2;
					tok.append(car);
					break;
				} else if ( ! Character.isSpaceChar(car)) {
					throw new IOException("Error parsing MCS " + buffer);
				}
				break;
			case 2: // --- Get name event ---
				if (Character.isLetterOrDigit(car) 
					|| car == '_' || car == '-' || car == '.' || car == '^') {
					tok.append(car);
					break;
				} else {
					// There is no break here, so the character that ended the name falls through
					// to state 5 and is handled as a separator or a closing brace.
					addEvtToCut(cut,tok.toString());
					state=5;
				}
			case 5: // --- End of event state ---
				if ( car == ',') {
					state = 1;
					tok = new StringBuffer(64);
					break;
				} else if (car == '}') {
					state = 10;
				} else {
					if ( ! Character.isSpaceChar(car)) 
						throw new IOException("Error parsing MCS " + buffer);
				}
				break;
			case 3: // --- Begin of event quotated state---
				if (car == '\'') {
					tok.append(car);
					addEvtToCut(cut,tok.toString());
					state = 5;
				} else tok.append(car);
				break;
			case 6: // --- Begin after '{' state ---
				if ( car == '}' ) {
					state = 10;
					break;
				} else if ( car == '\'' || car == '`') {
					state=3;
					tok.append(car);
					break;
				} else if ( Character.isLetter(car) ) {
					state=2;
					tok.append(car);
					break;
				} else if ( ! Character.isSpaceChar(car)) {
					throw new IOException("Error parsing MCS " + buffer);
				}
				break;
			}
		}
		// A line that ends inside a cut is rejected, while "{}" is accepted as an empty cut.
		if (state != 10) throw new IOException("Error parsing MCS " + buffer);
		addCut(cut);
	}
	
	public void readXml(File input) throws IOException
	{
		readXml(new FileReader(input));
	}
	
	public void readXml(Reader input) throws IOException
	{
		init();

		class CutHandler extends DefaultHandler 
		{
			/**
			 * -1 until the root element is seen; 2 is aralia-compute-result, 3 is seqgen, 4 is
			 * seqgen with minseqs, and 5 is sequences.
			 */
			int _XMLRoot = -1;
			Cut _current = null;
			Locator _locator;

			/**
			 * Uses the local name, or the qualified name when the local name is empty, and throws
			 * if the attribute is absent.
			 */
			private String getValueAttr(Attributes attrs, String key) throws SAXException
			{
				for(int i=0; i<attrs.getLength(); i++) {
					String aName = attrs.getLocalName(i); 
					if ("".equals(aName)) aName = attrs.getQName(i);
					if (key.equals(aName)) return attrs.getValue(i);
				}
				throw new SAXParseException("Attribute missing : '"+key+"'",_locator);
			}

			private void addEvtToCurCut(String id) throws SAXException
			{
				AlbiNode node = _store.getVariables().get(id);
				if (node == null) throw new SAXParseException("Unknow variable '" +id+ "' for current store", _locator);
				_current.addEvt((Node)node);
			}

			public void setDocumentLocator(Locator locator) 
			{
				_locator=locator;
				super.setDocumentLocator(locator);
			} 

			public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException
			{
				String key=sName;
				if ("".equals(key)) key=qName;
				// The first element picks the layout, and any other root name fails the parse.
				switch(_XMLRoot) {
				case  2: //from XML structure ASAF result
					if (key.equals("products") || key.equals("sum-of-products")) defineTop(getValueAttr(attrs, "variable"));
					else if (key.equals("product")) _current = new Cut(_locator.getLineNumber());
					else if (key.equals("variable")) addEvtToCurCut(getValueAttr(attrs, "name"));
					break;
				case 3: //from seqgen Xml structure 
					// The top is built as name.value, for example "system.failed".
					if (key.equals("target")) defineTop(getValueAttr(attrs,"name")+"."+getValueAttr(attrs,"value"));
					else if (key.equals("param")) {
						// The resultset parameter must be minseqs or mincuts. minseqs moves to
						// state 4, which then only handles seq and tr, so later target or param
						// tags are ignored.
						if (getValueAttr(attrs,"name").equals("resultset")) {
							if (getValueAttr(attrs,"value").equals("minseqs")) _XMLRoot = 4;
							else if (! getValueAttr(attrs,"value").equals("mincuts")) {
								throw new SAXParseException("XML 'seqgen' must be with minimal result (minseqs or mincuts)",_locator);
							}
						}
					}
					else if (key.equals("seq")) _current = new Cut(_locator.getLineNumber());
					else if (key.equals("tr")) addEvtToCurCut(getValueAttr(attrs, "evt"));
					break;
				case 4: // continue previous case
					if (key.equals("seq")) _current = new Cut(_locator.getLineNumber());
					else if (key.equals("tr")) addEvtToCurCut(getValueAttr(attrs, "evt"));
					break;
				case  5: //from Old XML structure - sequence - 
					if (key.equals("sequence")) _current = new Cut(_locator.getLineNumber());
					else if (key.equals("transition")) addEvtToCurCut(getValueAttr(attrs, "event"));
					break;
				default:
					if (key.equals("aralia-compute-result")) _XMLRoot = 2;
					else if (key.equals("seqgen")) _XMLRoot = 3;
					else if (key.equals("sequences")) {
						_XMLRoot = 5;
						defineTop(getValueAttr(attrs, "name"));
					} else 
						throw new SAXParseException("XML document tag unknow - "+key+" != {aralia-compute-result, seqgen, sequences}",_locator);
				}
			}

			/**
			 * Each cut is passed to the CutSet when its closing tag is reached.
			 */
			public void endElement(String namespaceURI, String sName, String qName) throws SAXException
			{
				String key=sName;
				if ("".equals(key)) key=qName;

				try {
					switch(_XMLRoot) {
					case  2: //from XML structure ASAF result
						if (key.equals("product"))	addCut(_current);
						break;
					case 3: //from seqgen Xml structure 
					case 4: // continue previous case
						if (key.equals("seq")) addCut(_current);
						break;
					case  5: //from Old XML structure - sequence - 
						if (key.equals("sequence")) addCut(_current);
						break;
					}
				} catch (IOException ioe) {
					// IOException from the CutSet is wrapped so it can leave the SAX callback,
					// keeping the location.
					throw new SAXParseException("IOException during use MCSData", _locator, ioe);
				}
			}
			
			/**
			 * A file: system id that names a missing file resolves to a bare XML declaration. Any
			 * failure in that check falls back to the default resolution.
			 */
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
			{
				try {
					if (systemId.startsWith("file:")) {
						// missing local file resolves to an empty document
						URL url = new URL(systemId);
						if (! new File(url.getFile()).exists()) {
							return new InputSource(new StringReader(
							"<?xml version='1.0' encoding='ISO-8859-1'?>\n"
							));
						}
					}
				}
				catch (Exception e) {
					// do nothing
				}
				return super.resolveEntity(publicId, systemId);
			}
		}
		
		CutHandler handler = null;
		try { 
			SAXParserFactory fabrique = SAXParserFactory.newInstance();
			// Turning off these two features stops the parser from loading external general and
			// parameter entities.
			fabrique.setValidating(false);	
			fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fabrique.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			handler = new CutHandler();
			SAXParser parseur = fabrique.newSAXParser();
			parseur.parse(new InputSource(input), handler);
			// The set is closed only after the whole document has parsed.
			close();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			sb.append("SAX Parser Exception\n");
			if (handler != null) {
				Locator loc = handler._locator;
				if (loc != null) {
					sb.append("in [line = ");
					sb.append(loc.getLineNumber());
					sb.append("] [col = ");
					sb.append(loc.getColumnNumber());
					sb.append("]\n");
				}
			}
			sb.append(e.getMessage());
			throw new IOException(sb.toString());
		}
	}

	/**
	 * Starts from the text after the last dot of the absolute path, or "???". The first non-blank
	 * line can override it: "<?xml" gives xml and "products(" gives mcs.
	 */
	protected String findExtention(File input) throws IOException
	{
		String result="???";

		String path = input.getAbsolutePath();
		int pos = path.lastIndexOf('.');
		if ( pos != -1 ) result=path.substring(pos+1);
		
		//search first no empty line for detection format
		BufferedReader read= new BufferedReader(new FileReader(input));
		try {
			for (String line=read.readLine();line!=null; line=read.readLine()) {
				if (line.startsWith("<?xml")) {
					result="xml";
					break;
				} else if (line.startsWith("products(")) {
					result="mcs";
					break;
				} else if (line.trim().length()>0)
					break;
			}
		} finally {
			if (read!=null) read.close();
		}
		return result;
	}

	/**
	 * A null extension triggers detection; seq and mcs are both read as MCS text, and anything
	 * else fails.
	 */
	public void readXxx(File input, String dext) throws IOException
	{
		String ext = dext;
		if (ext == null) ext=findExtention(input);
		if (ext.equalsIgnoreCase("xml"))
			readXml(input);
		else if (ext.equalsIgnoreCase("mcs")) 
			readMcs(input);
		else if (ext.equalsIgnoreCase("seq")) 
			readMcs(input);
		else {
			throw new IOException("Format Unknow : "+input.getPath());
		}
	}

	public void readXxx(Reader input, String ext) throws IOException
	{
		// No detection is possible from a Reader, so ext must not be null.
		if (ext.equalsIgnoreCase("xml"))
			readXml(input);
		else if (ext.equalsIgnoreCase("mcs")) 
			readMcs(input);
		else if (ext.equalsIgnoreCase("seq")) 
			readMcs(input);
		else {
			throw new IOException("Format Unknow : "+ext);
		}
	}

}
