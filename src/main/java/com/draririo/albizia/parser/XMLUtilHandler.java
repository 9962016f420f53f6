package com.draririo.albizia.parser;

import com.draririo.albizia.Resources;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers: a stack of the open elements, each one a map of its attributes plus
 * the internal keys "@Name" (element name) and "@Char" (its character data).
 */
public class XMLUtilHandler extends DefaultHandler
{
	/** Attribute maps of the open elements, the innermost first. */
	protected LinkedList<Map<String,Object>> _elementsStack = new LinkedList<>();

	protected Locator _locator = null;

	@Override
	public void setDocumentLocator(Locator locator)
	{
		_locator = locator;
		super.setDocumentLocator(locator);
	}

	public Locator getLocator()
	{
		return _locator;
	}

	/**
	 * Attributes by local name, or by qualified name when there is no local name.
	 */
	protected Map<String,Object> createAttributsMap(Attributes attrs)
	{
		Map<String,Object> result = new LinkedHashMap<>();
		for(int i=0; i<attrs.getLength(); i++) {
			String aName = attrs.getLocalName(i);
			if ("".equals(aName)) aName = attrs.getQName(i);
			result.put(aName, attrs.getValue(i));
		}
		return result;
	}

	protected String createRealName(String localName, String rawName)
	{
		if (localName == null || "".equals(localName)) return rawName;
		return localName;
	}

	protected void pushElement(String name, Map<String,Object> attribs)
	{
		attribs.put("@Name", name);
		_elementsStack.push(attribs);
	}

	protected Map<String,Object> popElement(String name) throws SAXException
	{
		Map<String,Object> attribs = _elementsStack.pop();
		if (! name.equals(attribs.get("@Name")))
			throw new SAXParseException("Element closed '"+name+"' != '"+attribs.get("@Name")+"'", _locator);
		return attribs;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (_elementsStack.isEmpty()) return;
		Map<String,Object> attribs = _elementsStack.getFirst();
		Object text = attribs.get("@Char");
		String chars = new String(ch, start, length);
		attribs.put("@Char", text == null ? chars : text + chars);
	}

	/**
	 * @return the value, or null when the attribute is missing
	 */
	protected String getAttribut(Map<String,Object> attribs, String key)
	{
		Object value = attribs.get(key);
		return value == null ? null : value.toString();
	}

	private String getNeededAttribut(Map<String,Object> attribs, String key) throws SAXException
	{
		String value = getAttribut(attribs, key);
		if (value == null) throw new SAXParseException("Attribute missing : '"+key+"'", _locator);
		return value;
	}

	protected int getIntAttribut(Map<String,Object> attribs, String key) throws SAXException
	{
		String value = getNeededAttribut(attribs, key);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new SAXParseException("Attribute '"+key+"' is not an integer : '"+value+"'", _locator, e);
		}
	}

	protected long getLongAttribut(Map<String,Object> attribs, String key) throws SAXException
	{
		String value = getNeededAttribut(attribs, key);
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new SAXParseException("Attribute '"+key+"' is not an integer : '"+value+"'", _locator, e);
		}
	}

	protected double getFloatAttribut(Map<String,Object> attribs, String key) throws SAXException
	{
		String value = getNeededAttribut(attribs, key);
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new SAXParseException("Attribute '"+key+"' is not a float : '"+value+"'", _locator, e);
		}
	}

	protected boolean getBoolAttribut(Map<String,Object> attribs, String key) throws SAXException
	{
		String value = getNeededAttribut(attribs, key);
		if ("true".equals(value)) return true;
		if ("false".equals(value)) return false;
		throw new SAXParseException("Attribute '"+key+"' is not a boolean : '"+value+"'", _locator);
	}

	/**
	 * @return the first value of key down the stack of open elements, or null
	 */
	protected Object getFatherAttribut(String key)
	{
		for (Map<String,Object> attribs: _elementsStack) {
			Object value = attribs.get(key);
			if (value != null) return value;
		}
		return null;
	}

	/**
	 * @return the first value of key down the stack that is an instance of type, or null
	 */
	protected Object getFatherAttributUntilInstanceOf(String key, Class<?> type)
	{
		for (Map<String,Object> attribs: _elementsStack) {
			Object value = attribs.get(key);
			if (type.isInstance(value)) return value;
		}
		return null;
	}

	@Override
	public void warning(SAXParseException e) throws SAXParseException
	{
		Resources.LOGGER.log(Level.WARNING, "Line " + e.getLineNumber() + " : " + e.getMessage());
	}

	@Override
	public void error(SAXParseException e) throws SAXException
	{
		throw e;
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException
	{
		throw e;
	}
}
