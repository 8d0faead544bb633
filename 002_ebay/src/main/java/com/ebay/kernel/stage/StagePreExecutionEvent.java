package com.ebay.kernel.stage;

import java.util.EventObject;

/**
 * Sent to a stage listener before a stage runs; the source is the IStage.
 */
public class StagePreExecutionEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public StagePreExecutionEvent( IStage stage )
    {
        // getSource() returns the stage; EventObject rejects a null source with
        // IllegalArgumentException.
        super(stage);
    }
}
