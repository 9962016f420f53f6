/*
 * Wraps another Writer and forwards each character and string write, flush and close to it
 * unchanged. It adds helpers that append Resources.CR and that append doubles through a
 * replaceable number format. By default doubles print in scientific notation with a dot and an 'E'
 * exponent.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.Resources;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Albizia class writer
 */
public class AlbiWriter extends Writer {
	Writer _delegateWriter;

	public AlbiWriter(Writer delegate) {
		_delegateWriter = delegate;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		_delegateWriter.write(cbuf, off, len);
	}

	@Override
	public void write(char[] cbuf) throws IOException {
		_delegateWriter.write(cbuf);
	}

	@Override
	public void write(int c) throws IOException {
		_delegateWriter.write(c);
	}

	@Override
	public void write(String str) throws IOException {
		_delegateWriter.write(str);
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		_delegateWriter.write(str, off, len);
	}

	@Override
	public void flush() throws IOException {
		_delegateWriter.flush();
	}

	@Override
	public void close() throws IOException {
		_delegateWriter.close();
	}

	/**
	 * Returns this AlbiWriter rather than the delegate so calls chain, e.g.
	 * append("p=").append(0.5).appendCR().
	 */
	@Override
	public AlbiWriter append(CharSequence csq) throws IOException {
		_delegateWriter.append(csq);
		return this;
	}

	public AlbiWriter appendCR() throws IOException {
		_delegateWriter.append(Resources.CR);
		return this;
	}

	static class DefaultDoubleFormat implements AlbiDoubleFormat {
		/**
		 * One integer digit, up to six fraction digits, at least three exponent digits: 0.00125
		 * gives "1.25E-003" and 1234567.0 gives "1.234567E006".
		 */
		DecimalFormat _delegate = new DecimalFormat("0.######E000");

		public DefaultDoubleFormat() {
			_delegate.setGroupingUsed(false);
			// Only the decimal and exponent separators are fixed here; other symbols such as the
			// minus sign still come from the default locale.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
			symbols.setExponentSeparator("E");
			_delegate.setDecimalFormatSymbols(symbols);
		}

		@Override
		public String format(double val) {
			return _delegate.format(val);
		}
	}

	/**
	 * Held per writer; setNumberFormat affects only later append(double) calls, not text already
	 * written.
	 */
	AlbiDoubleFormat _numberFormat = new DefaultDoubleFormat();

	public AlbiDoubleFormat getNumberFormat() {
		return _numberFormat;
	}

	public void setNumberFormat(AlbiDoubleFormat frm) {
		_numberFormat = frm;
	}

	/**
	 * Append a double formatted with the current number format.
	 * 
	 * @param val
	 *            value to append
	 * @throws IOException
	 *             in case of stream error
	 */
	public AlbiWriter append(double val) throws IOException {
		// The formatted text goes straight to the delegate, bypassing the overridden write
		// methods.
		_delegateWriter.append(_numberFormat.format(val));
		return this;
	}
}
