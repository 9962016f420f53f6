package com.draririo.albizia.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import junit.framework.TestCase;

/**
 * List all concrete classes of a package which are assignable to a mother class,
 * and apply an action on each of them.
 *
 */
abstract class ListClass
{
	private Class<?> _motherClass;

	public ListClass( Class<?> motherClass )
	{
		_motherClass = motherClass;
	}
	
	protected abstract void action( Class<?> unitClass );

	public void examineFromClassPath( String packageName )
	{
		// The separator form matches absolute file paths; the slash form is the resource name the
		// class loader expects.
		String packageFileName = packageName.replace('.', File.separatorChar);
		packageName = packageName.replace('.', '/');
		try 
		{
			// One URL per classpath root holding this package, directory or jar.
			Enumeration<URL> e = this.getClass().getClassLoader().getResources( packageName );
			while (e.hasMoreElements()) 
			{
				URL url = e.nextElement();
				String protocol = url.getProtocol();
				if ( protocol.equals( "file" ))
				{
					String fileName = url.getFile();

					// URL paths are percent-encoded, e.g. a space is %20, so they are decoded
					// before use as a file; a plus sign stays a plus sign.
					examineFromDirectory( new File( URLDecoder.decode( fileName.replace( "+", "%2B" ), "UTF-8" )), packageFileName );
				}
				else
				{
					if ( protocol.equals( "jar" ))
					{
						// Jar (trouvé dans le classpath)
						examineFromJar( url, packageName );
					}
					else
					{
						throw new RuntimeException( "Unknow protocole : "+protocol );
					}
				}
			}
		} 
		catch (RuntimeException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Directories pass for recursion; only top-level .class files pass, since '$' marks nested and
	 * anonymous classes.
	 */
	private static final FileFilter __filter = new FileFilter()
	{
		public boolean accept(File pathname)
		{
			if ( pathname.isDirectory() )
				return true;

			if ( !pathname.isFile() )
				return false;

			String path = pathname.getAbsolutePath();
			if ( !path.endsWith(".class") )
				return false;

			if ( path.indexOf('$') >=0 )
				// inner class
				return false;
			
			return true;
		}
	};

    private void examineFromDirectory( File directory, String packageFileName )
	{
    	String name = "<unknow>";
    	if ( !directory.isDirectory() )
    		return;

    	try
    	{
	        File[] files = directory.listFiles( __filter );
	
	        for (int i=0; i < files.length; i++)
	        {
	            File file = files[i];
	
	            if ( file.isDirectory() )
	            {
	                examineFromDirectory(file, packageFileName);
	                continue;
	            }
	
	            name = file.getAbsolutePath();
	
	            int pos = name.indexOf( packageFileName );
	            if ( pos != -1 )
	            {
	                // The name starts where the package path appears and drops ".class":
	                // ".../classes/com/draririo/albizia/util/DoubleFormat.class" gives
	                // "com.draririo.albizia.util.DoubleFormat".
	                name = name.substring( pos, name.length()-6 ).replace( File.separatorChar, '.' );
	            	Class<?> plugin = getClass().getClassLoader().loadClass( name );
	
	                if ( isUnit( plugin ) )
	                {
	                	action( plugin );
	                }	            
	            }	
	        }
    	}
		catch (ClassNotFoundException e)
        {
            throw new RuntimeException("ClassNotFoundException from classname [" + name + "] during examine directory [" + directory + "] : " + e.getMessage(), e);
        }
		catch ( NoClassDefFoundError ex )
        {
			throw new RuntimeException("NoClassDefFoundError from classname [" + name + "] during examine directory [" + directory + "] : " + ex.getMessage(), ex);
        }
	}
	
	private Set<String>  _jarPathSet = new HashSet<String>();

	private void examineFromJar( URL url, String packageName )
	{
    	String name = "<unknow>";
		String jarName = url.getFile();
		
		// Remove file: prefix
		jarName = jarName.substring( jarName.indexOf(':')+1 );
		// Remove internal jar path !
		jarName = jarName.substring( 0, jarName.indexOf('!') );		

		// A jar is read at most once per instance and package, even when reached again.
		if ( _jarPathSet.contains( url.getFile() ))
		{
			System.err.println( "already examine Jar ["+jarName+"]" );
			return;
		}		
		_jarPathSet.add( url.getFile() );

		ZipFile zipFile = null;
		try 
		{
	        URI uri = new URI("file:"+jarName);
			zipFile = new ZipFile(new File(uri));				
		    Enumeration<? extends ZipEntry> e = zipFile.entries();
		   
		    // Only the classes of the requested package and its subpackages are loaded and tested.
		    while (e.hasMoreElements()) 
		    {
		         ZipEntry entry = e.nextElement();
		         name = entry.getName();
		         
	             if ( !name.startsWith( packageName+"/" ) || !name.endsWith( ".class" ) || name.indexOf('$')>=0)
	             	continue;
	             	
	             // Remove .class
	             name = name.substring( 0, name.length() - 6 );
	             // entry names use / as separator
	             name = name.replace('/', '.');	
	             
	             Class<?> plugin = getClass().getClassLoader().loadClass( name );
				 if ( !isUnit( plugin ))
				 	continue;
				 
				 action( plugin );		         
		    }
		    
		    zipFile.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException("IOException from examine Jar ["+jarName+"] : "+e.getMessage(), e);
		}
		catch (ClassNotFoundException e )
		{
			throw new RuntimeException("ClassNotFoundException from classname [" + name + "] during examine Jar ["+jarName+"] : "+e.getMessage(), e);
		}
		catch (NoClassDefFoundError e )
		{
			throw new RuntimeException("NoClassDefFoundError from classname [" + name + "] during examine Jar ["+jarName+"] : "+e.getMessage(), e);
		}
		catch (URISyntaxException e )
		{
			throw new RuntimeException("URISyntaxException from convert Jar ["+jarName+"] : "+e.getMessage(), e);
		}
		finally
		{
			// Also closed when a class fails to load or the action throws; a second close does nothing.
			try { if ( zipFile != null ) zipFile.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Interfaces count as abstract, so only concrete classes pass, including the mother class
	 * itself.
	 */
	private boolean isUnit( Class<?> cl )
	{
		if ( !_motherClass.isAssignableFrom( cl ) )
			return false;
		
		if ( Modifier.isAbstract(cl.getModifiers()) )
			return false;

		return true;
	}

    /**
     * Prints every concrete TestCase subclass under com.draririo.albizia.
     */
    public static void main( String [] args )
    {
    	ListClass lc = new ListClass( TestCase.class )
    	{
			@Override
			protected void action(Class<?> goodClass)
			{
				System.out.println( goodClass.getName() );
			}    		
    	};

    	lc.examineFromClassPath( "com.draririo.albizia" );
    }
}
