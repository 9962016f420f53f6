/*
 * Checks that scanning a package that lives in a jar with other packages reports only classes
 * whose names start with that package.
 */
package com.draririo.albizia.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ListClassTest {

	@Test
	public void testJarGivesOnlyThePackage() {
		// org.junit.rules lies in the junit jar, with classes of other packages
		List<String> names = new ArrayList<String>();
		// The anonymous subclass's action callback receives each class found, and collects its
		// name.
		new ListClass(Object.class) {
			@Override
			protected void action(Class<?> unitClass) {
				names.add(unitClass.getName());
			}
		}.examineFromClassPath("org.junit.rules");
		// Without this check, an empty result would pass the loop below.
		assertFalse(names.isEmpty());
		for (String name : names)
			assertTrue(name, name.startsWith("org.junit.rules."));
	}
}
