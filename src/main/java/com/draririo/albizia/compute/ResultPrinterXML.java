/*
 * Base for the XML result printers. It keeps the writer, a header switch and four flags selecting
 * which time statistics appear, writes the optional XML declaration, and renders a quantiles block
 * that subclasses nest in their own elements.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiResultDefineHandler;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiWriter;

import java.io.IOException;

public abstract class ResultPrinterXML implements AlbiResultDefineHandler{

	protected AlbiWriter _writer;
	/**
	 * False by default, so startDocument writes no declaration unless setHeader(true) came first.
	 */
	protected boolean _header ;
	
	public ResultPrinterXML(AlbiWriter writer){
		this._writer =writer;
	}
	
	public boolean isDisplayHeader() {
		return _header ;
	}

	public void setHeader(boolean enable) {
		this._header = enable;
	}
	
	
	/**
	 * setDisplay and withDisplay map each Displayable constant onto one of these flags, and
	 * subclasses may preset them.
	 */
	protected boolean _timeMin=false,_timeMax=false,_timeMean=false,_timeSum=false;

	public void setDisplay(AlbiResultHandler.Displayable dsp, boolean value) {
		switch (dsp) {
		case MIN:
			_timeMin = value ;
			break;
		case MEAN:
			_timeMean = value ;
			break;
		case SUM:
			_timeSum = value ;
			break;
		case MAX:
			_timeMax = value ;
			break;
		}
	}
	

	public boolean withDisplay(AlbiResultHandler.Displayable dsp) {
		switch (dsp) {
		case MIN:
			return _timeMin ;
		case MEAN:
			return _timeMean ;
		case SUM:
			return _timeSum ;
		case MAX:
			return _timeMax ;
		}
		return false ;
	}
	
	public void startDocument() throws IOException {
		if( _header ){
			_writer.append("<?xml version='1.0'");
			// The encoding comes from a system property, with a default taken from Resources; a
			// null or empty result drops the encoding attribute.
			String xmlEncoding = System.getProperty(Resources.PROP_XML_ENCODING, Resources.PROP_XML_ENCODING_DEFAULT);
			if( xmlEncoding != null && xmlEncoding.length() > 0 ){
				_writer.append(" encoding='");
				_writer.append(xmlEncoding);
				_writer.append("'");
			}
			_writer.append("?>").appendCR();
		}
	}

	protected void printQuantiles(double[] quantiles) throws IOException {
		_writer.append("      <quantiles number='");
		// The number attribute is one less than the array length, so five values give number='4',
		// while the children are numbered from 0.
		_writer.append(Integer.toString(quantiles.length-1));
		_writer.append("'>").appendCR();
		for(int cptQntl=0 ; cptQntl < quantiles.length ; cptQntl++){ 
			_writer.append("        <quantile number='");
			_writer.append(Integer.toString(cptQntl));
			_writer.append("' value='");
			_writer.append(quantiles[cptQntl]);
			_writer.append("'/>").appendCR();
		}
		_writer.append("      </quantiles>").appendCR();
	}
	
}
