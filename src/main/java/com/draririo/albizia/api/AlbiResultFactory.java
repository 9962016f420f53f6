/*
 * Single shared factory for XML result printers. Two methods print quantitative results, one in an
 * Aralia layout and one in an Albizia layout. The other two print scale results, in an Aralia SIL
 * layout or an Albizia layout, and also take an AlbiResultScale. Each method builds a new printer
 * on the given writer, passes the header flag to setHeader, and returns the printer as an
 * AlbiResultDefineHandler.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.compute.ResultPrinterXML;
import com.draririo.albizia.compute.ResultPrinterXMLAlbiziaQ;
import com.draririo.albizia.compute.ResultPrinterXMLAlbiziaScale;
import com.draririo.albizia.compute.ResultPrinterXMLAraliaQ;
import com.draririo.albizia.compute.ResultPrinterXMLAraliaSIL;

/**
 * Singleton factory to create XML result printers.
 */
public final class AlbiResultFactory {
	private AlbiResultFactory() {
	}

	private static AlbiResultFactory _instance = new AlbiResultFactory();

	public static AlbiResultFactory getInstance() {
		return _instance;
	}

	/**
	 * The header flag is applied before the printer is returned, so the caller receives it already
	 * configured.
	 */
	public AlbiResultDefineHandler createResultQAraliaXML(AlbiWriter writer,
	                                                      boolean header) {
		ResultPrinterXML h = new ResultPrinterXMLAraliaQ(writer);
		h.setHeader(header);
		return h;
	}

	public AlbiResultDefineHandler createResultQAlbiziaXML(AlbiWriter writer,
	                                                       boolean header) {
		ResultPrinterXML h = new ResultPrinterXMLAlbiziaQ(writer);
		h.setHeader(header);
		return h;
	}

	/**
	 * Unlike the quantitative printers, the SIL and scale printers receive scaleResult in their
	 * constructor along with the writer.
	 */
	public AlbiResultDefineHandler createResultSILAraliaXML(AlbiWriter writer,
	                                                        AlbiResultScale scaleResult,
	                                                        boolean header) {
		ResultPrinterXML h = new ResultPrinterXMLAraliaSIL(writer, scaleResult);
		h.setHeader(header);
		return h;
	}

	public AlbiResultDefineHandler createResultScaleAlbiziaXML(
			AlbiWriter writer, AlbiResultScale scaleResult,
			boolean header) {
		ResultPrinterXML h = new ResultPrinterXMLAlbiziaScale(writer, scaleResult);
		h.setHeader(header);
		return h;
	}
}
