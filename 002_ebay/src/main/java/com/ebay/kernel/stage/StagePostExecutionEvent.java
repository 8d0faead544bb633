package com.ebay.kernel.stage;

import java.util.EventObject;

/**
 * Sent to a stage listener after a stage runs; the source is the IStage.
 */
public class StagePostExecutionEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public StagePostExecutionEvent( IStage stage )
    {
        // getSource() returns the stage; EventObject rejects a null source with
        // IllegalArgumentException.
        super(stage);
    }
}
