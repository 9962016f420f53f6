/*
 * Writes a SIL XML document through the writer inherited from ResultPrinterXML. startElement opens
 * the SIL root and curve on "System" and starts a point on "Time", playValue adds its y attribute,
 * and endElement closes the point. endDocument closes the curve, writes the minimum, mean, maximum
 * and sum elements that withDisplay allows, taking them from the AlbiResultScale given at
 * construction, then writes the sojourn time of each scale level and flushes. Calls must come as
 * System, then Time/playValue/endElement triples, then endDocument, or the tags will not nest.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiResultScale;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.parser.XMLEscape;

import java.io.IOException;

/**
 * Print the result in the XML Aralia SIL format.
 */
public class ResultPrinterXMLAraliaSIL extends ResultPrinterXML {

    AlbiResultScale _scaleResult;
    public ResultPrinterXMLAraliaSIL(AlbiWriter writer, AlbiResultScale scaleResult) {
        super(writer);
        _scaleResult = scaleResult;
        // These inherited flags are set after super(writer), so they replace whatever the
        // superclass constructor set: only max and mean are on here.
        _timeMin  = false;
        _timeMax  = true;
        _timeMean = true;
        _timeSum  = false;
    }

    public void startElement(String element, Object param) throws IOException {
        if (element.equals("System")){
            _writer.append("<SIL system='").append(XMLEscape.toXML(param.toString())).append("'>").appendCR();
            _writer.append("  <curve>").appendCR();
        } else if (element.equals("Time")) {
            // The param must be a Double, or the cast throws ClassCastException. The point tag is
            // left open so that playValue and endElement can add y and close it.
            _writer.append("    <point x='").append( ((Double)param).doubleValue() ).append("'");
        }
    }

    public void playValue(AlbiResultMagn result) throws IOException {
        _writer.append(" y='").append(result.getValue()).append("'");
    }
    public void endElement(String element, Object param) throws IOException {
        if (element.equals("Time")) {
            _writer.append("/>").appendCR();
        }
    }

    /**
     * Returns true only when it has closed the opening tag with ">" and written quantile children,
     * so the caller must write a closing tag. Returns false when the caller must self-close with
     * "/>", which includes sensibility results whose quantiles are null.
     */
    protected boolean printResultMagn(AlbiResultMagn result) throws IOException {
        if (result.isSensibilityResult() ) {
            _writer.append(" mean='").append( result.getSensibilityMean() )
                   .append("' standard-deviation='").append( result.getSensibilityStdDev() )
                   .append("'");
            double[] quantiles = result.getSensibilityQuantiles();
            if (quantiles != null) {
                _writer.append(">").appendCR();
                printQuantiles(quantiles);
                return true;
            }
        } else {
            _writer.append(" value='").append( result.getValue() ).append("'");
        }
        return false;
    }
    public void endDocument() throws IOException {
        _writer.append("  </curve>").appendCR();
        if (withDisplay(AlbiResultHandler.Displayable.MIN) ) {
            _writer.append("  <minimum");
            if (! printResultMagn(_scaleResult.getMinValue()) ) {
                _writer.append("/>").appendCR();
            } else {
                _writer.append("  </minimum>").appendCR();
            }
        }
        if (withDisplay(AlbiResultHandler.Displayable.MEAN) ) {
            _writer.append("  <mean");
            if (! printResultMagn(_scaleResult.getMeanValue()) ) {
                _writer.append("/>").appendCR();
            } else {
                _writer.append("  </mean>").appendCR();
            }
        }
        if (withDisplay(AlbiResultHandler.Displayable.MAX) ) {
            _writer.append("  <maximum");
            if (! printResultMagn(_scaleResult.getMaxValue()) ) {
                _writer.append("/>").appendCR();
            } else {
                _writer.append("  </maximum>").appendCR();
            }
        }
        if (withDisplay(AlbiResultHandler.Displayable.SUM) ) {
            _writer.append("  <sum");
            if (! printResultMagn(_scaleResult.getSumValue()) ) {
                _writer.append("/>").appendCR();
            } else {
                _writer.append("  </sum>").appendCR();
            }
        }
        _writer.append("  <sojourn-times>").appendCR();
        int nbrScale = _scaleResult.getNbrScale();
        // Runs from the highest scale index down to 0, so the level numbers count upward from 0.
        // With nbrScale 3, i=2 writes level 0 and i=0 writes level 2.
        for (int i = nbrScale-1; i >= 0; i--) {
            AlbiResultMagn result = _scaleResult.getValueOfScaleAt(i);
            _writer.append("    <sojourn-time level='").append( Integer.toString(nbrScale - i - 1) ).append("'");
            _writer.append(" percent='");
            // percent is a fraction of the mission duration, not scaled by 100: a value of 25 over
            // a duration of 100 writes 0.25.
            double value = ( result.isSensibilityResult() ? result.getSensibilityMean() : result.getValue());
            _writer.append( value / _scaleResult.getMissionDuration());
            _writer.append("'");
            if (! printResultMagn(result) ) {
                _writer.append("/>").appendCR();
            } else {
                _writer.append("    </sojourn-time>").appendCR();
            }
        }
        _writer.append("  </sojourn-times>").appendCR();
        _writer.append("</SIL>").appendCR();
        _writer.flush();
    }
}
