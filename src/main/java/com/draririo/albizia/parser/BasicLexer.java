package com.draririo.albizia.parser;

/**
 * BasicLexer: Basic lexical parser
 */
public class BasicLexer {

	static private final String CHAR_WHITECAR			= "\r\n\t ";
	static private final String CHAR_IDCAR				= "-_.^";

	/**
	 * Underlying buffer to read
	 */
	StringBuffer _buffer;
	/**
	 * Current position in buffer
	 */
	int _curpos;

	public BasicLexer(String read) {
		_buffer = new StringBuffer(read);
		_curpos = 0;
	}

	/**
	 * Read a character.<br>If end is reached, return '\0'
	 */
	public char readChar() {
		// At the end of the text 0 is returned and the position still moves on, so ungetChar after
		// it stays at the end. A 0 character inside the text reads the same as the end.
		if (_curpos>=_buffer.length()) { _curpos++; return 0; }
		return _buffer.charAt(_curpos++);
	}

	/**
	 * Unread last character.
	 */
	public void ungetChar() {
		_curpos--;
	}

	/**
	 * Read next character.<br>Ignore all whitecar.
	 * @return the read character
	 */
	public char readNextChar() {
		char car;
		car = readChar();
		while (CHAR_WHITECAR.indexOf(car) != -1) car = readChar();
		return car;
	}

	/**
	 * Read the remainder of the line
	 */
	public String readLine() {
        StringBuffer result = new StringBuffer(64);
        char car = readChar();
        // The line break that ends the line (CR, LF or CR LF) is consumed but not returned.
        while (car != 0 && car != '\r' && car != '\n') {
        	result.append(car);
            car = readChar();
        }
        if (car == '\r' && readChar() != '\n') ungetChar();
        return result.toString();
	}
	
	/**
	 * Read next integer.
	 * @return the integer or Long.MIN_VALUE in case of error during reading
	 */
	public long readNextInteger() {
		char car = readNextChar();
        StringBuffer result = new StringBuffer(64);
        // No sign is accepted, so "-5" reads as an error. Digits beyond the long range also give
        // Long.MIN_VALUE.
        while (car >= '0' && car <= '9') {
            result.append(car);
            car = readChar();
        }
        // The loop consumed the first non-digit; put it back for the next read.
        ungetChar();
        if (result.length()==0) return Long.MIN_VALUE;
        try {
        	return Long.parseLong(result.toString());
        } catch (NumberFormatException exc) {
        	return Long.MIN_VALUE;
        }
	}

	/**
	 * Read next number
	 * @return the number or Double.NaN in case of error during reading
	 */
	public double readNextNumber() {
		char car = readNextChar();
        StringBuffer result = new StringBuffer(64);
        while (true) {
            // Signs, dots and exponents are accepted anywhere, so "1.5e-3" gives 0.0015 but "1-2"
            // fails to parse and yields NaN.
            if (car >= '0' && car <= '9') result.append(car);
            else if (car == '.' || car == '+' || car == '-' || car == 'e' || car == 'E') result.append(car);
            else break;
            car = readChar();
        }
        ungetChar();
        if (result.length()==0) return Double.NaN;
        try {
        	return Double.parseDouble(result.toString());
        } catch (NumberFormatException exc) {
        	return Double.NaN;
        }
	}

	/**
	 * Read next identify or string
	 */
	public String readNextIdentify() {
		char car = readNextChar();
        StringBuffer result = new StringBuffer(64);
        // A quoted token starts with a backquote or a single quote and runs to the next single
        // quote or the end. The quotes stay in the result, so 'ab' gives "'ab'" and '' gives "".
        if (car == '`' || car == '\'') {
	        result.append(car);
	        do {
	        	car = readChar();
	        	result.append(car);
	        } while (car != '\'' && car != 0);
	        if (result.length()<=2) return "";
	        return result.toString();
        }
        boolean firstCar = true;
        while (true) {
        	// Only letters may start an identifier; digits and "-_.^" may follow. For example
        	// "a-1.b" is read whole and "1a" gives "".
        	if (car >= 'a' && car <= 'z') result.append(car);
        	else if (car >= 'A' && car <= 'Z') result.append(car);
        	else if (!firstCar) {
        		if (car >= '0' && car <= '9') result.append(car);
        		else if (CHAR_IDCAR.indexOf(car) != -1) result.append(car);
        		else {
        			ungetChar();
        			break;
        		}
        	} else {
        		// When the first car is invalid, we need don't try read an other car
    			ungetChar();
    			break;
        	}
    		car = readChar();
        	firstCar = false;
        }
        if (result.length()==0) return "";
        return result.toString();
	}

	/**
	 * Read next string
	 */
	public String readNextString() {
		char car = readNextChar();
        StringBuffer result = new StringBuffer(64);
        if (car != '\"') return "";
        car = readChar();
        while (car != '\"' && car != 0) {
        	result.append(car);
            car = readChar();
        }
        return result.toString();
	}

}
