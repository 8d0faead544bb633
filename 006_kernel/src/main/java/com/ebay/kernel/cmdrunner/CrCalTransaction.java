/*
 * Records CAL data that ties work run on pool threads back to the thread that built this object.
 * When CAL output is enabled, the constructor captures a fresh parent id, the creating thread's
 * CAL thread id, and the top transaction's name and correlation id. When it is disabled, those
 * fields keep zero or null and the parent-reference logging does nothing. start opens an "EXECT"
 * transaction carrying the parent id, and either completed overload closes it and clears the
 * field. startChildTransaction opens an "EXECP" transaction on a worker, which the caller must
 * complete.
 */
package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.kernel.calwrapper.ClsLogOutputHelper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * CAL-ify {@link CommandRunner} executions
 */
public final class CrCalTransaction
{
	private final boolean m_enabled;
	private final long m_parentId;
	private final long m_parentThreadId;
	private final boolean m_logParentReferenceOnAdd;
	private final String m_mainTransactionName;
	private volatile CalTransaction m_transaction;
	/**
	 * Stays null when CAL output is disabled or there is no top transaction.
	 */
	private String m_correlationId;


	private static final String NESTED_DEF_TRAN_NAME = "MultiThreadedCaller";

	/**
	 * Shared by every instance and by CommandWrapper, so parent and child ids come from one
	 * counter starting at 0 and do not repeat while it counts up.
	 */
	private static final AtomicLong s_idGen = new AtomicLong(0);

	public CrCalTransaction(boolean logParentReferenceOnAdd)
	{
		m_enabled = ClsLogOutputHelper.isEnabled();
		if (m_enabled) {
			m_parentId = generateNextId();
			m_parentThreadId = CalServiceFactory.getCalService().getCalThreadId();
			m_logParentReferenceOnAdd = logParentReferenceOnAdd;
	        CalTransaction tr = CalTransactionHelper.getTopTransaction();
	        if( tr != null )
	        {
	        	m_mainTransactionName = getTransactionName(tr);
	        	m_correlationId = tr.getCorrelationId();
	        }
	        else
	        {
	            m_mainTransactionName = null;
	        }
		} else {
			m_parentId = 0L;
			m_parentThreadId = 0L;
			m_mainTransactionName = null;
			m_logParentReferenceOnAdd = false;
		}
	}

	public static long generateNextId() {
		return s_idGen.getAndIncrement();
	}

	public boolean isEnabled() {
		return m_enabled;
	}

    public boolean shouldLogParentReferenceOnAdd() {
    	return m_logParentReferenceOnAdd;
    }

	public void start() {
		// The null check makes a second start a no-op until completed clears the field.
		if (m_enabled && m_transaction == null) {
    		m_transaction = CalTransactionFactory.create("EXECT");
    		m_transaction.setName( "M" );
	    	m_transaction.addData("PI", Long.toString(m_parentId));
    	}
	}

	public void completed(String status) {
		if (m_transaction == null) {
	        return;
	     }
	     m_transaction.setStatus(status);
	     m_transaction.completed();
	     m_transaction = null;
	}

	public void completed(Throwable th) {
		if (m_transaction == null) {
	        return;
	     }
	     m_transaction.setStatus(th);
	     m_transaction.completed();
	     m_transaction = null;
	}

    /**
     * The name is chosen in order: a set, non-empty name, then a non-empty type, then the default;
     * a top transaction with no name and type "URL" yields "URL".
     */
    private static String getTransactionName(CalTransaction tr)
    {
    	if (tr.isNameSet() ) {
    		String name = tr.getName();
    		if (name != null && name.length() != 0) {
    			return name;
    		}
    	}
    	String trType = tr.getType();
    	if (trType != null && trType.length() != 0) {
    		return trType;
    	}
    	return NESTED_DEF_TRAN_NAME;
    }

    public void logParentToChildReference(long childId, long childThreadId, long calStartTime, String transactionType) {
        if (!m_enabled) {
           return;
        }
        StringBuilder data = new StringBuilder(32);
        // A value of -1 means no thread id is known: CommandWrapper passes -1 when it adds a
        // command, so child 5 gives "CI=5", while thread 12 gives "id=12&CI=5".
        if (childThreadId != -1) {
        	data.append("id=");
        	data.append(childThreadId);
        	data.append('&');
        }
        data.append("CI=");
        data.append(childId);
        String dataStr = data.toString();
        CalEvent evt = CalEventFactory.create(transactionType, "P", "0", dataStr);
        // A value of -1 keeps the event's own start time.
        if (calStartTime != -1) {
        	evt.overrideStartTime(calStartTime);
        }
        evt.completed();
    }

    public void logParentToChildReference(long childId, long childThreadId, long calStartTime) {
    	logParentToChildReference(childId, childThreadId, calStartTime, "EXECP");
    }

    public CalTransaction startChildTransaction(long childId) {
    	CalTransaction trans = CalTransactionFactory.create("EXECP");
		trans.setName(m_mainTransactionName);
		trans.setCorrelationId(m_correlationId);
		// For parent thread 7, parent id 3 and child 5, the data is "id=7&PI=3&CI=5".
		StringBuilder data = new StringBuilder(64);
		data.append("id=");
		data.append(m_parentThreadId);
		data.append("&PI=");
		data.append(m_parentId);
		data.append("&CI=");
		data.append(childId);
		trans.addData(data.toString());
    	return trans;
    }
}
