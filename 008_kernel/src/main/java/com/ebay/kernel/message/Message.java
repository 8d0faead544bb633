package com.ebay.kernel.message;

import java.io.Serializable;

/**
 * <p>
 * A class representing an i18n message. A Message object
 * holds a message key (id) and the parameter for the message
 * variables.
 * </p>
 * 
 */
public class Message implements Serializable {

	private String m_id;

	private Object[] m_parameters;

  /**
   * A single formatter shared by all messages. Being static, it is not part of the serialized
   * state.
   */
  private static final MessageFormatter mf =
      MessageFormatterFactory.getInstance().getMessageFormatter();

  private static final long serialVersionUID = 1556401705053359320L;

  public Message(String id) {
		m_id = id;
	}

	/**
	 * With the one-argument constructor the parameters stay null, and the formatter then returns
	 * the text unformatted.
	 */
	public Message(String id, Object[] parameters) {
		this(id);
		m_parameters = parameters;
	}

	public String getId() {
		return m_id;
	}

	public Object[] getParameters() {
		return m_parameters;
	}

	@Override
	public String toString() {

    // Catches Throwable so that toString never throws, even when the formatter cannot be set up.
    try {
      return mf.getText(this);
    } catch (Throwable e) {
      // fall back to the raw id if the text cannot be produced
      return m_id;
    }
	}
}
