/*
 * Writes one transaction, with a data field and an event inside it, through a FileCalService into
 * a temporary folder, then reads the single resulting file back frame by frame and checks each
 * line. The service writes from a worker; after disconnect the test waits until that worker has
 * swapped another service in, which, as the test's comment notes, happens after the file is
 * closed. tearDown uninstalls the service and deletes the folder and its files.
 */
package com.ebay.kernel.cal.java.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * K3: CAL written to a local file by FileCalService.
 */
public class FileCalServiceTest {

    /**
     * Time stamp on each line: hours, minutes, seconds and hundredths of a second.
     */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d\\.\\d\\d";

    private File m_dir;

    @After
    public void tearDown() {
        CalServiceFactory.setCalService(null);
        if (m_dir != null) {
            // The files go first because File.delete removes a directory only when it is empty.
            for (File f : m_dir.listFiles()) {
                f.delete();
            }
            m_dir.delete();
        }
    }

    @Test
    public void transactionWithEventIsWrittenToFileInGivenFolder() throws Exception {
        m_dir = Files.createTempDirectory("filecal").toFile();
        CalClientConfigBean bean = new CalClientConfigBean(CalClientConfigBean.createDefaultBeanInfo(), false);
        assertTrue(bean.setPoolname("filepool").isSucceeded());
        FileCalService service = new FileCalService(bean, m_dir.toURI());
        CalServiceFactory.setCalService(service);

        CalTransaction transaction = CalTransactionFactory.create("URL");
        transaction.setName("ViewItem");
        transaction.addData("item", "42");
        CalEventFactory.create("Payload", "request", "0", "size=10").completed();
        transaction.setStatus("0");
        transaction.completed();
        service.disconnect();

        // the worker closes the file, then puts the null service back in place
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 seconds; if time runs out, the assertions below fail on
        // whatever state was found.
        while (CalServiceFactory.getCalService() == service && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        File[] files = m_dir.listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        // The name holds a date in two-digit groups with a four-digit year, a two-digit time, then
        // a fixed suffix.
        assertTrue(files[0].getName(), files[0].getName().matches("eb-sql-log_\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d-\\d\\d_0x0.0.0.mul"));

        List<String> lines = readFrames(files[0]);
        // Five frames: a header naming the pool, the transaction start, its data field, the nested
        // event, and the transaction end.
        assertEquals(lines.toString(), 5, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("SQLLog for filepool:"));
        assertTrue(lines.get(1), lines.get(1).matches("t" + TIME + "\tURL\tViewItem\r\n"));
        assertEquals("Fitem=42\r\n", lines.get(2));
        assertTrue(lines.get(3), lines.get(3).matches("E" + TIME + "\tPayload\trequest\t0\tsize=10\r\n"));
        // The end line adds the status "0", a duration with two decimals and a trailing tab.
        assertTrue(lines.get(4), lines.get(4).matches("T" + TIME + "\tURL\tViewItem\t0\t\\d+\\.\\d\\d\t\r\n"));
    }

    /**
     * Reads the frames of a CAL file: thread id, start seconds and body length (big-endian ints),
     * then the body.
     */
    private static List<String> readFrames(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            // Each pass consumes one whole frame, so the loop stops at the end of the file.
            while (in.available() > 0) {
                // Thread id and start seconds are read only to skip past them.
                in.readInt();
                in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                lines.add(new String(body, "UTF-8"));
            }
        } finally {
            in.close();
        }
        return lines;
    }
}
