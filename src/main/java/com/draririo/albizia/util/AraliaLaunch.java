package com.draririo.albizia.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Launch an external application and return response on each command.
 * Send command to external application, read response according prompt.
 *
 */
public class AraliaLaunch
{
	// Keep in memory any exception occure inside thread
	Throwable _exception;
	/**
	 * Only the latest exception is kept; an earlier one is printed to stderr and dropped. Nothing
	 * in this class clears it, so once set every later call reports failure.
	 */
	private synchronized void catchException( Throwable exc )
	{
		if ( _exception != null )
		{
			System.err.println( "Previous exception not clear : " );
			_exception.printStackTrace();
		}
		_exception = exc;
		// Wakes every wait, which leaves on a recorded exception.
		this.notifyAll();
	}

	/**
	 * @return return catched exception since last open/close/sendCommand session, else null
	 */
	public Throwable getException()
	{
		return _exception;
	}

	//				
	//  	                    Main state					Error state
	//							______
	//  	                   |      |
	//  	                   |      v
	// 	SessionNull  --->  Reader --> Wait  --->  SessionNull
	//      	                                    
	enum AraliaState
	{
		NONE,
		WRITER,
		READER,
		WAIT
	}

	/**
	 * Turn order for one command: WRITER lets the input thread write, READER lets the output
	 * thread read up to the prompt, WAIT hands control back to the caller. Each thread blocks
	 * until its own state, so only one acts at a time.
	 */
	AraliaState _state = AraliaState.NONE;

	/**
	 * Change state and notify all listener
	 * @param value new state
	 */
	public synchronized void setState( AraliaState value )
	{
		_state = value;
		this.notifyAll();
	}	

	/**
	 * Wait until state become equal the parameter value or some exception occure.
	 * @param value
	 */
	public synchronized void waitForState( AraliaState value )
	{
		try
		{
			// Re-checks after every notifyAll, since one is sent for each state change. It also
			// leaves on a recorded exception or a closed process, so the state must not be assumed
			// reached.
			while (_state != value && _exception == null && _process != null)
			{
				this.wait();
			}
		}
		catch( InterruptedException e )
		{
			catchException( e );
		}
	}

	/**
	 * Wait until state become equal the parameter value or some exception occure or timeout occure.
	 * @param value
	 * @param milli waiting in millisecond
	 */
	public synchronized void waitForState( AraliaState value, long milli )
	{
		try
		{
			// Waits at most once: any notification or the timeout ends it, whether or not the
			// state was reached.
			if (_state != value && _exception == null && _process != null)
			{
				this.wait(milli);
			}

		}
		catch( InterruptedException e )
		{
			catchException( e );
		}
	}

	/**
	 * Return true, if actual state match the parameter and no exception occure
	 * @param value
	 * @return
	 */
	public synchronized boolean isState( AraliaState value )
	{
		// A recorded exception makes every state test false.
		return _exception == null && _state == value;
	}



	//                 
	//              ERROR EFFECTIVE READER                     
	//                        ______                                                                             
	// NONE ___________   	 |      |                                                                                                         
	//  ^                 v   v      |  if other         
	//  |                 READER --> WAIT --> until NONE                                                           
	//  |                                           |                                                        
	//  |                                           v 
	//   <---------------------------------------< NONE < ---------------------    
	//

	enum AraliaStateError
	{
		NONE,
		READER,
		WAIT
	}
	AraliaStateError _errorState = AraliaStateError.NONE;

	String _exec; // Executable full path and optionaly full argument
	String [] _envp;
	File _dir;
	/**
	 * Used as the start of a regular expression, so characters such as '$' or '?' keep their regex
	 * meaning.
	 */
	String _prompt; // External application prompt, warning, sometimes external application read it's prompt when input stream is empty
	Process _process;
	AraliaInput    _input;
	AraliaOutput   _output;
	AraliaError    _error;

	/**
	 * Change state and notify all listener
	 * @param value new state
	 */
	public synchronized void setStateError( AraliaStateError value )
	{
		_errorState = value;
		this.notifyAll();
	}	

	/**
	 * Wait until state become equal the parameter value or some exception occure.
	 * @param value
	 */
	public synchronized void waitForStateError( AraliaStateError value )
	{
		try
		{
			if (_errorState != value && _exception == null && _process != null)
			{
				this.wait();
			}

		}
		catch( InterruptedException e )
		{
			catchException( e );
		}
	}

	/**
	 * Thread stream for read all error.
	 *
	 */
	class AraliaError extends Thread
	{
		StringWriter     _bufferWriter;
		BufferedReader   _errorReader;

		AraliaError( InputStream error )
		{
			super( "AraliaLaunch-Error" );
			_errorReader = new BufferedReader(new InputStreamReader(error));
			_bufferWriter = new StringWriter( 2048 );
		}

		/**
		 * Clear stored buffered from some previous call
		 */
		void clearBuffer()
		{
			// Emptied in place before each command so copyError returns only that command's lines.
			StringBuffer sb = _bufferWriter.getBuffer();
			if ( sb.length() > 0 )
				sb.delete( 0, sb.length() );
		}

		/**
		 * Copy any error line from last command (see clearBuffer) to result collection
		 * @param result may be null, so no copy is necessary.
		 */
		public void copyError( Collection<String> result )
		{
			if ( result == null )
				return;

			BufferedReader reader = new BufferedReader( new StringReader( _bufferWriter.toString() ) );
			try
			{
				String line;
				while ((line=reader.readLine())!=null)
				{
					result.add( line );
				}					
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void run()
		{
			do
			{
				waitForStateError( AraliaStateError.READER );
				// can only pass here in state READER or when state is NONE
				try
				{
					do
					{
						// In state READER, we are waiting some error.
						// so wait until state move or timeout occure and read all error lines from stream 

						// A very little time interval in state WAIT may be too small to see any error in stream
						// so a little timeout is used for always read error.

						// Here we can only leave state READER after WAIT
						waitForState( AraliaState.WAIT, 100 );	// waiting with timeout

						// Read all error stream line by line 
						while ( _errorReader.ready() )
						{
							String line = _errorReader.readLine();
							_bufferWriter.write( line );
							_bufferWriter.write( "\n" );
						}

						// If we are stopping application, we "wait" none output
						// A recorded exception ends both loops, since isState is then false for every state.
					} while ( getException() == null && !isState(AraliaState.NONE) && !isState( AraliaState.WAIT ) );

					// Signal ready
					setStateError( AraliaStateError.WAIT );
				}
				catch( IOException ioe )
				{
					catchException( ioe );
				}
			} while (getException() == null && !isState(AraliaState.NONE));
		}
	}

	/**
	 * Thread stream for write command.
	 * Stop when closeSession is called.
	 */
	class AraliaInput extends Thread
	{
		BufferedWriter _inputWriter;	
		String _cmd;

		AraliaInput( OutputStream output )
		{
			super( "AraliaLaunch-Input" );
			_inputWriter= new BufferedWriter(new OutputStreamWriter(output));
		}

		public void setCommand( String value )
		{
			// Written before setState(WRITER); both sides pass through the same monitor, so the
			// input thread sees the new value.
			_cmd = value;
		}

		@Override
		public void run()
		{
			try
			{
				boolean stop = false;
				while (!stop)
				{
					waitForState( AraliaState.WRITER );
					// Can only pass in state WRITER or exception occur; a recorded exception stops it.

					if ( _cmd != null && getException() == null )
					{
						// The program may take the command just before it exits, but after the end of
						// its output no answer can come.
						if ( _output._ended )
							throw new EOFException( "End of output stream" );
						_inputWriter.write( _cmd+"\n" );
						// Without the flush the command stays buffered, the process never answers
						// and the output thread waits for a prompt forever.
						_inputWriter.flush();
					}
					else
					{
						stop = true;
					}

					setState( AraliaState.READER );
					// Can only be in state READER or exception occur
				} 
			}
			catch(IOException ioe) 
			{
				catchException( ioe );
			}
		}
	}	


	/**
	 * Threaded stream for read output command.
	 * Stop when closeSession is called.
	 *
	 */
	class AraliaOutput extends Thread
	{
		PushbackReader _outputReader;
		Pattern _promptPattern;		
		Collection<String> _results;
		/** Set at end of stream, before the state change that ends the last command. */
		boolean _ended = false;

		AraliaOutput( InputStream input )
		{
			super( "AraliaLaunch-Output" );
			_outputReader= new PushbackReader(new InputStreamReader(input));
			_results = null;
		}

		void setMemoriseResult( Collection<String> results )
		{
			_results = results;
		}

		void definePrompt( String value )
		{
			// Prompt "> " gives "^> .*", matching any buffered text that starts with it.
			_promptPattern = Pattern.compile( "^" + value + ".*" );
		}

		/**
		 * Read one line of output.
		 * It use RegExp for recognize prompt, 
		 * because prompt can come after several lines.
		 * So we can't read line by line.
		 * So we read character and perform regex test on it.
		 * Because sometimes on command line external application, 
		 * prompt display when stdin are empty, so we 
		 * can't just only check prompt after new line.
		 *
		 * @return the line read, or null at end of stream with nothing read
		 */
		String readInputLine()
		{
			// WAITING keeps reading; STOPPED means the line ended at a prompt, a LF or a CR; END_OF_STREAM
			// means it ended at end of stream.
			final int WAITING = 0;
			final int STOPPED = 1;
			final int END_OF_STREAM = 2;

			int stop = WAITING;
			StringBuffer buffer = new StringBuffer();

			try
			{	
				//----------- Lecture du flux ---------------------------------------
				// Reading char by char output stream from application.
				// external application can answer with some delay on 
				// stdin orders.
				// So if stdin is empty we check prompt, so
				// we need to perform this check in loop over each incoming
				// char. 
				while ( stop == WAITING )
				{
					// Is prompt reached with nothing more to read ?
					if ( ! _outputReader.ready() && _promptPattern.matcher( buffer.toString() ).matches()) 
					{
						stop = STOPPED;
					}

					if ( stop == WAITING )
					{
						int c = _outputReader.read();
						switch (c)
						{
						case '\n':
							stop = STOPPED;
							break;

						case '\r':
							// The LF of a CRLF pair is consumed; any other character is put back.
							c = _outputReader.read();
							if ( c != '\n' && c != -1 )
								_outputReader.unread( c );
							stop = STOPPED;
							break;

						case -1: // no more data available
							stop = END_OF_STREAM;
							break;

						default:
							buffer.append( (char)c );
							break;
						}	
					}
				}	
			}
			catch(IOException ioe) 
			{
				catchException( ioe );
			}

			// signal none output
			if ( stop == END_OF_STREAM && buffer.length()==0 )
				return null;
				
			return buffer.toString();
		}

		/**
		 * Read some input. 
		 * Stop when stop of the windows application read stdin.
		 * Skip lines from these begining with prompt.
		 * @return 0 on end of stream, 1 on simple stop,  2 on prompt
		 */
		int readInput()
		{
			// Read and memorony lines 
			// all lines are ignored, untile the prompt

			int status = 1;
			while ( status == 1 )
			{
				//------------------------------------------------	
				String line = readInputLine();

				if ( line == null )
				{
					status = 0;
				}
				else
					if ( _promptPattern.matcher( line ).matches() )
					{
						status = 2;
					}
					else
						if ( _results != null )
						{
							_results.add(line);
						}
			}
			return status;
		}

		/**
		 * Loop on every character sequence display by external application
		 */
		@Override
		public void run()
		{
			// Read all output

			for(int status=1; status!=0;)
			{
				waitForState( AraliaState.READER );	
				// Can only pass in state READER or Stop or exception occure

				// I read one output for each command
				status = readInput();
				_ended = status == 0;

				// Wakes sendCommand and lets the error thread finish draining.
				setState( AraliaState.WAIT );
				// Can only be in state WAIT or stop or exception occure
			}
		}
	}	

	/**
	 * Constructor
	 * @param exec
	 */
	public AraliaLaunch( String exec )
	{
		this( exec, null, null );
	}

	/**
	 * Constructor
	 * @param exec
	 * @param envp
	 */
	public AraliaLaunch( String exec, String [] envp )
	{
		this( exec, envp, null );
	}

	/**
	 * Constructor
	 * @param exec
	 * @param dir
	 */
	public AraliaLaunch( String exec, File dir )
	{
		this( exec, null, dir );
	}

	/**
	 * Constructor
	 * @param exec
	 * @param envp
	 * @param dir
	 */
	public AraliaLaunch( String exec, String [] envp, File dir )
	{
		_exec = exec;
		_envp = envp;
		_dir= dir;
		_prompt = null;
		_process = null;
	}

	public void setPrompt( String value )
	{
		_prompt = value;
		// With an open session the new prompt applies at once; otherwise openSession applies it.
		if ( _process != null )
			_output.definePrompt( _prompt );
	}

	/**
	 * Launch executable with list of thread.
	 * The prompt should be defined first with setPrompt.
	 * @return true on success
	 */
	public boolean openSession()
	{	
		try
		{
			//	-------------- Lancement du processus -----------------------
			// Process is launch into the given directory
			_process = Runtime.getRuntime().exec( _exec, _envp, _dir );

			// The process's output stream is its stdin and its input stream is its stdout.
			_input  = new AraliaInput(  _process.getOutputStream() );
			_output = new AraliaOutput( _process.getInputStream() );
			_error  = new AraliaError(  _process.getErrorStream() );

			/* Define prompt regexp */
			_output.definePrompt( _prompt );

			/* launch input and output thread */
			_output.start();
			_error.start();
			_input.start();
		}
		catch( Throwable t)
		{
			catchException( t );
		}
		// No command is sent here: the output thread reads the startup text up to the first prompt
		// and discards it, since no result collection is set.
		if ( _exception == null )
		{
			// TODO a revoir
			// No need for cross thread synchronisation, because we are sure to be first of the tree thread.
			_output.setMemoriseResult( null );
			_error.clearBuffer();

			// Starting in READER, not WRITER, skips the input thread for this first exchange.
			setState( AraliaState.READER );
			setStateError( AraliaStateError.READER );

			waitForState( AraliaState.WAIT );
			waitForStateError( AraliaStateError.WAIT );
		}	

		return _exception == null;
	}

	/**
	 * send one command to external application.
	 * Read all answers before return.
	 * @param command
	 * @param result for memorise application answer until prompt, can be null
	 * @return true on success, or stream error.
	 */
	public boolean sendCommand( String command, Collection<String> result )
	{
		//	------------------ command  -------------------
		// Record standard output until each prompt.
		// Command can flush any incoming output, it's not our job !
		_output.setMemoriseResult( result );
		// Collection and command are set before the state change that wakes the threads.
		_input.setCommand( command );
		_error.clearBuffer();

		// WRITER starts the chain WRITER, READER, WAIT through the input and output threads.
		setState( AraliaState.WRITER );
		setStateError( AraliaStateError.READER );

		// Returns only once stdout up to the prompt and stderr have both been drained.
		waitForState( AraliaState.WAIT );
		waitForStateError( AraliaStateError.WAIT );

		// Error lines are appended after the output lines in the same collection.
		if ( result != null )
			_error.copyError( result );
		return _exception == null;
	}

	/**
	 * Close command session.	 
	 * @return true on success.
	 */
	public boolean closeSession()
	{	
		// After a failed openSession, or a second close, there is nothing to stop.
		if ( _process == null )
			return _exception == null;

		//----------- Dernier appel ? demande de kill de l'application -----------
		_output.setMemoriseResult( null );
		_input.setCommand( null );

		//----------- stop thread ! ------------------------------------
		
		setState( AraliaState.WRITER );
		
		try
		{
			// Each join is limited to 250 ms so closing cannot hang; threads still running are
			// left behind.
			_input.join( 250 );
			_output.join( 250 );
			_error.join( 250 );
			// Closing stdin gives the process end of input.
			_process.getOutputStream().close(); // force Input stream finalization
			// TODO a remplacer par un slite of command exit ????
		}
		catch( InterruptedException e )
		{
			catchException( e );
		}
		catch( IOException e )
		{
			catchException( e );
		}

		// With _process null, pending waits return at once.
		_process.destroy();
		_process = null;		

		// NONE ends the error thread's outer loop.
		setState( AraliaState.NONE );
		setStateError( AraliaStateError.NONE );

		return _exception == null;
	}	
}
