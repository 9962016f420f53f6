package com.draririo.albizia.test;

import com.draririo.albizia.Resources;

/**
 * Base of the project's JUnit tests: trace(...) prints only when the system property
 * Resources.PROP_JUNIT_PERF is set to true.
 */
public abstract class TestAlbi {

	protected static final boolean PERF = Boolean.getBoolean(Resources.PROP_JUNIT_PERF);

	protected void trace(String msg) {
		if (PERF) {
			System.out.println(msg);
		}
	}
}
