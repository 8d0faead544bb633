/*
 * Implements a nested CAL transaction kept on a stack managed by CalTransactionHelper: the
 * constructor records the current transaction as parent and pushes itself, and completion pops it.
 * Until flush() writes a begin message, name/value data is buffered in m_data; afterwards addData
 * writes "F" messages straight to the CAL service while this transaction is on top of the stack.
 * internalCompleted first completes any children still open above it, fixes the timer, then writes
 * one end message and flushes data the new top transaction buffered meanwhile. Each nested message
 * class renders the same text to either a ByteBuffer via a CharsetEncoder or a StringBuilder.
 */
package com.ebay.kernel.calwrapper;

import com.ebay.kernel.cal.CalMessageHelper;
import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.CalTimeOfDay;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.context.LoggingContext;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;

/**
 * Concrete implementation of Transaction.
 *
 */
class CalTransactionImpl extends CalActivityImpl implements CalTransaction {
	
	/**
	 * Started at construction; setTimer stops it with either a measured or an overridden duration.
	 */
	private CalMicrosecondTimer m_timer = new CalMicrosecondTimer();

	/**
	 * Once true, later data is written directly instead of buffered; internalCompleted also sets
	 * it, so data added after completion goes straight out.
	 */
	private boolean m_isStartSent = false;		// Set this when I am written to the CAL server

	/**
	 * If this stays false, completion reports the status as "unset".
	 */
	private boolean m_isStatusSet = false;		// Set this whenever status is set

	private CalTransactionImpl m_parentTransaction;
			// The transaction that was the current transaction when
			// this transaction was created.

    private String m_correlationId;

    private static final String CORRELATION_ID_NAME = "corr_id_";

	
////////////////////////////////////////////////////////	
	// Construction
	
	protected CalTransactionImpl(String type)
	{
		// "A" is the initial message class; internalCompleted switches it to "T" when a begin
		// message was already written.
		super("A", type);
		// The parent must be read before pushCurrent, and flushCurrentImpl runs before the push so
		// it acts on the parent rather than on this transaction.
		m_parentTransaction = CalTransactionHelper.getCurrentImpl();
		CalTransactionHelper.flushCurrentImpl();
		CalTransactionHelper.pushCurrent(this);
		// Handle the error condition of a parent that was already completed
		if ((m_parentTransaction != null) && m_parentTransaction.m_completed) {
			CalEventImpl event = new CalEventImpl("CAL",
					                              "BadInstrumentation",
					                              "ParentAlreadyCompleted",
					                              "");
			// After the parent completed with its begin already sent, m_timeOfDay holds its
			// completion time, not its start time.
			event.addData("ParentWhen", m_parentTransaction.m_timeOfDay.asString());
			event.addData("ParentType", (CharSequence) m_parentTransaction.getType());
			event.addData("ParentName", (CharSequence) m_parentTransaction.getName());
			event.addData("ThisType", (CharSequence) type);
			event.completed();
		}
	}
	
////////////////////////////////////////////////////////	
	// API

	public void setName(String name) {
		super.setName(name);
	}

	public void setStatus(String status)
	{
		m_isStatusSet = true;
		super.setStatus(status);
	}

	
	@Deprecated
	public void addData(String nameValuePairs)
	{
        // The cast selects the CharSequence overload; without it this call would recurse into
        // itself.
        addData((CharSequence) nameValuePairs);
    }

	public void addData(CharSequence nameValuePairs)
	{
        if (nameValuePairs == null) {
            return;
        }

		// Direct writes need both the begin message sent and this transaction on top of the stack;
		// otherwise pairs wait in m_data for flushData or the end message.
		if (m_isStartSent && this == CalTransactionHelper.getCurrentImpl())
		{
			// An empty sequence writes nothing, avoiding an "F" message with no content.
			if (nameValuePairs.length() > 0) {
				ICalMessage message = new NameValuePairsMessage(nameValuePairs);
				CalServiceFactory.getCalService().write(message);
			}
		}
		else
		{
			super.addData(nameValuePairs);
		}
	}

	static class NameValuePairsMessage implements ICalMessage
	{

		final CharSequence m_nameValuePairs;
		final int m_length;

		public NameValuePairsMessage(CharSequence nameValuePairs)
		{
			m_nameValuePairs = nameValuePairs;
			// One char for the 'F' prefix plus the text, e.g. "a=1&b=2" gives 8; used only to size
			// buffers.
			m_length = 1 + nameValuePairs.length();
		}

		public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder) {
			// Byte 70 is ASCII 'F', matching the StringBuilder form.
			buf.put((byte) 70);
			// Twice the length leaves room for characters added by escaping.
			CharBuffer charBuf = CharBuffer.allocate(size() * 2);		// Allocate generously.
			CalMessageHelper.escape(charBuf, m_nameValuePairs);
			charBuf.flip();
			// encode with endOfInput true, then flush, then reset is the CharsetEncoder sequence
			// that lets the same encoder be reused for the next message.
			encoder.encode(charBuf, buf, true);
			encoder.flush(buf);
			encoder.reset();
		}

		/**
		 * @see ICalMessage#putInBuffer(StringBuilder)
		 */
		public void putInBuffer(StringBuilder buf) {
			buf.append('F');
			CalMessageHelper.escape(buf, m_nameValuePairs);
		}

		public String toString() {
			StringBuilder buf = new StringBuilder(size());
			putInBuffer(buf);
			String result = buf.toString();
			return result;
		}

		public String messageClass() {
			return "F";
		}

		public String messageType() {
			return null;
		}

		public int size() {
			return m_length;
		}

	}

	
	@Deprecated
	public void addData(String name, String value) {
		addData(name, (CharSequence) value);
	}

	public void addData(String name, CharSequence value) {
		// A null name drops the call; a null value is still accepted.
		if (name == null) {
			return;
		}

		if (m_isStartSent && this == CalTransactionHelper.getCurrentImpl()) {
			ICalMessage message = new NameValueMessage(name, value);
			CalServiceFactory.getCalService().write(message);
		} else {
			if (value == null) {
				// Buffered null values are stored as an empty string, so the pair appears as
				// "name=".
				super.addData(name, "");
			} else {
				super.addData(name, value);
			}
		}
	}

	static class NameValueMessage implements ICalMessage
	{

		final String m_name;
		final CharSequence m_data;
		final int m_length;

		public NameValueMessage(String name, CharSequence data) {
			m_name = name;
			m_data = data;
			// Two chars cover 'F' and '=', e.g. name "k" with value "vv" gives 5.
			m_length = 2 + name.length() + (data == null ? 0 : data.length());
		}

		public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder) {
			buf.put((byte) 70);
			CharBuffer charBuf = CharBuffer.allocate(size() * 2);		// Allocate generously.
			CalMessageHelper.escape(charBuf, m_name);
			charBuf.put('=');
			// A null or empty value leaves just "name=" in the output.
			if (m_data != null && m_data.length() > 0) {
		    	CalMessageHelper.escape(charBuf, m_data);
			}
			charBuf.flip();
			encoder.encode(charBuf, buf, true);
			encoder.flush(buf);
			encoder.reset();
		}

		/**
		 * @see ICalMessage#putInBuffer(StringBuilder)
		 */
		public void putInBuffer(StringBuilder buf) {
			buf.append('F');
			CalMessageHelper.escape(buf, m_name);
			buf.append('=');
			if (m_data != null && m_data.length() > 0) {
		    	CalMessageHelper.escape(buf, m_data);
			}
		}

		public String toString() {
			StringBuilder buf = new StringBuilder(size());
			putInBuffer(buf);
			String result = buf.toString();
			return result;
		}

		public String messageClass() {
			return "F";
		}

		public String messageType() {
			return null;
		}

		public int size() {
			return m_length;
		}

	}

	

	/**
	 * Complete any transactions that are implicitly children of this transaction.
	 * These are transactions that were left open and are children of this one
	 * in stack depth. 
	 */
	private void completeChildTransactions()
	{
		// Walks down from the top of the stack until reaching this transaction; each open child is
		// reported and completed, and its completion pops it so the next iteration sees the entry
		// below.
		for (CalTransactionImpl child = CalTransactionHelper.getCurrentImpl();
		     child != this && child != null;
			 child = CalTransactionHelper.getCurrentImpl())
		{ 
			// A child already completed is popped and the whole walk ends here, so entries beneath
			// it are left on the stack.
			if (child.m_completed) {
				CalTransactionHelper.popCurrent();
				return;
			}
			CalEventImpl event = new CalEventImpl("CAL",
					                              "BadInstrumentation",
					                              "ChildNotCompleted",
					                              "");
			event.addData("ChildWhen", child.m_timeOfDay.asString());
			event.addData("ChildType", (CharSequence) child.getType());
			event.addData("ChildName", (CharSequence) child.getName());
			event.completed();
			child.completed();
		}
	}


	/**
	 * Selects the path taken in setTimer.
	 */
	private static final int COMPLETED_NORMAL		= 0;
	private static final int COMPLETED_OVERRIDE		= 1;

	public void completed()
	{
		// The duration argument is ignored on the normal path.
		internalCompleted(0, COMPLETED_NORMAL);
	}
	
	public void completedWithOverride(float overrideInMilliseconds)
	{
		internalCompleted(overrideInMilliseconds, COMPLETED_OVERRIDE);
	}

	public float getActualDuration()
	{
		return m_timer.getActualDuration();
	}

	public float getCurrentDuration()
	{
		return m_timer.getCurrentDuration();
	}

    public CalTransaction getParent()
	{
		return m_parentTransaction;
	}
	
	public String getType()
	{
		return super.getType();
	}

	
	public String getName()
	{
		return super.getName();
	}

	public boolean isNameSet() {
	    // m_isNameSet is inherited from CalActivityImpl.
	    return m_isNameSet;
	}

	
	public String getStatus()
	{
		return super.getStatus();
	}


	public String getData()
	{
		return super.getData();
	}


    public String getCorrelationId()
    {
        return m_correlationId;
    }

    public void setCorrelationId(String id)
    {
        // Replacing an existing id is reported as an event, but the new value is still stored.
        if (m_correlationId != null)
        {
            CalEventImpl event = new CalEventImpl("CAL",
                                                  "BadInstrumentation",
                                                  "correlationIdAlreadySet",
                                                  "");
            event.addData("current", (CharSequence) m_correlationId);
            event.addData("new", (CharSequence) id);
            event.completed();
        }
        m_correlationId = id;
        // A null id clears the field without adding data; otherwise the id is added as a
        // "corr_id_" pair, written directly or buffered like any other data.
        if (m_correlationId != null)
        {
            addData(CORRELATION_ID_NAME, (CharSequence) m_correlationId);
        }
    }


    ////////////////////////////////////////////////////////
	// Protected Methods

	protected void flush() {
		// Only the first call writes the begin message; flushData then sends buffered pairs so
		// they follow it.
		if (!m_isStartSent) {
			ICalMessage message = new TransactionBeginMessage(m_timeOfDay, m_type, m_name);
			CalServiceFactory.getCalService().write(message);
			m_isStartSent = true;
			flushData();
		}
	}

	static class TransactionBeginMessage implements ICalMessage
	{

		private final CalTimeOfDay m_time;
		private final String m_type;
		private final String m_name;
		private final int m_length;

		public TransactionBeginMessage(final CalTimeOfDay time, final String type, final String name) {
			m_time = time;
			m_type = type;
			m_name = name;
			// Fourteen fixed chars plus type and name, with a null name counted as the null-string
			// bytes; used only as a size hint.
			m_length = 14 + type.length() + (name == null ? CalMessageHelper.NULL_STRING_BYTES.length : name.length());
		}

		public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder) {
			// Byte 116 is ASCII 't'.
			buf.put((byte) 116);
			m_time.putInBuffer(buf);
			buf.put((byte) 9);
			// Unlike the end message, type and name are written here without escaping.
			encoder.encode(CharBuffer.wrap(m_type), buf, true);
			encoder.flush(buf);
			encoder.reset();
			buf.put((byte) 9);
			// A null name is written as the null-string bytes, while an empty name writes nothing
			// after the tab.
			if (m_name == null) {
				buf.put(CalMessageHelper.NULL_STRING_BYTES);
			} else if (m_name.length() > 0) {
				encoder.encode(CharBuffer.wrap(m_name), buf, true);
				encoder.flush(buf);
				encoder.reset();
			}
		}

		/**
		 * @see ICalMessage#putInBuffer(StringBuilder)
		 */
		public void putInBuffer(StringBuilder buf) {
			buf.append('t');
			m_time.putInBuffer(buf);
			buf.append('\t');
			buf.append(m_type);
			buf.append('\t');
			if (m_name == null) {
				buf.append("null");
			} else if (m_name.length() > 0) {
				buf.append(m_name);
			}
		}

		public String toString() {
			StringBuilder buf = new StringBuilder(size());
			putInBuffer(buf);
			String result = buf.toString();
			return result;
		}

		public String messageClass() {
			return "t";
		}

		public String messageType() {
			return m_type;
		}

		public int size() {
			return m_length;
		}

	}

	/**
	 * Flush any data that has been accumulated in my m_data member variable to the
	 * server.
	 */
	private void flushData() {
		// Buffered pairs go out as one "F" message and m_data is cleared, so they are not repeated
		// in the end message.
		if (m_data.length() > 0) {
			ICalMessage message = new NameValuePairsMessage(m_data.toString());
			CalServiceFactory.getCalService().write(message);
			m_data.setLength(0);
		}
	}

	private void internalCompleted(float durationInMilliseconds, int durationSpec)
	{
		// Repeated completion calls do nothing.
		if (!m_completed) {
			try {
				// Children are completed first so their end messages precede this one.
				completeChildTransactions();
				setTimer(durationInMilliseconds, durationSpec);
				// Any status other than "0" marks the logging context failed, including null;
				// since the "unset" default is applied after this check, an unset status counts as
				// failure too.
				if (!"0".equals(m_status)) {
					LoggingContext.setFailureOnCalTransactionTree();
				}
				// With the begin already sent, the end message uses class "T" and a fresh
				// timestamp; otherwise class "A" makes it a single record carrying start time and
				// data.
				if (m_isStartSent) {
					m_class = "T";
					m_timeOfDay.now();
				}
				else {
					m_class = "A";
				}
				if (!m_isStatusSet) {
					m_status = "unset";
				}
				// m_data still holds any pairs buffered since the last flush, and they ride in
				// this message.
				ICalMessage message = new TransactionEndMessage(m_class, m_timeOfDay, m_type, m_name, m_status, m_timer, m_data);
				CalServiceFactory.getCalService().write(message);
				m_completed = true;
				m_isStartSent = true;
			} finally {
				// The pop is in finally so the stack stays balanced even if the write throws.
				CalTransactionHelper.popCurrent();
			}
			// After the pop, the new top transaction writes data it buffered while this one was
			// current.
			CalTransactionImpl current = CalTransactionHelper.getCurrentImpl();
			if (current != null) {
				current.flushData();
			}
		}
	}

    static class TransactionEndMessage implements ICalMessage {

        final String m_messageClass;
        final CalTimeOfDay m_time;
        final String m_type;
        final CharSequence m_name;
        final CharSequence m_status;
        final CalMicrosecondTimer m_timer;
        final CharSequence m_data;
        final int m_numChars;

        public TransactionEndMessage(final String messageClass,
                final CalTimeOfDay time,
                final String type,
                final CharSequence name,
                final CharSequence status,
                final CalMicrosecondTimer timer,
                final CharSequence data) {
            m_messageClass = messageClass;
            m_time = time;
            m_type = type; // will call message type
            m_name = name;
            m_status = status;
            m_timer = timer;
            m_data = data;
            // An estimated char count used only to size buffers, with the null-string length
            // standing in for null name or status.
            m_numChars = messageClass.length() + 11 + 5
                    + (type == null ? 0 : type.length())
                    + (name == null ? CalMessageHelper.NULL_STRING_BYTES.length : name.length())
                    + (status == null ? CalMessageHelper.NULL_STRING_BYTES.length : status.length())
                    + 15
                    + (data == null ? 0 : data.length());

        }

        public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder) {
            encoder.encode(CharBuffer.wrap(m_messageClass), buf, true);
            encoder.flush(buf);
            encoder.reset();
            m_time.putInBuffer(buf);
            buf.put((byte) 9);
            // Twice the estimate leaves room for escaping growth.
            CharBuffer charBuf = CharBuffer.allocate(m_numChars * 2);   // Allocate generously.
            CalMessageHelper.escape(charBuf, m_type);
            charBuf.append('\t');
            if (m_name == null) {
                charBuf.append("null");
            } else {
                CalMessageHelper.escape(charBuf, m_name);
            }
            charBuf.append('\t');
            if (m_status == null) {
                charBuf.append("null");
            } else {
                CalMessageHelper.escape(charBuf, m_status);
            }
            charBuf.append('\t');
            charBuf.append(m_timer.asString());
            charBuf.append('\t');
            // Data is escaped as a whole, unlike the begin message, which carries no data.
            CalMessageHelper.escape(charBuf, m_data);
            charBuf.flip();
            encoder.encode(charBuf, buf, true);
            encoder.flush(buf);
            encoder.reset();
        }

        public void putInBuffer(StringBuilder buf) {
            buf.append(m_messageClass);
            m_time.putInBuffer(buf);
            buf.append('\t');
            CalMessageHelper.escape(buf, m_type);
            buf.append('\t');
            if (m_name == null) {
                buf.append("null");
            } else {
                CalMessageHelper.escape(buf, m_name); 
            }
            buf.append('\t');
            if (m_status == null) {
                buf.append("null");
            } else {
                CalMessageHelper.escape(buf, m_status); 
            }
            buf.append('\t');
            buf.append(m_timer.asString());
            buf.append('\t');
            CalMessageHelper.escape(buf, m_data);
        }

        public String toString() {
            StringBuilder buf = new StringBuilder(size());
            putInBuffer(buf);
            String result = buf.toString();
            return result;
        }

        public String messageClass() {
            return m_messageClass;
        }

        public String messageType() {
            return m_type;
        }

        public int size() {
            return m_numChars;
        }

        
    }

    
	private void setTimer(float durationInMilliseconds, int durationSpec)
	{
		// An override replaces the measured time with the caller's value in milliseconds.
		if (durationSpec == COMPLETED_OVERRIDE) {
			m_timer.overrideDuration(durationInMilliseconds);
		}
		else {
			m_timer.duration();
		}
	}

}
