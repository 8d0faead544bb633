package com.ebay.kernel.socketintercept;

/**
 * What the socket interceptor knows of the sockets a thread opens between
 * {@link SocketInterceptor#beginSocketTracking(SocketThreadContext)} and
 * {@link SocketInterceptor#endSocketTracking()}: the association key they are tracked under,
 * their timeouts and block times, and why and during which operation they were closed.
 */
public class SocketThreadContext extends TimeoutValues
{
    String m_associationKey;
    /**
     * volatile, so a value set on one thread is seen at once by other threads reading this
     * context.
     */
    private volatile SocketInterceptorPropertyBean.ImplTypeEnum m_currentImplType;
    private volatile CloseReasonEnum m_closeReason;
    private volatile CloseOperationEnum m_closeOperation;
    private volatile Throwable m_exceptionReason;

    /**
     * @param associationKey the key the thread's sockets are tracked under, e.g. a data source
     */
    public SocketThreadContext(String associationKey)
    {
        m_associationKey = associationKey;
    }

    public String getAssociationKey()
    {
        return m_associationKey;
    }

    public void setAssociationKey(String associationKey)
    {
        m_associationKey = associationKey;
    }

    /**
     * @return the interceptor implementation tracking this context; null before tracking began
     */
    public SocketInterceptorPropertyBean.ImplTypeEnum getCurrentImplType()
    {
        return m_currentImplType;
    }

    public void setCurrentImplType(SocketInterceptorPropertyBean.ImplTypeEnum implType)
    {
        m_currentImplType = implType;
    }

    /**
     * @return why the sockets were closed; null while they were not
     */
    public CloseReasonEnum getCloseReason()
    {
        return m_closeReason;
    }

    public void setCloseReason(CloseReasonEnum closeReason)
    {
        m_closeReason = closeReason;
    }

    /**
     * @return the id of the close reason; 0 (NONE) while the sockets were not closed
     */
    public int getRawCloseReason()
    {
        CloseReasonEnum reason = m_closeReason;
        // No close yet gives 0, the id of NONE, never null.
        return reason == null ? CloseReasonEnum.NONE.getId() : reason.getId();
    }

    /**
     * @return the operation under way when the sockets were closed; null while they were not
     */
    public CloseOperationEnum getCloseOperation()
    {
        return m_closeOperation;
    }

    public void setCloseOperation(CloseOperationEnum closeOperation)
    {
        m_closeOperation = closeOperation;
    }

    /**
     * @return the exception that went with the close; null for none
     */
    public Throwable getExceptionReason()
    {
        return m_exceptionReason;
    }

    public void setExceptionReason(Throwable exceptionReason)
    {
        m_exceptionReason = exceptionReason;
    }

    @Override
    public String toString()
    {
        // E.g.
        // "SocketThreadContext[key=ds1,connect=500,read=-1,...,closeReason=null,closeOperation=null]".
        return "SocketThreadContext[key=" + m_associationKey + "," + super.toString()
            + ",closeReason=" + m_closeReason + ",closeOperation=" + m_closeOperation + "]";
    }
}
