/*
 * Records identity details and the initialization outcome for one named bundle, so it can be read
 * from several threads. Text fields and the init time go through synchronized accessors, while the
 * top-level, initialized and post-initialized flags are volatile and read or written without
 * locking. Error messages build up through addInitError and, together with both flags, decide what
 * isInitSuccess reports. Equality and hashing look only at name and version.
 */
package com.ebay.raptor.kernel.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BundleInfo {
	
	/**
	 * These start as empty strings rather than null, but the setters accept any value, including
	 * null, which equals and hashCode both handle.
	 */
	private String _name = "";
	private String _version = "";
	private String _url = "";
	private String _tag = "";
	private String _id = "";
	private String _branch = "";
	
	private volatile boolean _isTopLevel;
	
	private double _initTime;
	
	/** Whether bundle has been initialized */
	private volatile boolean _initialized;
	
	/** Whether bundle has been post-initialized */
	private volatile boolean _postInited;
	
	/**
	 * Created on the first non-empty message and never cleared, so null means no error was ever
	 * recorded.
	 */
	private List<String> _initMessages;
	
	/**
	 * Constructor for BundleInfo instances.
	 * 
	 * @param name the name to set.
	 */
	public BundleInfo(String name) {
		this._name = name;
	}
	
	public synchronized void setName(String name) {
		this._name = name;
	}
	
	public synchronized String getName() {
		return _name;
	}
	
	public synchronized void setVersion(String version) {
		this._version = version;
	}
	
	public synchronized String getVersion() {
		return this._version;
	}
	
	public synchronized void setUrl(String url) {
		this._url = url;
	}
	
	public synchronized String getUrl() {
		return _url;
	}
	
	public synchronized void setTag(String tag) {
		this._tag = tag;
	}
	
	public synchronized String getTag() {
		return _tag;
	}
	
	public synchronized void setId(String id) {
		this._id = id;
	}
	
	public synchronized String getId() {
		return this._id;
	}
	
	public boolean isTopLevel() {
		return _isTopLevel;
	}

	public void setTopLevel(boolean isTopLevel) {
		this._isTopLevel = isTopLevel;
	}

	public synchronized double getInitTime() {
		return _initTime;
	}

	public synchronized void setInitTime(double initTime) {
		this._initTime = initTime;
	}
	
	public synchronized void addInitError(String message) {
		// Null and empty messages are dropped, so they can never make isInitSuccess fail.
		if (message != null && message.length() > 0) {
			if (_initMessages == null) {
				_initMessages = new ArrayList<String>();
			}
			
			_initMessages.add(message);
		}
	}

	public void setInitialized(boolean initialized) {
		this._initialized = initialized;
	}

	public boolean isInitialized() {
		return _initialized;
	}

	public void setPostInited(boolean inited) {
		this._postInited = inited;
	}

	public boolean isPostInited() {
		return this._postInited;
	}

	/**
	 * Returns true if initialization was a complete success. 
	 * 
	 * @return true if initialization successful.
	 */
	public synchronized boolean isInitSuccess() {
		// Example: both flags true with one recorded message gives false, while both flags true
		// with a null list gives true.
		return _initialized && _postInited && (_initMessages == null || _initMessages.isEmpty());
	}

	/**
	 * Get the list of initialization messages for this plugin.
	 *  
	 * @return the list of initialization messages or null if
	 * there were no initialization errors.
	 */
	public synchronized List<String> getInitMessages() {
		if (_initMessages != null) {
			// returned list is a copy but just in case
			// prevent it from being changed
			return Collections.unmodifiableList(new ArrayList<String>(_initMessages));
		} else {
			return null;
		}
	}

	@Override
	public synchronized String toString() {
		String sep = " -- ";
		// Every field, the last included, is followed by the separator, and branch is left out;
		// name "a" and version "1" with the rest empty gives "a -- 1 --  --  --  -- ".
		StringBuilder b = new StringBuilder(128);
		b.append(_name).append(sep).append(_version).append(sep).
			append(_url).append(sep).append(_tag).append(sep).
			append(_id).append(sep);
		return b.toString();
	}

	public synchronized String getBranch() {
		return _branch;
	}

	public synchronized void setBranch(String _branch) {
		this._branch = _branch;
	}
	
	@Override
	public int hashCode() {
		// Uses only name and version, matching equals, so records that differ only in url, flags
		// or messages hash alike and compare equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_name == null) ? 0 : _name.hashCode());
		result = prime * result + ((_version == null) ? 0 : _version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// This needs an exact class match rather than instanceof, so a subclass instance never
		// equals a plain BundleInfo.
		if (getClass() != obj.getClass())
			return false;
		BundleInfo other = (BundleInfo) obj;
		if (_name == null) {
			if (other._name != null)
				return false;
		} else if (!_name.equals(other._name))
			return false;
		if (_version == null) {
			if (other._version != null)
				return false;
		} else if (!_version.equals(other._version))
			return false;
		return true;
	}
	
}
