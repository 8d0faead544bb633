package com.ebay.kernel.cal.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransactionHelper;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import org.junit.Test;

/**
 * K2: HadoopCal hands each message to the local agent as one frame.
 */
public class HadoopCalTest {

    @Test
    public void agentFrameHoldsOnlyTheEncodedMessage() throws Exception {
        ServerSocket agent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Binding to port 0 picks a free port; closing it right away leaves a port number with no
        // server behind it.
        ServerSocket noCalServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int calPort = noCalServer.getLocalPort();
        noCalServer.close();
        CalClientConfigBean bean = new CalClientConfigBean(CalClientConfigBean.createDefaultBeanInfo(), false);
        assertTrue(bean.setRemoteAddress("127.0.0.1:" + calPort).isSucceeded());
        HadoopCal cal = new HadoopCal(bean, CalTransactionHelper.CAL_TRANSACTION_LEVEL, 1, "127.0.0.1",
                agent.getLocalPort());
        CalServiceFactory.setCalService(cal);
        try {
            CalEventFactory.create("Payload", "request", "0", "size=10").completed();

            Socket socket = agent.accept();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] length = new byte[4];
            in.readFully(length);
            // The four length bytes are little-endian, so the bytes 0x10 0x00 0x00 0x00 would mean
            // 16 bytes of Base64 text follow.
            byte[] text = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
            in.readFully(text);
            socket.close();

            // header: thread id, start seconds, body length; then the body
            byte[] message = Base64.getDecoder().decode(text);
            // The int at offset 8 is read in ByteBuffer's default big-endian order and is the body
            // length, so the decoded message must be exactly 12 header bytes plus that body.
            assertEquals(12 + ByteBuffer.wrap(message).getInt(8), message.length);
            String body = new String(message, 12, message.length - 12, "UTF-8");
            // The body is one event line: E, a time with hundredths, the four tab-separated
            // fields, then CRLF.
            assertTrue(body, body.matches("E\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\tPayload\trequest\t0\tsize=10\r\n"));
        } finally {
            // The service is cleared before disconnecting so nothing else writes to it once it is
            // closed.
            CalServiceFactory.setCalService(null);
            cal.disconnect();
            agent.close();
        }
    }
}
