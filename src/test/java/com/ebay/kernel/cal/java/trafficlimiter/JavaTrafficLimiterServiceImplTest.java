/*
 * Starts a UDP responder on the loopback address that answers every request with a block decision,
 * then drives JavaTrafficLimiterServiceImpl against it and against a closed port. The responder
 * socket and the client are shared by all tests and created once; each test first points the
 * client's config bean at the address it needs. Another test gives TrafficLimiterResponseHandler
 * an answer before asking for it, to show that checkResponse returns without waiting for its
 * timeout.
 */
package com.ebay.kernel.cal.java.trafficlimiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.calwrapper.trafficlimiter.TrafficLimiterStatus;
import com.ebay.kernel.calwrapper.trafficlimiter.TrafficLimiterStatusEnum;
import com.ebay.kernel.ratelimiter.SimpleRequest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job K6: JavaTrafficLimiterServiceImpl asks a traffic limiter over UDP whether to serve a
 * request. Here the limiter is a small responder on 127.0.0.1 that decodes the request with
 * SimpleRequest and answers with a TrafficLimiterResponse; with no limiter listening, the client
 * fails open (serve) after its receive timeout.
 */
public class JavaTrafficLimiterServiceImplTest {

    private static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();

    private static DatagramSocket s_limiter;
    private static JavaTrafficLimiterServiceImpl s_client;

    @BeforeClass
    public static void start() throws Exception {
        s_limiter = new DatagramSocket(0, LOCALHOST);
        Thread responder = new Thread("test traffic limiter") {
            public void run() {
                // One 64-byte buffer is reused for every datagram; only packet.getLength() bytes
                // of it are decoded.
                byte[] in = new byte[64];
                while (true) {
                    try {
                        DatagramPacket packet = new DatagramPacket(in, in.length);
                        // receive blocks until a datagram arrives; closing the socket in stop
                        // makes it throw SocketException, which ends the thread.
                        s_limiter.receive(packet);
                        SimpleRequest req = SimpleRequest.toRequest(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
                        // Blocks every request, naming the rule after the resource and client address.
                        String rule = "rule-" + req.getResourceId() + "-" + Integer.toHexString(req.getClientIp());
                        // The request id is echoed back so the client can pair this answer with
                        // its request.
                        ByteBuffer out = new TrafficLimiterResponse(JavaTrafficLimiterServiceImpl.RESPONSE_VERSION,
                                req.getRequestId(), TrafficLimiterStatusEnum.SERVE_BLOCK.getId(), 0, 0, 0, 1, rule).getBytes();
                        // The answer goes to the sender's own address and port, taken from the
                        // received packet.
                        s_limiter.send(new DatagramPacket(out.array(), out.remaining(), packet.getSocketAddress()));
                    } catch (SocketException closed) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // As a daemon, the responder blocked in receive does not keep the JVM running.
        responder.setDaemon(true);
        responder.start();

        s_client = new JavaTrafficLimiterServiceImpl("127.0.0.1", s_limiter.getLocalPort());
    }

    @AfterClass
    public static void stop() {
        s_client.disconnect();
        s_limiter.close();
    }

    @Test
    public void limiterAnswerBecomesStatus() {
        TrafficLimiterClientConfigBean bean = s_client.getTrafficLimiterClientBean();
        // The client reads the remote address from this bean, so changing it here redirects the
        // next request.
        assertTrue(bean.setRemoteAddress("127.0.0.1:" + s_limiter.getLocalPort()));
        assertTrue(bean.setRecvTimeOutMs(2000));

        TrafficLimiterStatus status = s_client.isRateLimited(7, "10.1.2.3", "", false, 1, 42L);

        assertEquals(TrafficLimiterStatusEnum.SERVE_BLOCK, status.getStatusEnum());
        assertEquals("rule-7-a010203", status.getOffendedRule());
        assertTrue(status.isBotBlockerPage());
        assertEquals(TrafficLimiterStatus.kStringTL_OK, status.getConnectionStatus());
    }

    @Test
    public void answerArrivedBeforeTheCheckIsTakenAtOnce() {
        TrafficLimiterResponseHandler handler = new TrafficLimiterResponseHandler();
        TrafficLimiterResponse answer = new TrafficLimiterResponse(JavaTrafficLimiterServiceImpl.RESPONSE_VERSION,
                42, TrafficLimiterStatusEnum.SERVE_OKAY.getId(), 0, 0, 0, 0, "");
        handler.handleTrafficLimiterResponse(answer);

        // The answer is already held, so checkResponse should return well under its 5000 ms
        // timeout; 2000 ms leaves room for a slow machine.
        long start = System.nanoTime();
        assertSame(answer, handler.checkResponse(5000));
        assertTrue((System.nanoTime() - start) / 1000000L < 2000);
    }

    @Test
    public void noLimiterFailsOpen() throws Exception {
        // Binding to port 0 then closing gives a port where no limiter answers.
        DatagramSocket unused = new DatagramSocket(0, LOCALHOST);
        int deadPort = unused.getLocalPort();
        unused.close();
        TrafficLimiterClientConfigBean bean = s_client.getTrafficLimiterClientBean();
        assertTrue(bean.setRemoteAddress("127.0.0.1:" + deadPort));
        // A short receive timeout keeps the test quick, since the client waits this long before
        // giving up.
        assertTrue(bean.setRecvTimeOutMs(200));

        TrafficLimiterStatus status = s_client.isRateLimited(7, "10.1.2.3", "", false, 1, 42L);

        // With no answer, the client serves the request and reports the timeout as its connection
        // status.
        assertEquals(TrafficLimiterStatusEnum.SERVE_OKAY, status.getStatusEnum());
        assertEquals(TrafficLimiterStatus.kStringTL_TIMED_OUT, status.getConnectionStatus());
    }
}
