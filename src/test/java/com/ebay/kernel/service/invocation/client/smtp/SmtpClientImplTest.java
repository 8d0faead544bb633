package com.ebay.kernel.service.invocation.client.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Job V3: the pooled SMTP clients, found through SmtpConnectionPoolMgr by their logical host,
 * deliver a text mail to an SMTP server (GreenMail on 127.0.0.1): SmtpClientImpl at once,
 * AsyncSmtpClientImpl on its executor.
 */
public class SmtpClientImplTest {

	private GreenMail m_smtpServer;
	private int m_port;

	@Before
	public void startServer() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		m_port = probe.getLocalPort();
		probe.close();
		m_smtpServer = new GreenMail(new ServerSetup(m_port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// the client logs in with an empty user and password, which a relay must accept
		m_smtpServer.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		m_smtpServer.start();
	}

	@After
	public void stopServer() {
		m_smtpServer.stop();
	}

	private SmtpSvcInvocationConfig addPool(String logicalHost) throws Exception {
		BeanConfigCategoryInfo poolCategory = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
			"test.smtp.SmtpClientImplTest." + logicalHost, null, "test.smtp", false, true, null,
			"SMTP pool of SmtpClientImplTest", true);
		SmtpConnectionConfig poolConfig = new SmtpConnectionConfig(poolCategory, "127.0.0.1", m_port);
		assertTrue(SmtpConnectionPoolMgr.getInstance().addSmtpConnectionMgr(logicalHost, poolConfig));
		return new SmtpSvcInvocationConfig(null, logicalHost);
	}

	@Test
	public void sendTextIsDeliveredThroughThePoolOfTheLogicalHost() throws Exception {
		SmtpClient client = new SmtpClientImpl(addPool("syncHost"));
		client.sendText("Hello from the pool", "V3 test", "to@example.com", "from@example.com");

		assertTrue(m_smtpServer.waitForIncomingEmail(5000, 1));
		MimeMessage[] received = m_smtpServer.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("V3 test", received[0].getSubject());
		assertEquals("from@example.com", received[0].getFrom()[0].toString());
		assertEquals("Hello from the pool", GreenMailUtil.getBody(received[0]).trim());
	}

	@Test
	public void asyncSendDeliversOnTheExecutorAndNotifiesTheHandler() throws Exception {
		AsyncSmtpClient client = new AsyncSmtpClientImpl(addPool("asyncHost"));
		final CountDownLatch delivered = new CountDownLatch(1);
		final AtomicReference<String> outcome = new AtomicReference<String>();
		client.sendText("Hello async", "V3 async test", "to@example.com", "from@example.com",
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

		assertTrue(delivered.await(10, TimeUnit.SECONDS));
		assertEquals("success", outcome.get());
		assertTrue(m_smtpServer.waitForIncomingEmail(5000, 1));
		assertEquals("V3 async test", m_smtpServer.getReceivedMessages()[0].getSubject());
	}
}
