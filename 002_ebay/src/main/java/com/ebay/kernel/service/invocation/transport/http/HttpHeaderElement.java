/*
 * Holds one header element as a name, an optional value and parameters, and formats it as
 * name=value;param=value, quoting values where Util says quoting is needed.
 */
package com.ebay.kernel.service.invocation.transport.http;

public class HttpHeaderElement 
{
	private String m_name;
	private String m_value;
	private NVPair[] m_parameters;
	public HttpHeaderElement(String name) {
		m_name = name;
		m_value = null;
		// An empty array rather than null lets appendTo loop without a null check.
		m_parameters = new NVPair[0];
	}
	public HttpHeaderElement(String name, String value, NVPair[] params) {
		m_name = name;
		m_value = value;
		if (params != null) {
			// Copies the array so later changes to the caller's array do not reach this element.
			m_parameters = new NVPair[params.length];
			System.arraycopy(params, 0, m_parameters, 0, params.length); 
		} else {
			m_parameters = new NVPair[0];
		}
	}
	public String getName() {
		return m_name;
	}
	public String getValue() {
		return m_value;
	}
	public NVPair[] getParams() {
		return m_parameters;
	}
	
	public boolean equals(Object obj)
   {
		if (obj == null || !(obj instanceof HttpHeaderElement)) {
			return false;
		}
		HttpHeaderElement other = (HttpHeaderElement)obj;
		// Equality compares only the name, ignoring case; the value and parameters play no part.
		return m_name.equalsIgnoreCase(other.m_name);
   }
	public String toString() {
        StringBuilder buf = new StringBuilder();
        appendTo(buf);
        return buf.toString();
	}
	
    public void appendTo(StringBuilder buf) {
        buf.append(m_name);
        if (m_value != null) {
            // Values flagged by Util.needsQuoting are wrapped in double quotes after
            // Util.quoteString.
            if (Util.needsQuoting(m_value)) {
                buf.append("=\"");
                buf.append(Util.quoteString(m_value, "\\\""));
                buf.append('"');
            } else {
                buf.append('=');
                buf.append(m_value);
            }
        }
        for (int idx = 0; idx < m_parameters.length; idx++) {
            buf.append(";");
            buf.append(m_parameters[idx].getName());
            String pval = m_parameters[idx].getValue();
            // A parameter with a null value is written as its bare name, e.g. "gzip;q".
            if (pval != null) {
                if (Util.needsQuoting(pval)) {
                    buf.append("=\"");
                    buf.append(Util.quoteString(pval, "\\\""));
                    buf.append('"');
                } else {
                    buf.append('=');
                    buf.append(pval);
                }
            }
        }
    }
}
