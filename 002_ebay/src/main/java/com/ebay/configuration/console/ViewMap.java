/*
 * Describes how a URL maps to its view: either a single screen, optionally with a context, or a
 * table from result names to screens, plus whether and which request handler is used. Each
 * constructor sets only its own fields and leaves the rest at their defaults. Screen and context
 * default to empty strings, while requestHandler and resultMappings default to null.
 */
package com.ebay.configuration.console;

import java.util.Map;

public class ViewMap {

	private String m_url = null;
	private boolean m_useRequestHandler = false;
	private boolean m_multipleResults = false;
	private String m_requestHandler = null;
	private Map<String, String> m_resultMappings = null;
	private String m_screen = "";
	private String m_context = "";

	public ViewMap(String url) {
		m_url = url;
	}

	/**
	 * Leaves screen and context empty; results are resolved through getResultScreen instead.
	 */
	public ViewMap(String url, boolean useRequestHandler,
			boolean multipleResults, String requestHandler,
			Map<String, String> resultMappings) {
		m_url = url;
		m_requestHandler = requestHandler;
		m_useRequestHandler = useRequestHandler;
		m_multipleResults = multipleResults;
		m_resultMappings = resultMappings;
	}

	public ViewMap(String url, boolean useRequestHandler,
			String requestHandler, String screen) {
		m_url = url;
		m_useRequestHandler = useRequestHandler;
		m_requestHandler = requestHandler;
		m_screen = screen;
	}

	public ViewMap(String url, boolean useRequestHandler, String requestHandler, String context, String screen) {
		m_url = url;
		m_useRequestHandler = useRequestHandler;
		m_requestHandler = requestHandler;
		m_context = context;
		m_screen = screen;
	}
	
	public boolean useRequestHandler() {
		return m_useRequestHandler;
	}

	public void setUseRequestHandler(boolean useRequestHandler) {
		this.m_useRequestHandler = useRequestHandler;
	}

	public String getRequestHandler() {
		return m_requestHandler;
	}

	public void setRequestHandler(String requestHandler) {
		this.m_requestHandler = requestHandler;
	}

	public boolean isMultipleResults() {
		return m_multipleResults;
	}

	public void setMultipleResults(boolean multipleResults) {
		this.m_multipleResults = multipleResults;
	}

	/**
	 * Returns null both when no table was given and when the result has no entry; keys match
	 * exactly, so result success with mappings {success=done} yields done.
	 */
	public String getResultScreen(String acttualResult) {
		if (m_resultMappings != null) {
			return m_resultMappings.get(acttualResult);
		}
		return null;
	}

	public String getScreen() {
		return m_screen;
	}
	
	public String getContext() {
		return m_context;
	}

	public void setScreen(String screen) {
		m_screen = screen;
	}

	/**
	 * The map is stored and returned as given, so outside changes to it show up here.
	 */
	public Map<String, String> getResultMappings() {
		return m_resultMappings;
	}

	public void setResultMappings(Map<String, String> resultMappings) {
		this.m_resultMappings = resultMappings;
	}

	/**
	 * The context is not included.
	 */
	public String toString() {
		return "[URLMapping: url=" + m_url + ", useRequestHandler="
				+ m_useRequestHandler + ", multipleResults="
				+ m_multipleResults + ", requestHandler="
				+ m_requestHandler + ", screen=" + m_screen
				+ ", resultMappings=" + m_resultMappings
				+ "]";
	}
}
