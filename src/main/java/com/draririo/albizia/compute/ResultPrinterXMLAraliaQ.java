/*
 * Writes results as a flat list of measure elements, each grouping the points that share one
 * magnitude, system and component. Start events for those three names only record the context. The
 * next Time event opens a new measure when the context has changed, and an end event for any of
 * them closes the open measure. playValue decides whether a point stays open for children, and
 * endElement for Time closes it to match.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.parser.XMLEscape;

import java.io.IOException;

/**
 * Implements to generate the XML file for the Albizia results as a list of measures.
 */
public class ResultPrinterXMLAraliaQ extends ResultPrinterXML {

	Object _magnitude=null,_system=null,_component=null;
	boolean _closeTime=false,_timeValues; 

	public ResultPrinterXMLAraliaQ(AlbiWriter writer) {
		super(writer);
	}

	@Override
	public void startDocument() throws IOException {
		super.startDocument();
		_writer.append("<measures>").appendCR();
		// Computed once here, so setDisplay calls after startDocument do not change whether points
		// are left open.
		_timeValues = _timeMin||_timeMax||_timeMean||_timeSum;
	}


	public void endDocument() throws IOException {
		_writer.append("</measures>").appendCR();
		_writer.flush();
	}

	/**
	 * _idxChange counts context changes, and _idxMemorise holds the count at which the open
	 * measure began. Negating _idxMemorise marks that measure closed, so the next Time opens a new
	 * measure. For example, Magnitude, System, Time give 2 and open a measure; ending System turns
	 * it into -2.
	 */
	int _idxChange=0 , _idxMemorise=-1;
	public void startElement(String name, Object value)
			throws IOException {
		if( name.equals("Magnitude")){
			this._magnitude = value ;
			this._idxChange++;
		 }
		else if( name.equals("System")){
			this._system = value ;
			this._idxChange++;
		}
		else if( name.equals("Component")){
			this._component = value ;
			this._idxChange++;
		}
		else if( name.equals("Time") ){
			if( _idxChange != _idxMemorise ){
				_idxMemorise = _idxChange ;
				_writer.append("  <measure");
				if( _magnitude != null )
					_writer.append(" type='").append(XMLEscape.toXML(_magnitude.toString())).append("'");
				if( _system != null )
					_writer.append(" system='").append(XMLEscape.toXML(_system.toString())).append("'");
				if( _component != null )
					_writer.append(" component='").append(XMLEscape.toXML(_component.toString())).append("'");
				_writer.append(">").appendCR();
			}
			// Reset for every point; playValue decides whether this one stays open.
			_closeTime=false;
			_writer.append("    <point time='").append(((Double) value).doubleValue()).append("'");
		}
	}



	public void endElement(String name, Object value)
			throws IOException {
		if( name.equals("Magnitude") ){
			this._magnitude = null ;
			// Only a positive count marks an open measure, so ending several context elements in a
			// row writes one end tag.
			if( _idxMemorise > 0){
				_idxMemorise *= -1 ;
				_writer.append("  </measure>").appendCR();
			}
		}
		else if( name.equals("System")){
			this._system = null ;
			if( _idxMemorise > 0){
				_idxMemorise *= -1 ;
				_writer.append("  </measure>").appendCR();
			}
		}
		else if( name.equals("Component")){
			this._component = null ;
			if( _idxMemorise > 0){
				_idxMemorise *= -1 ;
				_writer.append("  </measure>").appendCR();
			}
		}
		else if( name.equals("Time") ){
			if(_closeTime)
				_writer.append("    </point>").appendCR();
			else
				_writer.append("/>").appendCR();
		}
	}

	public void playValue(AlbiResultMagn rs) throws IOException {
		if( rs.isSensibilityResult() ) //Sensibility mean
			_writer.append(" mean='").append(rs.getSensibilityMean()).append("'");
		else
			_writer.append(" value='").append(rs.getValue()).append("'");
		// The point stays open when any time flag is set or the result carries sensitivity data,
		// and endElement for Time then writes '</point>' instead of '/>'.
		_closeTime = _timeValues || rs.isSensibilityResult() ;
		if( _closeTime ){
			_writer.append(">").appendCR();
			if( rs.isSensibilityResult() ){
				_writer.append("      <standard-deviation value='").append(rs.getSensibilityStdDev()).append("'/>").appendCR();
				double[] quantiles = rs.getSensibilityQuantiles();
				if( quantiles != null )
					printQuantiles(quantiles);
			}
			
			// Time statistics follow in the order maximum, minimum, mean, sum, each only when its
			// flag is set.
			if( withDisplay(AlbiResultHandler.Displayable.MAX) )
				_writer.append("      <time-maximum value='").append(rs.getMaxValue()).append("'/>").appendCR();
			if( withDisplay(AlbiResultHandler.Displayable.MIN) )
				_writer.append("      <time-minimum value='").append(rs.getMinValue()).append("'/>").appendCR();
			if( withDisplay(AlbiResultHandler.Displayable.MEAN) )
				_writer.append("      <time-mean value='").append(rs.getMeanValue()).append("'/>").appendCR();
			if( withDisplay(AlbiResultHandler.Displayable.SUM) )
				_writer.append("      <time-sum value='").append(rs.getSumValue()).append("'/>").appendCR();
		}
	}

}
