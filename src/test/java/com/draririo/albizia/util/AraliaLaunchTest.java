package com.draririo.albizia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AraliaLaunchTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * A bash loop printing the prompt "> " on stdout, then running each line it reads.
	 */
	AraliaLaunch openPrompt() throws IOException {
		File script = _folder.newFile("prompt.sh");
		try (FileWriter w = new FileWriter(script)) {
			w.write("while printf '> '; IFS= read -r line; do eval \"$line\"; done\n");
		}
		AraliaLaunch launch = new AraliaLaunch("bash " + script.getAbsolutePath());
		launch.setPrompt("> ");
		assertTrue(launch.openSession());
		return launch;
	}

	@Test(timeout = 20000)
	public void testCommandsWithBlankLines() throws IOException {
		AraliaLaunch launch = openPrompt();

		List<String> result = new ArrayList<String>();
		assertTrue(launch.sendCommand("echo one; echo; echo two", result));
		assertEquals(Arrays.asList("one", "", "two"), result);

		// stderr lines come after the stdout lines
		result.clear();
		assertTrue(launch.sendCommand("echo three; echo; echo err >&2", result));
		assertEquals(Arrays.asList("three", "", "err"), result);

		assertTrue(launch.closeSession());
	}

	@Test(timeout = 20000)
	public void testCommandAfterExit() throws IOException, InterruptedException {
		AraliaLaunch launch = openPrompt();
		assertTrue(launch.sendCommand("exit", null));
		// the program has gone: the command fails instead of waiting forever, and the threads end
		assertFalse(launch.sendCommand("echo one", new ArrayList<String>()));
		assertNotNull(launch.getException());
		launch._error.join(1000);
		assertFalse(launch._error.isAlive());
	}

	@Test(timeout = 20000)
	public void testExceptionStopsInput() throws IOException, InterruptedException {
		AraliaLaunch launch = openPrompt();
		assertTrue(launch.sendCommand("true", null));
		// an interrupt is recorded while the input thread holds the command: it ends instead of
		// writing the command again and again
		launch._input.interrupt();
		launch._input.join(1000);
		assertFalse(launch._input.isAlive());
		assertFalse(launch.closeSession());
	}
}
