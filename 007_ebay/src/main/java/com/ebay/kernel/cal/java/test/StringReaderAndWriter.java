/*
 * Pairs a Writer and a Reader over one StringBuffer: writes append to it, and the reader hands the
 * text back in order from its own position. This lets a test write some characters and then read
 * the same ones back.
 */
package com.ebay.kernel.cal.java.test;

import java.io.Reader;
import java.io.Writer;

public class StringReaderAndWriter {

    private final StringBuffer m_buf = new StringBuffer();
    private final MyWriter m_writer = new MyWriter();
    private final MyReader m_reader = new MyReader();

    private class MyWriter extends Writer {
        public void close() {
            // no-op
        }
        public void flush() {
            // no-op
        }

        public void write(char[] buffer, int offset, int length) {
            m_buf.append(buffer, offset, length);
        }
    }

    private class MyReader extends Reader {

        private int readIndex = 0;

        public void close() {
            // no-op
        }

        /**
         * Returns the number of chars copied, or -1 once all buffered text is consumed, so callers
         * that wait for end-of-stream see it.
         */
        public synchronized int read(char[] buffer, int offset, int length) {
            // end is clamped to the buffer length. For example, with 10 chars buffered, readIndex
            // 8 and length 5, the call copies 2 chars and returns 2, and the next call returns -1.
            int end = readIndex + length;
            if(end >= m_buf.length()) {
                end = m_buf.length();
            }

            // A zero-length read at the end returns 0 rather than -1.
            if(readIndex >= m_buf.length() && length > 0) {
                return -1;
            }

            m_buf.getChars(readIndex, end, buffer, offset);

            int readLength = end - readIndex;
            readIndex += readLength;
            return readLength;
        }
    }

    public MyReader getReader() {
        return m_reader;
    }

    public MyWriter getWriter() {
        return m_writer;
    }

    public StringBuffer getBuffer() {
        return m_buf;
    }
}
