/*
 * Drives Checker over a temporary directory. The directory starts with no licence; null, empty and
 * freshly built V2 licences are refused and never stored as .lic. A .lic written by hand is
 * refused by both the static and the instance check, then deleted, and license() is null
 * afterwards.
 */
package com.dorvador.register.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dorvador.register.Authorizer;
import com.dorvador.register.TestLicences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusedLicencesAreNeitherStoredNorKept() throws Exception{
		File dir = tmp.newFolder();
		File lic = new File(dir, ".lic");
		Checker checker = new Checker(dir);
		assertFalse(Checker.check(dir));
		assertFalse(checker.check((byte[])null));
		assertFalse(checker.check(new byte[0]));
		byte[] b = TestLicences.licence(Authorizer.V2, Authorizer.code());
		assertFalse(checker.check(b));
		assertFalse(lic.exists());
		// The refused bytes are written directly to test what happens to a stored file on the next
		// check.
		Files.write(lic.toPath(), b);
		assertFalse(Checker.check(dir));
		assertFalse(checker.check());
		assertFalse(lic.exists());
		assertNull(checker.license());
	}
}
