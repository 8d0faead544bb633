/*
 * Each test queues one mail through SendMailClientImpl into a fresh temporary directory and then
 * reads the queue files back as text. Recipients are checked as lines beginning "R: " and headers
 * as lines beginning with "H". sendTextWritesDataAndControlFile goes through sendText. The other
 * two tests build a MimeMessage in queueMailToAnd and hand it to send.
 */
package com.ebay.kernel.service.invocation.client.sendmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job V4: SendMailClientImpl queues a text mail for sendmail as a data file (df) holding the
 * body and a control file (qf) holding the recipients and the headers.
 */
public class SendMailClientImplTest {

	/**
	 * The rule gives each test a new, empty directory and deletes it afterwards, so the file
	 * counts below see only that test's mail.
	 */
	@Rule
	public TemporaryFolder m_queueDir = new TemporaryFolder();

	@Test
	public void sendTextWritesDataAndControlFile() throws Exception {
		File dir = m_queueDir.getRoot();
		// The config's second argument is the directory the client writes its queue files into.
		SendMailClient client = new SendMailClientImpl(
			new SendMailSvcInvocationClientConfig(null, dir.getAbsolutePath()));

		client.sendText("Queued body", "V4 test", "to@example.com", "from@example.com");

		File[] qf = list(dir, "qf");
		File[] df = list(dir, "df");
		assertEquals(1, qf.length);
		assertEquals(1, df.length);
		// Once sendText has returned, no file with the tf prefix may be left in the directory.
		assertEquals(0, list(dir, "tf").length);
		// The pair is linked by name: after the two-letter prefix both names must match, e.g.
		// qfABC and dfABC.
		assertEquals(qf[0].getName().substring(2), df[0].getName().substring(2));

		// ISO-8859-1 maps every byte to one char, so any file content decodes without error.
		String control = new String(Files.readAllBytes(qf[0].toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(control, control.contains("R: to@example.com"));
		assertTrue(control, control.contains("HSubject: V4 test"));
		String data = new String(Files.readAllBytes(df[0].toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(data, data.contains("Queued body"));
	}

	@Test
	public void mailWithToAndCcNamesBothRecipients() throws Exception {
		String control = queueMailToAnd(RecipientType.CC, "cc@example.com");
		assertTrue(control, control.contains("R: to@example.com"));
		assertTrue(control, control.contains("R: cc@example.com"));
	}

	@Test
	public void bccRecipientIsNotAddedToTheToHeader() throws Exception {
		String control = queueMailToAnd(RecipientType.BCC, "bcc@example.com");
		assertTrue(control, control.contains("R: bcc@example.com"));
		// The To header must end with CRLF right after the TO address, which shows the BCC address
		// was not appended to it.
		assertTrue(control, control.contains("HTo: to@example.com\r\n"));
	}

	/**
	 * Sends a mail to to@example.com and one more recipient, and returns the queue control file.
	 */
	private String queueMailToAnd(RecipientType type, String address) throws Exception {
		File dir = m_queueDir.getRoot();
		SendMailClient client = new SendMailClientImpl(
			new SendMailSvcInvocationClientConfig(null, dir.getAbsolutePath()));
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
		mail.setFrom(new InternetAddress("from@example.com"));
		mail.setRecipient(RecipientType.TO, new InternetAddress("to@example.com"));
		// type is CC or BCC here, so this second call leaves the TO recipient set above in place.
		mail.setRecipient(type, new InternetAddress(address));
		mail.setSubject("V4 recipients test");
		mail.setText("Queued for two");

		client.send(mail);

		File[] qf = list(dir, "qf");
		assertEquals(1, qf.length);
		return new String(Files.readAllBytes(qf[0].toPath()), StandardCharsets.ISO_8859_1);
	}

	private static File[] list(File dir, final String prefix) {
		return dir.listFiles(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.startsWith(prefix);
			}
		});
	}
}
