package com.ebay.configwebpresentation.tag;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class implements a simple iteration tag The iteration value is exposed
 * as a tag id
 */
public class IterateTag extends BodyTagSupport {

    private static final long serialVersionUID = 6758775445871943084L;

    /**
     * Iterator field for loop
     */
    private Iterator m_iterator;

    /**
     * Constructor
     */
    public IterateTag() {
	super();
    }

    /**
     * Set collection
     * 
     * @param collection
     */
    public void setCollection(final Collection collection) {
	// setCollection must run before doStartTag. A null collection throws here. The iterator is
	// taken once, so each element is consumed in a single pass.
	m_iterator = collection.iterator();
    }

    /**
     * start tag
     */
    public int doStartTag()
	    throws JspException {
	// Delegating to doAfterBody exposes the first element before the body is evaluated. An empty
	// collection skips the body entirely and writes nothing: the body content left by a previous
	// use of this handler is dropped first.
	bodyContent = null;
	return doAfterBody();
    }

    /**
     * end tag
     */
    public int doEndTag() {
	return EVAL_PAGE;
    }

    /**
     * after body
     */
    public int doAfterBody()
	    throws JspException {
	if (m_iterator.hasNext()) {
	    pageContext.setAttribute(getId(), m_iterator.next());
	    return EVAL_BODY_AGAIN;
	}
	try {
	    if (bodyContent != null) {
		// Body output buffered across all iterations is flushed to the enclosing writer only once,
		// after the last element.
		bodyContent.writeOut(bodyContent.getEnclosingWriter());
	    }
	    return SKIP_BODY;
	} catch (IOException ioex) {
	    throw new JspException("IO Error: " + ioex.getMessage());
	}
    }
}
