package com.draririo.albizia.markov.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Definition of an print
 */
public interface MarkPrinter {	
	/**
	 * Print the data
	 */
	void print(Writer out) throws IOException;
}
