package com.ebay.kernel.message;

/**
 * The <code>MessageFormatterFactory</code> is responsible for instantiating the implementation of
 * {@link MessageFormatter} and returning it to the caller. The implementation used is
 * <code>com.ebay.kernel.message.rt.SimpleMessageFormatter</code>.
 */
public class MessageFormatterFactory {

  /**
   * The runtime implementation of the {@link MessageFormatter}. 
   */
  private static final String RT_SIMPLE_MESSAGE_FORMAT_CLASS =
    "com.ebay.kernel.message.rt.SimpleMessageFormatter";

  /**
   * The factory instance associated with the current VM
   */
  private static MessageFormatterFactory s_singleton = null;

  /**
   * The actual MessageFormatter reference
   */
  private MessageFormatter m_mf = null;

  /**
   * Private constructor that prevents client code from explicitly calling
   * <code>new()</code>.
   * Use singleton getInstance() instead.
   */
  private MessageFormatterFactory() {}

  /**
   * Return the <code>MessageFormatterFactory</code> associated with the current VM. On
   * first invocation this method will instantiate singleton instance of <code>MessageFormatterFactory</code>.
   *
   * @return the singleton instance of <code>MessageFormatterFactory</code>
   */
  public static MessageFormatterFactory getInstance() {
    // s_singleton is only ever assigned here, so after the first call every caller shares one
    // factory and its cached formatter.
    if (s_singleton != null) {
      return s_singleton;
    } else {
      // not synchronized; concurrent callers may each create an instance
      s_singleton = new MessageFormatterFactory();
      return s_singleton;
    }
  }

  /**
   * On first invocation this method creates new instance of <code>MessageFormatter</code> and caches that instance. All
   * subsequent calls return the cached instance. Therefore client code should
   * make sure that manipulations on other threads using the same instance of
   * the class are in line with variable/class design assumptions.
   * 
   * @return MessageFormatter to be used to resolve {@link Message} instances
   */
  public MessageFormatter getMessageFormatter() {
    if (m_mf != null) {
      // return cached instance
      return m_mf;
    }

    // acquire reference to the default implementation
    try {
      // Loaded by name, so the class needs a public no-arg constructor. The instance created here
      // is separate from the one SimpleMessageFormatter.getInstance returns.
      Class c = Class.forName(RT_SIMPLE_MESSAGE_FORMAT_CLASS);
      m_mf = (MessageFormatter) c.newInstance();
    } catch (Exception e) {
      // Only the message text of the failure is carried over. m_mf stays null, so the next call
      // tries the lookup again.
      throw new RuntimeException(e.getMessage());
    }

    return m_mf;
  }
}
