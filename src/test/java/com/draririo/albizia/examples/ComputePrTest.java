/*
 * Runs ComputePr in a child JVM that has the same Java home and class path, with the no-header
 * property set, on model files written to temp files. It then checks the exit code and the
 * captured output. The tests expect 0 on success, 1 with a usage message for bad arguments, and 2
 * when the model fails to load or compute. The tests read stdout and stderr through the _out and
 * _err fields set by the last run, so each assertion must follow its own run.
 */
package com.draririo.albizia.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.Resources;
import com.draririo.albizia.test.TestAlbi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * ComputePr ends with System.exit, so it runs in a JVM of its own.
 */
public class ComputePrTest extends TestAlbi {

	/**
	 * Output and error text of the most recent run, read back from the temp files.
	 */
	String _out, _err;

	int run(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "-D" + Resources.PROP_NO_HEADER + "=true", ComputePr.class.getName()));
		command.addAll(Arrays.asList(args));
		File out = File.createTempFile("computepr", ".out"), err = File.createTempFile("computepr", ".err");
		// Redirecting to files rather than pipes means the child never blocks on a full pipe
		// buffer while the parent waits.
		Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
		// The files are read only after waitFor, so they hold the child's complete output.
		int code = process.waitFor();
		_out = new String(java.nio.file.Files.readAllBytes(out.toPath()), Charset.defaultCharset());
		_err = new String(java.nio.file.Files.readAllBytes(err.toPath()), Charset.defaultCharset());
		out.delete();
		err.delete();
		return code;
	}

	File write(String text) throws IOException {
		File file = File.createTempFile("computepr", ".alr");
		// Model files stay until the test JVM exits; only run's output files are deleted right
		// away.
		file.deleteOnExit();
		Writer writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	/**
	 * PR(top) = 1 - exp(-1e-3 t) + 0.5 exp(-1e-3 t) with a exponential 1e-3 and b constant 0.5.
	 */
	@Test
	public void testPr() throws Exception {
		File file = write("top := ( a | b );\nlaw a exponential 1.0E-3;\nlaw b constant 0.5;\n");
		// Arguments are file, system, then the times 1000 and 0; _err is the message, so a failure
		// shows the child's stderr.
		assertEquals(_err, 0, run(file.getPath(), "top", "1000", "0"));
		// Time 0 is printed before 1000 although it was given after it, and at t = 0 only b
		// contributes 0.5.
		assertTrue(_out, _out.contains("<measure type='PR' system='top'>\n"
			+ "    <point time='0.0' value='0.5' mean='0.5'/>\n"
			+ "    <point time='1000.0' value='"));
		Matcher value = Pattern.compile("time='1000.0' value='([^']*)'").matcher(_out);
		assertTrue(value.find());
		// The value is parsed and compared with a tolerance because only its numeric value, not
		// its text, is fixed: 1 - e^-1 + 0.5 e^-1 = 1 - 0.5 e^-1, about 0.816.
		assertEquals(1 - 0.5 * Math.exp(-1), Double.parseDouble(value.group(1)), 1e-12);
	}

	/**
	 * The message names the bad time, even after a duplicate one.
	 */
	@Test
	public void testBadTime() throws Exception {
		File file = write("top := ( a | b );\nlaw a exponential 1.0E-3;\nlaw b constant 0.5;\n");
		// Times 1, 1, 2 are accepted, including the duplicate; x is reported and 3 is never
		// reached.
		assertEquals(1, run(file.getPath(), "top", "1", "1", "2", "x", "3"));
		assertTrue(_err, _err.startsWith("<time> must be a double floating number : x"));
		assertTrue(_err, _err.contains("Usage :"));
	}

	@Test
	public void testFileNotLoaded() throws Exception {
		// The unclosed parenthesis makes the load fail, which exits with 2.
		assertEquals(2, run(write("top := ( a | ;\n").getPath(), "top", "1"));
	}

	@Test
	public void testComputeFails() throws Exception {
		// The model parses, but b has no law, so the computation fails with exit code 2.
		assertEquals(2, run(write("top := ( a | b );\nlaw a exponential 1.0E-3;\n").getPath(), "top", "1"));
		assertTrue(_err, _err.contains("The leaf b has no distribution"));
	}

	@Test
	public void testUsage() throws Exception {
		// With only two arguments, the usage text is the first thing on stderr.
		assertEquals(1, run("top", "1"));
		assertTrue(_err, _err.startsWith("Usage :"));
	}
}
