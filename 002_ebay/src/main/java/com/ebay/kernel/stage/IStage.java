package com.ebay.kernel.stage;

/**
 * A stage of processing, which stage listeners are told about before and after it runs.
 */
public interface IStage
{
}
