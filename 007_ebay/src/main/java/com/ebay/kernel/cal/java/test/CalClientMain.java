/*
 * Command-line CAL client that sends each line read from standard input as a message to a server
 * whose host and port come from arguments. A line starting with "it" is also run as a stress test:
 * it starts LoadTestThread workers that write generated test messages through the same shared CAL
 * service, joins them, and prints totals and rates to standard error. The client disconnects when
 * input ends.
 */
package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.StringMessage;
import com.ebay.kernel.cal.java.JavaCalService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test client utility program that reads lines of text from stdin and outputs those lines to cal server.
 */
public class CalClientMain {
    /**
     * Options from parseArgs replace these defaults by key; host and port are combined into the
     * remote address.
     */
    private static Map<String, String> s_config = new HashMap<String, String>();

    static {
        // Default config values
        s_config.put("host", "localhost");
        s_config.put("port", "9999");
    }

    private static JavaCalService getCalServiceImpl() {
        return CalTestSupportBase.getCalServiceImpl();
    }

    /**
     * Entry point into the program.
     * @param args
     */
    public static void main(String[] args) throws Exception {
        parseArgs(args);
        // A new client instance is set up before it is fetched below, so later calls to
        // getCalServiceImpl return that instance.
        CalTestSupportBase.setupNewJavaCalClientInstance();
        JavaCalService calClient = getCalServiceImpl();
        try {
            calClient.getCalClientConfigBean().
            setRemoteAddress(s_config.get("host") + ":" + Integer.parseInt(s_config.get("port")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null) {
            try {
                // Every line is sent; a line starting with "it" is also run as a command:
                //   it <iterations> [messagesPerSecond] [bytesPerMessage] [bytesPerMessageLimit] [threads]
                //   - perform stress test with the given iterations, message rate, message size and threads
                getCalServiceImpl().write(new StringMessage(line));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // This runs after the write, so an "it" command line is itself sent as a message
            // before the stress test starts.
            processCommands(line);
        }
        calClient.disconnect();

    }

    private static void processCommands(String line) {
        if (line.startsWith("it")) {
            // The shared base client is unpaused before any load thread writes.
            CalTestSupportBase.getBaseClient().unpause();
            long count = 0;
            String[] split = line.split(" ");
            if (split.length <= 1) {
                System.err.println("Usage: it <iterations> [messagesPerSecond] [bytesPerMessage] [bytesPerMessageLimit] [threads]");
                return;
            }
            // Each thread writes up to this many messages, so the total can reach times * threads.
            int times = Integer.parseInt(split[1]);
            int bytesPerMessage = 1024;
            int bytesPerMessageLimit = 1024;
            int threads = 1;
            if (split.length > 2) {
                // The optional third token sets the throttle on the shared service; without it,
                // the throttle is left unchanged.
                getCalServiceImpl().setThrottle(Integer.parseInt(split[2]));
            }
            if (split.length > 3) {
                bytesPerMessage = Integer.parseInt(split[3]);
            }
            if (split.length > 4) {
                bytesPerMessageLimit = Integer.parseInt(split[4]);
            }
            if (split.length > 5) {
                threads = Integer.parseInt(split[5]);
            }
            TestMessage.setMessageSize(bytesPerMessage);
            TestMessage.setMessageSizeLimit(bytesPerMessageLimit);

            ThreadGroup threadGroup = new ThreadGroup("it");
            List<LoadTestThread> loadTestThreads = new ArrayList<LoadTestThread>(times);
            for (int i = 1; i <= threads; i++) {
                LoadTestThread loadTestThread = new LoadTestThread(threadGroup, "" + i, times);
                loadTestThreads.add(loadTestThread);
                loadTestThread.start();
            }
            long duration = 0;
            for (int i = 0; i < loadTestThreads.size(); i++) {
                LoadTestThread loadTestThread = loadTestThreads.get(i);
                try {
                    loadTestThread.join();
                } catch (InterruptedException e) {
                }
                duration += loadTestThread.duration;
                count += loadTestThread.iterationsCompleted;
            }
            // Guards the divisions below against zero. The duration is the sum of every thread's
            // own elapsed time, not the wall-clock time of the run.
            duration = (duration == 0) ? 1 : duration;
            System.err.println("\t" + count + " Messages");
            long bytesSend = count * bytesPerMessage;
            System.err.println("\t" + (bytesPerMessage * count) + " Bytes");
            System.err.println("\t" + bytesPerMessage + " Bytes/msg");
            System.err.println("\t" + duration + " ms");
            // Long integer division happens before the value widens to double: 500 messages over
            // 250 ms gives 500 * 1000 / 250 = 2000.0 msg/sec.
            double msgPerSec = count * 1000 / duration;
            double bytesPerSec = bytesSend * 1000 / duration;
            System.err.println("\t" + msgPerSec + " msg/sec");
            // Bytes per second are converted to mebibytes and multiplied by 8: 2048000 bytes/sec /
            // 1048576 * 8 = 15.625.
            System.err.println("\t" + ((bytesPerSec / (1024 * 1024)) * 8) + " Mb/sec");
        }
    }

    /**
     * Each worker writes test messages in a loop, timing itself; main reads its public fields only
     * after join().
     */
    private static class LoadTestThread extends Thread {
        public long duration;
        public int iterations;
        public int iterationsCompleted;

        public LoadTestThread(ThreadGroup threadGroup, String name, int iterations) {
            super(threadGroup, name);
            this.iterations = iterations;
        }

        @Override
        public void run() {
            long mark = System.currentTimeMillis();
            // On a failed write the loop breaks before incrementing, so iterationsCompleted equals
            // the number of successful writes.
            for (iterationsCompleted = 0; iterationsCompleted < iterations; iterationsCompleted++) {
                boolean success = false;
                try {
                    success = getCalServiceImpl().write(new StringMessage(TestMessage.getTestMessage()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!success) {
                    break;
                }
            }
            duration = System.currentTimeMillis() - mark;
        }
    }

    private static void parseArgs(String[] args) {
        for(int i = 0; args != null && i < args.length; i++) {
            String arg = args[i];
            if("--help".equals(arg) ||
               "-help".equals(arg) ||
               "-h".equals(arg) ||
               "-?".equals(arg) ||
               "--usage".equals(arg) ||
               "-usage".equals(arg) ||
               "/help".equals(arg) ||
               "/h".equals(arg)) {
                System.out.println(
                        "-help" + "\t\tThis message.\n" +
                        "-host=<value>" + "\tServer hostname.\n" +
                        "-port=<value>" + "\tServer port.\n" +
                        "-quiet" + "\t\tSuppress printing of messages to stdout.\n");
                System.out.flush();
                System.exit(0);
            }
            else {
                // Uses the same key=value rule as the load test suite: one leading character is
                // dropped, and a bare flag is stored as "true".
                String[] pair = arg.substring(1).split("=");
                if (pair.length == 2) {
                    s_config.put(pair[0], pair[1]);
                    System.out.println("\t" + pair[0] + "=" + pair[1]);
                } else {
                    s_config.put(pair[0], "true");
                    System.out.println("\t" + pair[0]);
                }
            }
        }
    }
}
