package com.ebay.kernel.stage;

/**
 * Base of stage listeners: it is applicable to every stage and does nothing before or after it;
 * subclasses override what they need.
 */
public abstract class StageListenerAdapter
{
    /**
     * Called before an applicable stage runs.
     */
    public void beforeStage( StagePreExecutionEvent event )
    {
    }

    /**
     * Called after an applicable stage ran.
     */
    public void afterStage( StagePostExecutionEvent event )
    {
    }

    /**
     * @return true when this listener is to be told about the stage
     */
    public boolean isApplicable( IStage stage )
    {
        // Subclasses narrow this to get only the events of some stages.
        return true;
    }
}
