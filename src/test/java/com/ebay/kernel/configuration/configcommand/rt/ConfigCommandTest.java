/*
 * Drives a command file through the configuration command path end to end. startPolling points the
 * runtime config root at a temp folder, turns config commands on and starts the initializer's
 * timer. runCommandFile writes ConfigCommand.txt and polls for a new file ending in "_RES". The
 * tests change the gzip bean's compression level and check the response text, the bean and the
 * manager's stored attribute. stopPolling stops the timer through its MBean and restores the
 * previous root and the command flag.
 */
package com.ebay.kernel.configuration.configcommand.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ebay.kernel.configuration.ConfigCommandControl;
import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.gzip.ConfigurableGzipBean;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job C3: a command file dropped in the configuration folder is picked up by the
 * ConfigCommandInitializer's timer, run by the ConfigCommandListener through the
 * ConfigCommandFactory, and answered in a "_RES" file; plus the unknown-command and
 * missing-category error paths.
 */
public class ConfigCommandTest {

	/**
	 * The category whose GzipLevel attribute the commands change and the tests read back.
	 */
	private static final String GZIP_CATEGORY = "ebay.gzip.ConfigurableGzipBean";

	/**
	 * Saved so stopPolling can put the JVM's config root back for other test classes.
	 */
	private static URL s_oldConfigRoot;
	private static File s_root;
	private static File s_commandFile;

	@BeforeClass
	public static void startPolling() throws Exception {
		s_oldConfigRoot = RuntimeContext.getConfigRoot();
		s_root = Files.createTempDirectory("configcommand").toFile();
		// ConfigCommandListener.properties names WEB-INF/config/ConfigCommand.txt under the config root
		File configDir = new File(s_root, "WEB-INF/config");
		assertTrue(configDir.mkdirs());
		s_commandFile = new File(configDir, "ConfigCommand.txt");
		// Set before the initializer runs, so the command file path it resolves lies in this temp
		// folder.
		RuntimeContext.setConfigRoot(s_root.toURI().toURL());
		ConfigCommandControl.enableConfigCommand(true);
		ConfigCommandInitializer.getInitializable().doInitialize(null);
	}

	@AfterClass
	public static void stopPolling() throws Exception {
		// The timer is stopped through its registered MBean name, so it no longer polls the temp
		// folder after these tests.
		ConfigurationManager.getInstance().invoke(new ObjectName(
			"com.ebay.kernel.configuration.configcommand:type=Timer,name=ConfigCommandTimer"),
			"stop", null, null);
		ConfigCommandControl.enableConfigCommand(false);
		RuntimeContext.setConfigRoot(s_oldConfigRoot);
	}

	/** Drops the command file and waits for the timer-driven listener to answer it. */
	private static String runCommandFile(String content) throws Exception {
		File dir = s_commandFile.getParentFile();
		// Names present before the write, so a "_RES" file left by an earlier test is not taken as
		// this command's answer.
		Set<String> before = new HashSet<String>();
		for (String name : dir.list()) {
			before.add(name);
		}
		Files.write(s_commandFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// Polls every 100 ms for up to 20 s.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			for (String name : dir.list()) {
				if (name.endsWith("_RES") && !before.contains(name)) {
					Thread.sleep(200); // written in one go; let the stream close
					// Once a response appears, the command file must already have been renamed by
					// the listener.
					assertTrue("command file is renamed once read", !s_commandFile.exists());
					return new String(Files.readAllBytes(new File(dir, name).toPath()),
						StandardCharsets.UTF_8);
				}
			}
			Thread.sleep(100);
		}
		fail("no response file within 20 s");
		// Never reached after fail; it only satisfies the compiler.
		return null;
	}

	@Test
	public void droppedCommandFileUpdatesCategory() throws Exception {
		ConfigurableGzipBean bean = ConfigurableGzipBean.getBean();
		// Picks a level different from the current one, so an update that does nothing cannot
		// pass: current level 7 gives 8, any other gives 7.
		int target = bean.getCompressionLevel() == 7 ? 8 : 7;
		String response = runCommandFile("# set the gzip level\n"
			+ "UpdateCategory id=" + GZIP_CATEGORY + "&persistent=false&GzipLevel=" + target + "\n");
		// The expected text includes the double space after "Attributes" and the newline at the
		// end.
		assertEquals("Set Attributes  GzipLevel=" + target + " for Configuration Category ID "
			+ GZIP_CATEGORY + " successfully.\n", response);
		assertEquals(target, bean.getCompressionLevel());
		assertEquals(Integer.valueOf(target),
			ConfigurationManager.getInstance().getAttributeValue(GZIP_CATEGORY, "GzipLevel"));
	}

	@Test
	public void unknownCommandIsReportedAndTheRestStillRuns() throws Exception {
		ConfigurableGzipBean bean = ConfigurableGzipBean.getBean();
		// Same trick as above, with levels 4 and 5.
		int target = bean.getCompressionLevel() == 4 ? 5 : 4;
		String response = runCommandFile("NoSuchCommand id=" + GZIP_CATEGORY + "&GzipLevel=1\n"
			+ "UpdateCategory id=" + GZIP_CATEGORY + "&GzipLevel=" + target + "\n");
		// One response line per command, in file order: the failing command does not stop the next
		// one.
		String[] lines = response.split("\n");
		assertEquals(response, 2, lines.length);
		assertEquals("NoSuchCommand failed because Command NoSuchCommand was not found.", lines[0]);
		assertTrue(lines[1], lines[1].endsWith("successfully."));
		assertEquals(target, bean.getCompressionLevel());
	}

	@Test
	public void updateWithoutCategoryIdIsRefused() throws Exception {
		int level = ConfigurableGzipBean.getBean().getCompressionLevel();
		// Calls the command directly, without the file and timer path, to reach its parse check.
		ConfigCommand command = ConfigCommandFactory.getInstance().loadConfigCommand("UpdateCategory");
		try {
			command.handleConfigCommand("UpdateCategory", "persistent=false&GzipLevel=1");
			fail("a command without id must fail");
		} catch (ConfigCommandException expected) {
			assertEquals("Could not parse command UpdateCategory with parameters persistent=false&GzipLevel=1.",
				expected.getMessage());
		}
		// The refused command left the level unchanged.
		assertEquals(level, ConfigurableGzipBean.getBean().getCompressionLevel());
	}
}
