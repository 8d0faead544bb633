/*
 * Each test starts a GreenMail SMTP server on a freshly probed local port and initializes the smtp
 * Module. It then registers a connection pool for a logical host that points at that server.
 * Sending goes through a client whose config names only that host. The sync tests check the
 * subjects and order of delivered mails, also after the pool's timeout setting changes. The async
 * test waits for the handler's verdict, then checks that one copy arrives for each recipient.
 */
package com.ebay.kernel.service.invocation.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.initialization.ParallelInitializationContext;
import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;
import com.ebay.kernel.service.invocation.client.smtp.AsyncSmtpClient;
import com.ebay.kernel.service.invocation.client.smtp.AsyncSmtpClientImpl;
import com.ebay.kernel.service.invocation.client.smtp.Module;
import com.ebay.kernel.service.invocation.client.smtp.SmtpClient;
import com.ebay.kernel.service.invocation.client.smtp.SmtpClientImpl;
import com.ebay.kernel.service.invocation.client.smtp.SmtpConnectionConfig;
import com.ebay.kernel.service.invocation.client.smtp.SmtpConnectionPoolMgr;
import com.ebay.kernel.service.invocation.client.smtp.SmtpSvcInvocationConfig;
import com.ebay.kernel.service.invocation.client.smtp.SmtpSvcInvocationHandler;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Job V3, from a caller outside the smtp package, with the smtp Module initialized as at
 * start-up: the pooled SMTP clients, found through SmtpConnectionPoolMgr by their logical host,
 * deliver mails to an SMTP server (GreenMail on 127.0.0.1): SmtpClientImpl at once,
 * AsyncSmtpClientImpl on its executor, a mail with a TO and a CC recipient to both.
 */
public class SmtpClientsTest {

	private GreenMail m_smtpServer;
	/**
	 * The port is shared by the GreenMail server and every pool config, so pools always point at
	 * the server of the current test.
	 */
	private int m_port;

	@Before
	public void startServer() throws Exception {
		// Binding port 0 and closing the socket finds a port that was free a moment ago for
		// GreenMail.
		ServerSocket probe = new ServerSocket(0);
		m_port = probe.getLocalPort();
		probe.close();
		m_smtpServer = new GreenMail(new ServerSetup(m_port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// the client logs in with an empty user and password, which a relay must accept
		m_smtpServer.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		m_smtpServer.start();
		// Runs before every test, after the server is up, so the smtp Module is initialized before
		// any pool is added.
		Module.getInstance().getInitializationManager().doInitialize(new ParallelInitializationContext());
	}

	@After
	public void stopServer() {
		// Only the mail server is stopped; pools registered with SmtpConnectionPoolMgr are not
		// removed here, and each test uses its own logical host.
		m_smtpServer.stop();
	}

	private SmtpSvcInvocationConfig addPool(String logicalHost) throws Exception {
		// The category id is built from the logical host, so pools of different tests get distinct
		// categories.
		BeanConfigCategoryInfo poolCategory = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
			"test.smtp.SmtpClientsTest." + logicalHost, null, "test.smtp", false, true, null,
			"SMTP pool of SmtpClientsTest", true);
		SmtpConnectionConfig poolConfig = new SmtpConnectionConfig(poolCategory, "127.0.0.1", m_port);
		// Asserting the result makes a rejected registration fail here rather than later during a
		// send.
		assertTrue(SmtpConnectionPoolMgr.getInstance().addSmtpConnectionMgr(logicalHost, poolConfig));
		// The invocation config names only the logical host; the client reaches the pool through
		// SmtpConnectionPoolMgr.
		return new SmtpSvcInvocationConfig(null, logicalHost);
	}

	@Test
	public void sendTextIsDeliveredThroughThePoolOfTheLogicalHost() throws Exception {
		SmtpClient client = new SmtpClientImpl(addPool("syncHost"));
		// The argument order is body, subject, recipient, sender, as the checks below confirm.
		client.sendText("Hello from the pool", "V3 test", "to@example.com", "from@example.com");
		client.sendText("Second mail", "V3 second", "to@example.com", "from@example.com");

		// Waits up to 5 seconds for both mails.
		assertTrue(m_smtpServer.waitForIncomingEmail(5000, 2));
		MimeMessage[] received = m_smtpServer.getReceivedMessages();
		assertEquals(2, received.length);
		// The index follows the order of arrival, and the blocking client sends the first mail
		// before the second.
		assertEquals("V3 test", received[0].getSubject());
		assertEquals("from@example.com", received[0].getFrom()[0].toString());
		assertEquals("Hello from the pool", GreenMailUtil.getBody(received[0]).trim());
		assertEquals("V3 second", received[1].getSubject());
	}

	@Test
	public void poolKeepsSendingAfterTheTimeoutSettingChanges() throws Exception {
		BeanConfigCategoryInfo poolCategory = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
			"test.smtp.SmtpClientsTest.timeoutHost", null, "test.smtp", false, true, null,
			"SMTP pool of SmtpClientsTest", true);
		SmtpConnectionConfig poolConfig = new SmtpConnectionConfig(poolCategory, "127.0.0.1", m_port);
		// With a single connection, recycled only after ten sends, both mails go through one
		// connection of the pool, with only the timeout changed between them.
		poolConfig.setNumConnections(1);
		poolConfig.setNumSendsBeforeRecyclingConnection(10);
		assertTrue(SmtpConnectionPoolMgr.getInstance().addSmtpConnectionMgr("timeoutHost", poolConfig));
		SmtpClient client = new SmtpClientImpl(new SmtpSvcInvocationConfig(null, "timeoutHost"));

		client.sendText("Before the change", "V3 before", "to@example.com", "from@example.com");
		// Raises the timeout by 1000 ms between the two sends. Only the arrival of the second mail
		// matters.
		poolConfig.setMailSmtpTimeout(poolConfig.getMailSmtpTimeout() + 1000);
		client.sendText("After the change", "V3 after", "to@example.com", "from@example.com");

		assertTrue(m_smtpServer.waitForIncomingEmail(5000, 2));
		// Index 1 is the mail sent after the change.
		assertEquals("V3 after", m_smtpServer.getReceivedMessages()[1].getSubject());
	}

	@Test
	public void asyncSendDeliversOnTheExecutorAndNotifiesTheHandler() throws Exception {
		AsyncSmtpClient client = new AsyncSmtpClientImpl(addPool("asyncHost"));
		final CountDownLatch delivered = new CountDownLatch(1);
		final AtomicReference<String> outcome = new AtomicReference<String>();
		// The message is built on SmtpClientImpl's shared empty session; only its content and
		// addresses matter here.
		MimeMessage mail = new MimeMessage(SmtpClientImpl.EMPTY_SESSION);
		mail.setFrom(new InternetAddress("from@example.com"));
		mail.setRecipient(RecipientType.TO, new InternetAddress("to@example.com"));
		mail.setRecipient(RecipientType.CC, new InternetAddress("cc@example.com"));
		mail.setSubject("V3 async test");
		mail.setText("Hello async");
		// onSuccess and onException both count down the latch, so a failure ends the wait at once.
		// outcome records which callback ran, with the exception text on failure.
		client.send(mail,
			new SmtpSvcInvocationHandler() {
				public void preDelivery(MimeMessage message, InternetAddress[] to) {
				}
				public void onSuccess(MimeMessage message, InternetAddress[] to) {
					outcome.set("success");
					delivered.countDown();
				}
				public void onException(MimeMessage message, InternetAddress[] to,
						BaseClientSideException exception) {
					outcome.set("failed: " + exception);
					delivered.countDown();
				}
			});

		// Waits up to 10 seconds for the executor to report.
		assertTrue(delivered.await(10, TimeUnit.SECONDS));
		assertEquals("success", outcome.get());
		// one copy for each recipient, each naming both
		assertTrue(m_smtpServer.waitForIncomingEmail(5000, 2));
		// Every copy carries both the TO and the CC header, whichever recipient it went to.
		for (MimeMessage received : m_smtpServer.getReceivedMessages()) {
			assertEquals("V3 async test", received.getSubject());
			assertEquals("to@example.com", received.getRecipients(RecipientType.TO)[0].toString());
			assertEquals("cc@example.com", received.getRecipients(RecipientType.CC)[0].toString());
		}
	}
}
