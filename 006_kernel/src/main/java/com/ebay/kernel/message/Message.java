package com.ebay.kernel.message;

import java.io.Serializable;

/**
 * <p>
 * Class Message represents message information such as message ID, which is
 * used in Logger to output a message. It can be toString-ed to generate a
 * string for the message with its placeholders replaced by parameters.
 */

public class Message implements Serializable {

  private String m_id;
  private Object[] m_parameters;

  /**
   * Resolved when Message is initialised, so a failure to load the formatter surfaces on first use
   * of the class. It is static and is not written out when a message is serialised.
   */
  private final static MessageFormatter mf = MessageFormatterFactory.getInstance().getMessageFormatter();
  private static final long serialVersionUID = 1556401705053359320L;

  /**
   * Construct a new Message instance with just an id and no parameters.
   * 
   * @param id
   *            - message id, not null
   */
  public Message(String id) {
    m_id = id;
  }

  /**
   * Construct a new Message instance with a id and a set of parameters.
   * 
   * @param id
   *            - message id, not null
   * @param parameters -
   *            message parameters substituted into the message text
   */
  public Message(String id, Object[] parameters) {
    this(id);
    m_parameters = parameters;
  }

  /**
   * Return the message id of this message.
   * 
   * @return message id
   */
  public String getId() {
    return m_id;
  }

  /** Return the message parameters. */
  public Object[] getParameters() {
    return m_parameters;
  }

  /**
   * Returns the message text by using the underlying Message Format Service.
   */
  public String toString() {
    String message = null;

    try {
      // Catching Throwable means toString never throws. Without text it returns the id, which is
      // null for a message built with a null id.
      message = mf.getText(this);
    } catch (Throwable t) {
      // fall back to the raw message id
      message = m_id;
    }

    return message;
  }
  
}
