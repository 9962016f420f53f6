package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.parser.XMLEscape;

import java.io.IOException;

/**
 * Implements to generate the XML file for the Albizia Q results: one curve of points for each
 * magnitude, system and component.
 */
public class ResultPrinterXMLAlbiziaQ extends ResultPrinterXML {

	/**
	 * The current context, reset to null when its element ends. Only non-null values become
	 * curve attributes.
	 */
	Object _magnitude=null,_system=null,_component=null;
	boolean _openCurve=false,_closeTime=false,_timeValues;

	public ResultPrinterXMLAlbiziaQ(AlbiWriter writer) {
		super(writer);
	}

	@Override
	public void startDocument() throws IOException {
		super.startDocument();
		_writer.append("<results>").appendCR();
		// setDisplay must be called before startDocument to have effect.
		_timeValues = _timeMin||_timeMax||_timeMean||_timeSum;
	}

	public void endDocument() throws IOException {
		_writer.append("</results>").appendCR();
		_writer.flush();
	}

	public void startElement(String name, Object value) throws IOException {
		if( name.equals("Magnitude"))
			_magnitude = value ;
		else if( name.equals("System"))
			_system = value ;
		else if( name.equals("Component"))
			_component = value ;
		else if( name.equals("Time") ){
			// The curve opens at the first Time of its context.
			if( !_openCurve ){
				_openCurve = true ;
				_writer.append("  <curve");
				if( _magnitude != null )
					_writer.append(" type='").append(XMLEscape.toXML(_magnitude.toString())).append("'");
				if( _system != null )
					_writer.append(" system='").append(XMLEscape.toXML(_system.toString())).append("'");
				if( _component != null )
					_writer.append(" component='").append(XMLEscape.toXML(_component.toString())).append("'");
				_writer.append(">").appendCR();
			}
			_closeTime=false;
			_writer.append("    <point time='").append(((Double) value).doubleValue()).append("'");
		}
	}

	public void endElement(String name, Object value) throws IOException {
		if( name.equals("Time") ){
			if(_closeTime)
				_writer.append("    </point>").appendCR();
			else
				_writer.append("/>").appendCR();
			return ;
		}
		if( name.equals("Magnitude"))
			_magnitude = null ;
		else if( name.equals("System"))
			_system = null ;
		else if( name.equals("Component"))
			_component = null ;
		if( _openCurve ){
			_openCurve = false ;
			_writer.append("  </curve>").appendCR();
		}
	}

	public void playValue(AlbiResultMagn rs) throws IOException {
		double[] quantiles = null ;
		if( rs.isSensibilityResult() ){
			_writer.append(" mean='").append(rs.getSensibilityMean())
			.append("' std-dev='").append(rs.getSensibilityStdDev()).append("'");
			quantiles = rs.getSensibilityQuantiles();
		}
		else
			_writer.append(" value='").append(rs.getValue()).append("'");
		// The point gets child elements for the quantiles and the time statistics; otherwise
		// endElement closes it with "/>".
		_closeTime = _timeValues || quantiles != null ;
		if( _closeTime ){
			_writer.append(">").appendCR();
			if( quantiles != null )
				printQuantiles(quantiles);
			if( withDisplay(AlbiResultHandler.Displayable.MIN) )
				_writer.append("      <minimum value='").append(rs.getMinValue()).append("'/>").appendCR();
			if( withDisplay(AlbiResultHandler.Displayable.MEAN) )
				_writer.append("      <mean value='").append(rs.getMeanValue()).append("'/>").appendCR();
			if( withDisplay(AlbiResultHandler.Displayable.MAX) )
				_writer.append("      <maximum value='").append(rs.getMaxValue()).append("'/>").appendCR();
			if( withDisplay(AlbiResultHandler.Displayable.SUM) )
				_writer.append("      <sum value='").append(rs.getSumValue()).append("'/>").appendCR();
		}
	}

}
