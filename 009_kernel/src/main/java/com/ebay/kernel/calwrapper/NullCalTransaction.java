package com.ebay.kernel.calwrapper;

/**
 * Minimal null implementation of CalTransaction.
 * To create a CalService that only uses some of CAL's features, extend this class and alter
 * the methods that you want to do something.
 *
 */
class NullCalTransaction extends NullCalActivity implements CalTransaction {

	public void setName( String name ){
		
	}

	public void setStatus( String status ){}

	@Deprecated
	public void addData( String nameValuePairs ){}

	public void addData( CharSequence nameValuePairs ){}

	@Deprecated
	public void addData( String sFormat, String sData ){}

	public void addData( String sFormat, CharSequence sData){} 

	public void completed(){}

    public void completedWithOverride(float overrideInMilliseconds){}

    public void completedWithOverride(float elapsedTimeInMilliseconds, long endTimeInMilliseconds){}
    
    public float getActualDuration() {return 0.0f;}
    
    public float getCurrentDuration() {return 0.0f;}

    /**
     * Each call asks the factory for a new transaction with an empty name instead of returning
     * null.
     */
    public CalTransaction getParent() {return CalTransactionFactory.create("");}
    /**
     * Getters return empty strings and zero durations, and the correlation id is null, so callers
     * get no data from this class.
     */
    public String getType() {return "";}
    public String getName() {return "";}
    public boolean isNameSet() {return false;}
    public String getStatus() {return "";}
    public String getData() {return "";}
    public String getCorrelationId() { return null; }
    public void setCorrelationId(String corrId){ }
}
