/*
 * Writes one scale result as XML. Start events open the scale element and its curve, each Time
 * event opens a point that playValue fills with a value attribute, and endDocument closes the
 * curve before writing the selected aggregates and one sojourn-time per band, all read from the
 * AlbiResultScale given at construction. Magnitude must arrive before System, because only System
 * closes the opening scale tag.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiResultScale;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.parser.XMLEscape;

import java.io.IOException;

/**
 * Implements to generate the XML file for the Albizia scale results.
 */
public class ResultPrinterXMLAlbiziaScale extends ResultPrinterXML {

	AlbiResultScale _scaleResult;

	public ResultPrinterXMLAlbiziaScale(AlbiWriter writer,AlbiResultScale scaleResult){
		super(writer);
		this._scaleResult = scaleResult ;
		// Only maximum and mean are printed unless setDisplay changes these flags.
		_timeMin=false; _timeMax = true; _timeMean = true; _timeSum= false ;
	}

	/**
	 * Names other than Magnitude, System and Time write nothing; a Time value must be a Double.
	 */
	public void startElement(String name, Object value) throws IOException {
		if( name.equals("Magnitude"))
			_writer.append("<scale").append(" type='").append(XMLEscape.toXML(value.toString())).append("'");
		else if( name.equals("System"))
			_writer.append(" system='").append(XMLEscape.toXML(value.toString())).append("'")
			.append(">").appendCR()
			.append("  <curve>").appendCR();
		else if( name.equals("Time"))
			_writer.append("    <point time='").append(((Double) value).doubleValue()).append("'");
	}

	public void playValue(AlbiResultMagn rs) throws IOException {
		_writer.append(" value='").append(rs.getValue()).append("'");
	}
	public void endElement(String name, Object value) throws IOException {
		if( name.equals("Time"))
			_writer.append("/>").appendCR();
	}
	
	/**
	 * Returns true only after closing the opening tag with '>' and writing a quantiles block, so
	 * the caller must then write the end tag; false means the caller closes the element with '/>'.
	 * A sensitivity result without quantiles therefore gives a self-closed element that carries
	 * mean and std-dev.
	 */
	protected boolean printResultMagn(AlbiResultMagn rs) throws IOException {
		if( rs.isSensibilityResult() ){
			_writer.append(" mean='");
			_writer.append(rs.getSensibilityMean());
			_writer.append("' std-dev='");
			_writer.append(rs.getSensibilityStdDev());
			_writer.append("'");
			double[] quantiles = rs.getSensibilityQuantiles();
			if( quantiles != null ){
				_writer.append(">").appendCR();
				printQuantiles(quantiles);
				return true ;
			}
		}
		else{
			_writer.append(" value='").append(rs.getValue()).append("'");
		}
		return false ;
	}

	public void endDocument() throws IOException {
		
		// The aggregates follow in the fixed order minimum, mean, maximum, sum, each written only
		// when its flag is set.
		_writer.append("  </curve>").appendCR();
		if( withDisplay(AlbiResultHandler.Displayable.MIN) ){
			_writer.append("  <minimum");
			if( !printResultMagn(_scaleResult.getMinValue()) )
				_writer.append("/>").appendCR();
			else
				_writer.append("  </minimum>").appendCR();
		}
		if( withDisplay(AlbiResultHandler.Displayable.MEAN) ){
			_writer.append("  <mean");
			if( !printResultMagn(_scaleResult.getMeanValue()) )
				_writer.append("/>").appendCR();
			else
				_writer.append("  </mean>").appendCR();
		}
		if( withDisplay(AlbiResultHandler.Displayable.MAX) ){
			_writer.append("  <maximum");
			if( !printResultMagn(_scaleResult.getMaxValue()) )
				_writer.append("/>").appendCR();
			else
				_writer.append("  </maximum>").appendCR();
		}
		if( withDisplay(AlbiResultHandler.Displayable.SUM) ){
			_writer.append("  <sum");
			if( !printResultMagn(_scaleResult.getSumValue()) )
				_writer.append("/>").appendCR();
			else
				_writer.append("  </sum>").appendCR();
		}
		_writer.append("  <sojourn-times>").appendCR();
		int nbr = _scaleResult.getNbrScale();
		String scaleName=null;
		// Bands are written from the last index down to 0, so three bands appear in the order 2,
		// 1, 0.
		for( int cpt = nbr-1 ; cpt >= 0 ; cpt -- ){
			scaleName = _scaleResult.getNameOfScaleAt(cpt);
			_writer.append("    <sojourn-time")
			.append(" name='").append(XMLEscape.toXML(scaleName)).append("'")
			.append(" min-borne='").append(_scaleResult.getMinOfScaleAt(cpt)).append("'")
			.append(" min-include='").append(_scaleResult.isIncludedMinOfScaleAt(cpt)?"true":"false").append("'")
			.append(" max-borne='").append(_scaleResult.getMaxOfScaleAt(cpt)).append("'")
			.append(" max-include='").append(_scaleResult.isIncludedMaxOfScaleAt(cpt)?"true":"false").append("'");
			if( !printResultMagn(_scaleResult.getValueOfScaleAt(cpt)) )
				_writer.append("/>").appendCR();
			else
				_writer.append("    </sojourn-time>").appendCR();
		}
		_writer.append("  </sojourn-times>").appendCR();
		_writer.append("</scale>").appendCR();
		_writer.flush();
	}

}
