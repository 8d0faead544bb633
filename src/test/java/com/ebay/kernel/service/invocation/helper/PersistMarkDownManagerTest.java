/*
 * Points PersistMarkDownManager's static markdown file at a file that does not exist yet in a
 * temporary folder, then sets, checks and removes a markdown for one service name. tearDown sets
 * the file back to null so the static setting does not carry over into other tests.
 */
package com.ebay.kernel.service.invocation.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * V5: a service's persistent markdown is kept in the markdown file, here one the service sets
 * that does not exist yet.
 */
public class PersistMarkDownManagerTest {

	@Rule
	public final TemporaryFolder m_folder = new TemporaryFolder();

	@After
	public void tearDown() {
		PersistMarkDownManager.setPersistMarkDownFile(null);
	}

	@Test
	public void markdownIsSetAndRemovedInANewFile() throws Exception {
		File file = new File(m_folder.getRoot(), "markdowns.properties");
		PersistMarkDownManager.setPersistMarkDownFile(file);

		assertFalse(PersistMarkDownManager.isPersistMarkDown("svc.Search"));
		PersistMarkDownManager.setPersistMarkDown("svc.Search");
		assertTrue(PersistMarkDownManager.isPersistMarkDown("svc.Search"));
		// Setting the markdown creates the file and writes to it.
		assertTrue(file.length() > 0);

		PersistMarkDownManager.removePersistMarkDown("svc.Search");
		assertFalse(PersistMarkDownManager.isPersistMarkDown("svc.Search"));
	}
}
