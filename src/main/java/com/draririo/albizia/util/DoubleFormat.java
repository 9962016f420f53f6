package com.draririo.albizia.util;

import com.draririo.albizia.api.AlbiDoubleFormat;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Format double, writing integral values without exponent part
 * ex : 
 * 1e7 would be write 10000000
 *
 */
public class DoubleFormat implements AlbiDoubleFormat
{
	public static final int DEFAULT_PRECISION = -1;

	StringWriter _writer;
	PrintWriter _printer;
	int _precision;
	String _doubleFormatter;

	/**
	 * Just create with default precision
	 */
	public DoubleFormat()
	{
		this( DEFAULT_PRECISION );
	}

	public DoubleFormat( int precision )
	{
		_precision = DEFAULT_PRECISION;
		_writer = new StringWriter(128);
		// Attention on ne doit écrire que sur une seule ligne
		_printer = new PrintWriter( _writer, true );
		setPrecision( precision );
	}

	public void setPrecision( int precision )
	{
		if ( _precision != precision || _doubleFormatter==null )
		{
			_precision = precision;
			StringBuffer sb = new StringBuffer (16);
			sb.append("%");
			// -1 leaves %g at its default of 6 significant digits; precision 3 gives "%.3g".
			if ( precision != DEFAULT_PRECISION )
				sb.append('.').append( precision );
			sb.append("g");
			_doubleFormatter = sb.toString();
		}
	}

	public int getPrecision()
	{
		return _precision;
	}

	public String format( double value )
	{
		// The shared buffer is emptied so each call returns only this value.
		StringBuffer sb = _writer.getBuffer();
		int len = sb.length();
		if ( len > 0 )
			sb.delete( 0, len );

		// Values equal to their long cast print without exponent, e.g. 1e7 gives "10000000"; NaN
		// and fractions use the pattern.
		if ( (long) value == value )
			_printer.printf( "%d", (long)value );
		else
			_printer.printf( _doubleFormatter, value );

		return _writer.toString();
	}
}
