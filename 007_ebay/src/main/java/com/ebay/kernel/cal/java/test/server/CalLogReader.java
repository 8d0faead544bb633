/*
 * Parses a file of framed messages into CalNetworkMessage objects; each frame is a 12-byte header
 * of three ints (thread ID, start time, body length) followed by that many body bytes. main loads
 * the file named by its first argument and prints every message. It counts messages starting with
 * 't' or 'T' whose characters 13 to 15 are "URL", and prints the net level. It then prints the
 * messages regrouped so that each URL start is followed by the rest of its own thread's messages
 * up to the matching end.
 */
package com.ebay.kernel.cal.java.test.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read a binary network-encoded log file
 * <p>
 * Usage:  CalLogReader &lt;log file&gt;
 */
public class CalLogReader {

    public static void main(String[] args) throws Exception {
        String filename = args[0];
        List<CalNetworkMessage> messages = loadLogFile(filename);
        System.out.println("there are " + messages.size() + " messages in file " + filename);
        System.out.println("last message:  '" + messages.get(messages.size() - 1).getMessageString() + "'");
        
        int numUrlStarts = 0;
        int numUrlEnds = 0;
        int level = 0;
        
        // build map of per-thread array of messages
        final Map<Integer, List<CalNetworkMessage>> threadToMessagesMap = new HashMap<Integer, List<CalNetworkMessage>>();
        
        for(CalNetworkMessage message : messages) {
        	Integer threadId = message.getThreadId();
        	List<CalNetworkMessage> threadMessages = threadToMessagesMap.get(threadId);
        	if(threadMessages == null) {
        		threadMessages = new ArrayList<CalNetworkMessage>();
        		threadToMessagesMap.put(threadId, threadMessages);
        	}
        	threadMessages.add(message);
        	
            final String text = message.getMessageString();
        	System.out.print(message);
        	// Level rises on every 't' message and falls on every 'T', whatever its type; for
        	// example, three 't' and two 'T' lines give a net level of 1.
        	if(text.charAt(0) == 't') { 
        		level++;
        		if("URL".equals(text.subSequence(13, 16))) {
        			numUrlStarts++;
        		}
        	}
        	if(text.charAt(0) == 'T') { 
        		level--;
        		if("URL".equals(text.subSequence(13, 16))) {
        			numUrlEnds++;
        		}
        	}
        }
        System.out.println("URL starts:  " + numUrlStarts);
        System.out.println("URL ends:  " + numUrlEnds);
        System.out.println("net level:  " + level);
        
        // produce messages normalized by URL transaction boundary, eg, start-of-URL and end-of-URL
        List<CalNetworkMessage> normalizedMessages = new ArrayList<CalNetworkMessage>();
        // For each URL start, the inner loop scans forward from that message and keeps only
        // messages with the same thread ID. It stops after that thread's first URL end; if there
        // is no end, it runs to the end of the list.
        for(int workingIndex = 0; workingIndex < messages.size(); ++workingIndex) {
        	CalNetworkMessage workingMessage = messages.get(workingIndex);
        	if(isStartUrl(workingMessage)) {
        		// then add all messages for this thread until the end-of-url transaction
        		final int threadId = workingMessage.getThreadId();
        		List<CalNetworkMessage> request = new ArrayList<CalNetworkMessage>();
        		for(int i = workingIndex; i < messages.size(); ++i) {
        			CalNetworkMessage message = messages.get(i);
        			if(message.getThreadId() != threadId)
        				continue;
        			request.add(message);
        			if(isEndUrl(message))
        				break;
        		}
        		normalizedMessages.addAll(request);
        	}
        }
        
        System.out.println("----- normalized messages ------------");
        for(CalNetworkMessage message : normalizedMessages) {
			System.out.print(message.getThreadId() + "--" + message.getMessageString());
        }
        
	}
	
	/**
	 * Both checks need the text to be at least 16 characters long, or subSequence throws.
	 */
	public static boolean isStartUrl(final CalNetworkMessage message) {
        final String text = message.getMessageString();
		if(text.charAt(0) == 't' && "URL".equals(text.subSequence(13, 16))) {
			return true;
		}
		return false;
	}

	public static boolean isEndUrl(final CalNetworkMessage message) {
        final String text = message.getMessageString();
		if(text.charAt(0) == 'T' && "URL".equals(text.subSequence(13, 16))) {
			return true;
		}
		return false;
	}
	
	public static List<CalNetworkMessage> loadLogFile(String filename) throws IOException {
		return loadLogFile(new File(filename));
	}
	
	public static List<CalNetworkMessage> loadLogFile(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            List<CalNetworkMessage> messages = parseByteStream(fis.getChannel());
            return messages;
        }
        finally {
            fis.close();
        }
    }

    /**
     * The loop leaves only through the return at end of file or a thrown exception, so a file must
     * end exactly on a message boundary.
     */
    public static List<CalNetworkMessage> parseByteStream(FileChannel channel) throws IOException {
    	List<CalNetworkMessage> messages = new ArrayList<CalNetworkMessage>();
    	
    	ByteBuffer headerBuffer = ByteBuffer.allocate(12);
    	boolean moreData = true;
        do {
        	headerBuffer.clear();
        	// A single read must yield all 12 header bytes; for example, a file ending with 5
        	// leftover bytes raises "only read 5 bytes".
        	int headerBytesRead = channel.read(headerBuffer);
        	
        	if(headerBytesRead < 0) {
        		return messages;
        	}
        	else if(headerBytesRead == 12 && headerBuffer.remaining() <= 0) {
        		headerBuffer.flip();
        		// ByteBuffer reads in its default big-endian order, so each header int is taken
        		// most significant byte first.
        		final int threadId = headerBuffer.getInt();
        		final int startTime = headerBuffer.getInt();
        		final int msgLen = headerBuffer.getInt();
        		
        		byte[] body = new byte[msgLen];
        		ByteBuffer bodyBuffer = ByteBuffer.allocate(msgLen);
        		bodyBuffer.clear();
        		// The body is also taken in one read; if the buffer is not filled, the exception
        		// carries the count of bytes still unfilled.
        		channel.read(bodyBuffer);
        		if(bodyBuffer.remaining() > 0) {
        			throw new RuntimeException("only read " + bodyBuffer.remaining() + " bytes");
        		}
        		bodyBuffer.flip();
        		bodyBuffer.get(body);

        		CalNetworkMessage message = new CalNetworkMessage(threadId, startTime, msgLen, body);
        		messages.add(message);
        	}
        	else {
    			throw new RuntimeException("only read " + headerBytesRead + " bytes");        		
        	}
        	
        } while(moreData);

        return messages;
    }
    
}
