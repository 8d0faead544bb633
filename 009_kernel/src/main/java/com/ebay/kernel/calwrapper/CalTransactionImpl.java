package com.ebay.kernel.calwrapper;

import com.ebay.kernel.cal.CalMessageHelper;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.IDurationAware;
import com.ebay.kernel.cal.INameAware;
import com.ebay.kernel.cal.IStatusAware;
import com.ebay.kernel.cal.ImmutableCalTimeOfDay;
import com.ebay.kernel.context.LoggingContext;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents a time interval for the purposes of tracing and performance monitoring.
 * Add detail data to a transaction to identify what kind of processing took place.
 * Transactions are grouped in a tree. Each transaction may have any number of child transactions and, if it has
 * a parent, contains only the transactions that are under it in the processing tree.
 */
public class CalTransactionImpl extends CalActivityImpl implements CalTransaction {

    /** Attach the correlation ID to the transaction using the name of corr_id_. */
    private static final String CORRELATION_ID_NAME = "corr_id_";

    /** A List of Event Listeners. */
    private static final List<CalTransactionListener> s_listenerList = new CopyOnWriteArrayList<CalTransactionListener>();

    /** Indicates if the start message for the transaction has been sent. */
    private boolean m_isStartSent = false;

    /** Indicates if the status message for the transaction has been set. */
    private boolean m_isStatusSet = false;

    /** Measures the duration of the transaction. */
    private final CalMicrosecondTimer m_timer = new CalMicrosecondTimer();

    /** A reference to the parent transaction of this one. */
    private final CalTransactionImpl m_parentTransaction;

    /** The correlation ID to stitch end to end transactions together. */
    private String m_correlationId;

    /** The Id of the thread in which the transaction was created */
    private final long m_creationThreadId = Thread.currentThread().getId();

    /**
     * Factory method to create {@link CalTransactionImpl}.
     *
     * @param type
     * @return
     */
    protected static CalTransaction create(String type) {
        // The constructor registers the new transaction as current on this thread, so it must
        // later be completed on the same thread to be popped.
        return new CalTransactionImpl(type);
    }

    /** Creates a transaction.
     * @param type user defined category for the transaction.
     */
    protected CalTransactionImpl(String type) {
        super("A", type);

        // The parent is read before pushing; reversing these steps would make the transaction its
        // own parent.
        m_parentTransaction = CalTransactionHelper.getCurrentImpl();

        // Flushing the old top before pushing ensures the parent's begin message is written before
        // anything this child writes.
        CalTransactionHelper.flushCurrentImpl();
        CalTransactionHelper.pushCurrent(this);

        /* Write an event if the parent is already completed */
        if (m_parentTransaction != null && m_parentTransaction.m_completed) {
            CalEvent event = CalEventImpl.create("CAL", "BadInstrumentation", "ParentAlreadyCompleted", "");
            event.addData("ParentWhen", m_parentTransaction.m_timeOfDay.asString());
            event.addData("ParentType", (CharSequence) m_parentTransaction.getType());
            event.addData("ParentName", (CharSequence) m_parentTransaction.getName());
            event.addData("ThisType", (CharSequence) type);
            event.completed();
        }
    }

    /** Sets the name of the transaction which is specific to the process that is instrumented.
     * @param name the name of the transaction.
     */
    public void setName(String name) {
        super.setName(name);
    }

    /** Sets the status of the transaction. This is saved in the transaction state
     * and read when the transaction is completed. If this method is called more than once, the most recent
     * status is used.
     * @param status the status of the transaction.
     */
    public void setStatus(String status) {
        m_isStatusSet = true;
        super.setStatus(status);
    }

    /** Add a string as detail data to the transaction.
     * @param nameValuePairs A string of name-value pairs. Specified as a concatenated list of name-value
     * pairs. The format is: name1=value1&name2=value2&lt;...&gt;. The special characters =, &, tab and cr-lf in the
     * names and values must be escaped with a URL encoding algorithm.
     */
    @Deprecated
    public void addData(String nameValuePairs) {
        addData((CharSequence) nameValuePairs);
    }

    /** Add a CharSequence as detail data to the transaction.
     * @param nameValuePairs A CharSequence of data appended into a StringBuilder.
     * The format is: name1=value1&name2=value2&lt;...&gt;. The special characters =, &, tab and cr-lf in the
     * names and values must be escaped with a URL encoding algorithm.
     */
    public void addData(CharSequence nameValuePairs) {
        if (nameValuePairs == null)
            return;

        // If the transaction itself is the current ... send a message
        if (m_isStartSent && this == CalTransactionHelper.getCurrentImpl()) {
            // Empty input writes nothing on the streamed path.
            if (nameValuePairs.length() > 0) {
                ICalMessage message = new NameValuePairsMessage(nameValuePairs);
                CalActivityUtil.writeCalMessage(message);
            }
        } else {
            super.addData(nameValuePairs);
        }
    }

    static class NameValuePairsMessage implements ICalMessage {
        final CharSequence m_nameValuePairs;
        final int m_length;

        public NameValuePairsMessage(CharSequence nameValuePairs) {
            m_nameValuePairs = nameValuePairs;
            // One extra character covers the leading 'F' class byte, e.g. "a=1" gives size 4.
            m_length = 1 + nameValuePairs.length();
        }

        public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder) {
            // output the message
            buf.put((byte) 'F');

            // If the message is big enough to overflow the bytebuffer,
            // this will result in an exception. But that probably indicates
            // the need to tweak the message size parameters.
            CharBuffer charBuf = CharBuffer.allocate(size() * 2);
            CalMessageHelper.escape(charBuf, m_nameValuePairs);
            charBuf.flip();
            // The encoder is flushed and reset after each use so the shared encoder carries no
            // state into the next message.
            encoder.encode(charBuf, buf, true);
            encoder.flush(buf);
            encoder.reset();
        }

        public void putInBuffer(StringBuilder buf) {
            buf.append('F');
            CalMessageHelper.escape(buf, m_nameValuePairs);
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(size());
            putInBuffer(buf);
            return buf.toString();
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

    /** Add a name and value as detail data to the transaction.
     * @param name the name. If null, no data is added to the transaction.
     * @param value the value. If null, a blank string is added as the value.
     * @see CalActivity
     */
    @Deprecated
    public void addData(String name, String value) {
        addData(name, (CharSequence) value);
    }

    /** Add a name and value as detail data to the transaction.
     * @param name the name. If null, no data is added to the transaction.
     * @param value the CharSequence value. If null, a blank string is added as the value.
     * @see CalActivity
     */
    public void addData(String name, CharSequence value) {
        if (name == null)
            return;

        // Same routing as the single-argument form: the pair is streamed immediately only when the
        // start is sent and this is the current transaction.
        if (m_isStartSent && this == CalTransactionHelper.getCurrentImpl()) {
            ICalMessage message = new NameValueMessage(name, value);
            CalActivityUtil.writeCalMessage(message);
        } else {
            if (value == null) {
                // A null value is stored as an empty value, so the name still appears as "name=".
                super.addData(name, "");
            } else {
                super.addData(name, value);
            }
        }
    }

    static class NameValueMessage implements ICalMessage {
        final String m_name;
        final CharSequence m_data;
        final int m_length;

        public NameValueMessage(String name, CharSequence data) {
            m_name = name;
            m_data = data;
            // Two extra characters cover the 'F' prefix and '='; a null value counts as zero, e.g.
            // name "k" and value "vv" gives 5.
            m_length = 2 + name.length() + (data == null ? 0 : data.length());
        }

        public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder) {
            // output the message
            buf.put((byte) 'F');

            // Put in the key/value pair

            // If the message is big enough to overflow the bytebuffer,
            // this will result in an exception. But that probably indicates
            // the need to tweak the message size parameters.
            CharBuffer charBuf = CharBuffer.allocate(size() * 2);
            CalMessageHelper.escape(charBuf, m_name);
            charBuf.put('=');
            // A null or empty value still writes "name=" with nothing after it.
            if (m_data != null && m_data.length() > 0) {
                CalMessageHelper.escape(charBuf, m_data);
            }
            charBuf.flip();
            encoder.encode(charBuf, buf, true);
            encoder.flush(buf);
            encoder.reset();
        }

        public void putInBuffer(StringBuilder buf) {
            // output the message
            buf.append('F');

            // Put in the key/value pair

            CalMessageHelper.escape(buf, m_name);
            buf.append('=');
            if (m_data != null && m_data.length() > 0) {
                CalMessageHelper.escape(buf, m_data);
            }
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(size());
            putInBuffer(buf);
            return buf.toString();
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
     * Invoked to make sure all of this transaction's child transactions are completed prior to
     * it completing itself. If a child transaction is not completed, it is completed automatically
     * and an event is written noting the instrumentation problem.
     */
    private void completeChildTransactions() {

        /* Walk down the chain of current transactions and
         * make sure they're completed.
         */
        for (CalTransactionImpl child = CalTransactionHelper.getCurrentImpl(); child != this && child != null; child = CalTransactionHelper.getCurrentImpl()) {
            if (child.m_completed) {
                CalEvent event = CalEventImpl.create("CAL", "BadInstrumentation", "ChildAlreadyCompleted", "");
                event.addData("ChildWhen", child.m_timeOfDay.asString());
                event.addData("ChildType", (CharSequence) child.getType());
                event.addData("ChildName", (CharSequence) child.getName());
                event.completed();

                /* Pop the completed child from the stack */
                CalTransactionHelper.popCurrent();
                continue;
            }

            /* Complete the child transaction because this transaction has completed */
            CalEvent event = CalEventImpl.create("CAL", "BadInstrumentation", "ChildNotCompleted", "");
            event.addData("ChildWhen", child.m_timeOfDay.asString());
            event.addData("ChildType", (CharSequence) child.getType());
            event.addData("ChildName", (CharSequence) child.getName());
            event.completed();

            // Completing the child pops it from the stack, which moves the loop forward.
            child.completed();
        }
    }

    /** Completes the transaction using the measured duration; completion time is set to current time. */
    public void completed() {
        // A non-positive end time means the current time is used when the end record is written.
        internalCompleted(0.0F, COMPLETED_NORMAL, -1L);
    }

    private static final int COMPLETED_NORMAL = 0;
    private static final int COMPLETED_OVERRIDE = 1;

    /** Completes the transaction; completion time is set to current time.
     * The duration is overridden with the given duration-in-milliseconds value.
     * @param overrideInMilliseconds duration to use
     */
    public void completedWithOverride(float overrideInMilliseconds) {
        internalCompleted(overrideInMilliseconds, COMPLETED_OVERRIDE, -1L);
    }

    /** Overrides the duration and the completion time with the given millisecond values.
     * @param elapsedTimeInMilliseconds to use
     * @param endTimeInMilliseconds the end time
     */
    public void completedWithOverride(float elapsedTimeInMilliseconds, long endTimeInMilliseconds) {
        internalCompleted(elapsedTimeInMilliseconds, COMPLETED_OVERRIDE, endTimeInMilliseconds);
    }

    /**
     * @return the actual duration of the transaction in milliseconds including microsecond precision. This is set only after the
     * transaction has completed.
     */
    public float getActualDuration() {
        return m_timer.getActualDuration();
    }

    /**
     * Gets the current duration of the transaction in milliseconds. While the transaction is not completed, this is
     * the time from the start of the transaction until the time this method is called. Once the transaction is completed,
     * this method returns the duration of the transaction which is the same value as would be returned by
     * {@link #getActualDuration()}.
     * @return the current duration of the transaction in milliseconds
     */
    public float getCurrentDuration() {
        return m_timer.getCurrentDuration();
    }

    /**
     * @return a {@link CalTransaction} if this transaction has a parent transaction, otherwise null.
     */
    public CalTransaction getParent() {
        return m_parentTransaction;
    }

    /**
     * @return the type of the transaction.
     */
    public String getType() {
        return super.getType();
    }

    /**
     * @return the name of the transaction.
     */
    public String getName() {
        return super.getName();
    }

    /** Determines if the name has been set. */
    public boolean isNameSet() {
        return m_isNameSet;
    }

    /**
     * @return the status of the transaction.
     */
    public String getStatus() {
        return super.getStatus();
    }

    /**
     * @return the data added to the transaction with {@link #addData(String)} or {@link #addData(String, String)}.
     */
    public String getData() {
        return super.getData();
    }

    /**
     * @return a String containing the transaction correlation ID.
     */
    public String getCorrelationId() {
        return m_correlationId;
    }

    /**
     * Set the correlation ID for the transaction.
     * @param id a String to use as the ID.
     */
    public void setCorrelationId(String id) {
        // A second assignment is reported but still replaces the old value.
        if (m_correlationId != null) {
            CalEvent event = CalEventImpl.create("CAL", "BadInstrumentation", "correlationIdAlreadySet", "");
            event.addData("current", (CharSequence) m_correlationId);
            event.addData("new", (CharSequence) id);
            event.completed();
        }

        m_correlationId = id;

        if (m_correlationId != null) {
            // Goes through addData, so the id is streamed or buffered depending on whether the
            // start was already sent.
            addData(CORRELATION_ID_NAME, (CharSequence) m_correlationId);
        }
    }

    /** Writes the start message and any pending data if the start has not been sent yet. */
    protected void flush() {
        // Runs at most once; afterwards, data added while this transaction is current is written
        // directly.
        if (!m_isStartSent) {
            /* Construct a message with the current time--
             * don't actually use the same CalTimeOfDay object
             * because we want to reference it in the CalTransaction
             * once it's completed and getting the time while it's changing
             * is a problem.
             */
            ICalMessage message = new TransactionBeginMessage(new ImmutableCalTimeOfDay(m_timeOfDay.getTime()), m_type, m_name);
            CalActivityUtil.writeCalMessage(message);

            m_isStartSent = true;

            flushData();
        }
    }

    /** The "t" message that marks the start of a transaction. */
    static class TransactionBeginMessage implements ICalMessage, INameAware {
        private final ImmutableCalTimeOfDay m_time;
        private final String m_type;
        private final String m_name;
        private final int m_length;

        public TransactionBeginMessage(ImmutableCalTimeOfDay time, String type, String name) {
            m_time = time;
            m_type = type;
            m_name = name;
            // Fourteen characters of fixed overhead are added to the type and name lengths, and a
            // null name counts as its null-string byte length. For example, type "URL" and name
            // "x" give 18.
            m_length = 14 + type.length() + (name == null ? CalMessageHelper.NULL_STRING_BYTES.length : name.length());
        }

        public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder) {
            // output the record
            buf.put((byte) 't');

            m_time.putInBuffer(buf);

            // field delimiter
            buf.put((byte) '\t');

            // type
            // If the message is big enough to overflow the bytebuffer,
            // this will result in an exception. But that probably indicates
            // the need to tweak the message size parameters.
            encoder.encode(CharBuffer.wrap(m_type), buf, true);
            encoder.flush(buf);
            encoder.reset();

            // field delimiter
            buf.put((byte) '\t');

            // name: if the name is null, output the matching null string ...
            // ... which is sensible because the null is not truncated, and this case
            // is distinguishable from the empty string
            if (m_name == null)
                buf.put(CalMessageHelper.NULL_STRING_BYTES);
            else if (m_name.length() > 0) {
                // If the message is big enough to overflow the bytebuffer,
                // this will result in an exception. But that probably indicates
                // the need to tweak the message size parameters.
                encoder.encode(CharBuffer.wrap(m_name), buf, true);
                encoder.flush(buf);
                encoder.reset();
            }
        }

        public void putInBuffer(StringBuilder buf) {
            // output the message scheme
            buf.append('t');

            m_time.putInBuffer(buf);

            // field delimiter
            buf.append('\t');

            // append the type
            buf.append(m_type);

            // field delimiter
            buf.append('\t');

            // if the name is null, output the matching null string ...
            // ... which is sensible because the null is not truncated, and this case
            // is distinguishable from the empty string
            if (m_name == null)
                buf.append("null");
            else if (m_name.length() > 0) {
                // the name is appended without escaping
                buf.append(m_name);
            }
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(size());
            putInBuffer(buf);
            return buf.toString();
        }

        public String getName() {
            return (m_name == null ? "" : m_name.toString());
        }

        public String messageClass() {
            return "t";
        }

        public String messageType() {
            return m_type;
        }

        public int size() {
            return this.m_length;
        }
    }

    private void flushData() {
        if (m_data.length() > 0) {
            // Buffered data is sent as a single message and cleared, so it is never sent twice or
            // repeated in the end record.
            ICalMessage message = new NameValuePairsMessage(m_data.toString());
            CalActivityUtil.writeCalMessage(message);
            // don't keep it around
            m_data.setLength(0);
        }
    }

    /**
     * The real worker method.
     * @param durationInMilliseconds
     * @param durationSpec
     * @param endTimeInMilliseconds
     */
    private void internalCompleted(float durationInMilliseconds, int durationSpec, long endTimeInMilliseconds) {

        // A second completion is ignored, so neither the end record nor the pop happens twice.
        if (m_completed)
            return;

        // Stack cleanup happens only on the creating thread, because another thread's ThreadLocal
        // stack does not hold this transaction.
        boolean isTransactionClosedInCreatingThread = m_creationThreadId == Thread.currentThread().getId();

        try {
            if (isTransactionClosedInCreatingThread) {
                // Children still open on the stack are completed first, so their end records come
                // before this one and this transaction ends up on top before the pop.
                completeChildTransactions();
            } else {
                /* We catch the case when transaction is closed in different thread than it was created;
                *  the transaction duration is then unreliable.
                */
                CalEvent event = CalEventImpl.create("CAL", "BadInstrumentation", "CompletedInWrongThread", "");
                event.addData("When", m_timeOfDay.asString());
                event.addData("Type", (CharSequence) getType());
                event.addData("Name", (CharSequence) getName());
                event.completed();
            }

            /* Stop the timer */
            setTimer(durationInMilliseconds, durationSpec);

            /* If the status is anything other than success, then mark the transaction tree as failed. */
            if (!("0".equals(m_status))) {
                // Any status other than "0", including a status that was never set, marks the
                // whole tree as failed.
                LoggingContext.setFailureOnCalTransactionTree();
            }

            /* Complete the transaction. If the start time was sent, complete this transaction.
             * Otherwise, mark it completed.
             */
            if (m_isStartSent) {
                // A transaction whose start was sent ends with a "T" record. One never flushed is
                // written as a single "A" record that carries the start time and all buffered
                // data.
                m_class = "T";
                /*
                 * If the end time has been specified use it, otherwise, set the current time
                 */
                if (endTimeInMilliseconds <= 0L) {
                    // A zero or negative end time means the current time is used.
                    m_timeOfDay.now();
                } else {
                    m_timeOfDay.setTime(endTimeInMilliseconds);
                }
            } else {
                m_class = "A";
            }

            /* Determine the status--if it was not set in the transaction, set it to unset */
            if (!m_isStatusSet) {
                m_status = "unset";
            }

            /* Write the message--indicating that it's the end of a transaction */
            ICalMessage message = new TransactionEndMessage(m_class, new ImmutableCalTimeOfDay(m_timeOfDay.getTime()), m_type, m_name, m_status, m_timer.asString(), m_data);
            CalActivityUtil.writeCalMessage(message);

            // These flags are set only after the message is written; if writing throws, the
            // transaction stays incomplete but is still popped in the finally block.
            m_completed = true;
            m_isStartSent = true;
        } finally {
            /* Pop the transaction off the stack if it's in the same thread it was created in */
            if (isTransactionClosedInCreatingThread) {
                // Popping in finally keeps the stack balanced even when writing the end record
                // throws.
                CalTransactionHelper.popCurrent();
            }
        }

        /* If transaction was closed in the same thread as where it started, start flushing data for the parent again */
        if (isTransactionClosedInCreatingThread) {
            // Data buffered on the parent while this child was current is sent now that the parent
            // is back on top.
            CalTransactionImpl current = CalTransactionHelper.getCurrentImpl();
            if (current != null) {
                current.flushData();
            }
        }
    }

    /** Sends a message with the completion data--this includes status, timings, etc.
     *  The message is output as:
     *    &lt;Class&gt;&lt;TimeOfDay&gt;&lt;TAB&gt;&lt;Type&gt;&lt;TAB&gt;&lt;Name&gt;&lt;TAB&gt;&lt;Status&gt;&lt;TAB&gt;&lt;Duration&gt;&lt;TAB&gt;&lt;Data&gt;
     */
    static class TransactionEndMessage implements ICalMessage, IDurationAware, INameAware, IStatusAware {
        final String m_messageClass;
        final ImmutableCalTimeOfDay m_time;
        final String m_type;
        final CharSequence m_name;
        final CharSequence m_status;
        final String timerText;
        final CharSequence m_data;
        final int m_numChars;

        public TransactionEndMessage(String messageClass, ImmutableCalTimeOfDay time, String type, CharSequence name,
                CharSequence status, String timerText, CharSequence data) {
            this.m_messageClass = messageClass;
            this.m_time = time;
            this.m_type = type;
            this.m_name = name;
            this.m_status = status;
            this.timerText = timerText;
            this.m_data = data;
            // The size is the class length plus fixed overheads of 11, 5 and 15 plus the field
            // lengths, with a null type or data counting as zero and a null name or status
            // counting as the null-string length. For example, class "T", type "A", name "b",
            // status "0" and no data give 1+11+5+1+1+1+15 = 35.
            this.m_numChars = messageClass.length() + 11 + 5 + (type == null ? 0 : type.length()) +
                    (name == null ? CalMessageHelper.NULL_STRING_BYTES.length : name.length()) +
                    (status == null ? CalMessageHelper.NULL_STRING_BYTES.length : status.length()) +
                    15 + (data == null ? 0 : data.length());
        }

        public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder) {
            // output the message
            encoder.encode(CharBuffer.wrap(m_messageClass), buf, true);
            encoder.flush(buf);
            encoder.reset();

            m_time.putInBuffer(buf);

            buf.put((byte) '\t');

            // character buffer for text-encoding the rest
            // If the message is big enough to overflow the bytebuffer,
            // this will result in an exception. But that probably indicates
            // the need to tweak the message size parameters.
            CharBuffer charBuf = CharBuffer.allocate(m_numChars * 2);

            CalMessageHelper.escape(charBuf, m_type);
            charBuf.append('\t');

            if (m_name == null)
                charBuf.append("null");
            else
                CalMessageHelper.escape(charBuf, m_name);

            charBuf.append('\t');
            if (m_status == null)
                charBuf.append("null");
            else
                CalMessageHelper.escape(charBuf, m_status);

            charBuf.append('\t');
            charBuf.append(timerText);

            charBuf.append('\t');
            CalMessageHelper.escape(charBuf, m_data);

            charBuf.flip();
            encoder.encode(charBuf, buf, true);
            encoder.flush(buf);
            encoder.reset();
        }

        public void putInBuffer(StringBuilder buf) {
            // output the message
            buf.append(m_messageClass);

            m_time.putInBuffer(buf);

            buf.append('\t');
            CalMessageHelper.escape(buf, m_type);

            buf.append('\t');
            if (m_name == null)
                buf.append("null");
            else
                CalMessageHelper.escape(buf, m_name);

            buf.append('\t');
            if (m_status == null)
                buf.append("null");
            else
                CalMessageHelper.escape(buf, m_status);

            buf.append('\t');
            buf.append(timerText);

            buf.append('\t');
            CalMessageHelper.escape(buf, m_data);
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(size());
            putInBuffer(buf);
            return buf.toString();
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

        public String getDurationInText() {
            return timerText;
        }

        public String getName() {
            return (m_name == null ? "" : m_name.toString());
        }

        public String getStatus() {
            return (m_status == null ? "" : m_status.toString());
        }
    }

    /**
     * Stops the timer, either with the measured or the overridden duration.
     * @param durationInMilliseconds
     * @param durationSpec
     */
    private void setTimer(float durationInMilliseconds, int durationSpec) {
        if (durationSpec == COMPLETED_OVERRIDE) {
            // The override replaces the measured time; otherwise the timer stops at the current
            // time.
            m_timer.overrideDuration(durationInMilliseconds);
        } else {
            m_timer.duration();
        }
    }

    /**
     * @param listener
     */
    public static void addListener(CalTransactionListener listener) {
        if (listener != null) {
            boolean exist = false;
            // Uniqueness is by class name, so a second instance of an already registered listener
            // class is never added. Iterating the copy-on-write list is not disturbed by
            // concurrent additions.
            for (CalTransactionListener local : s_listenerList) {
                // We don't have native implemented equals/hashcode,
                // so use class name for uniqueness.
                if (local.getClass().getName().equals(listener.getClass().getName()))
                    exist = true;
            }
            if (!exist)
                s_listenerList.add(listener);
        }
    }
}
