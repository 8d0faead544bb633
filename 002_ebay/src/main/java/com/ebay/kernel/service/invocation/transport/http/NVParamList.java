package com.ebay.kernel.service.invocation.transport.http;

import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.util.FastURLEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility list that holds name-value pairs.
 *
 */
public class NVParamList
{
   private ArrayList<NVPair> m_paramList = null;

   /**
    * Default constructor.
    */
   public NVParamList()
   {
      super();
      m_paramList = new ArrayList<NVPair>();
   }

   /**
    * Adds a non-null name-value parameter to the list. The value can
    * be null for parameter.  However, the name cannot be null or blank.
    * 
    * @param name   parameter name
    * @param value  parameter value.
    */
   public void addParameter(String name, String value) throws InvalidParameterException
   {
      // Whitespace-only names are rejected too. Accepted names are stored untrimmed.
      if (name == null || name.trim().length() == 0)
      {
         Message msg = new Message(MessageId.INVALID_PARAMETER, Args.with(name, value));
         throw new InvalidParameterException(msg);
      }
      
      NVPair pair = new NVPair(name, value);
      // Duplicate names are kept, in insertion order.
      m_paramList.add(pair);
   }

   /**
    * Returns the count of parameters in this list.
    * @return the total number of parameters in this list.
    */
   public int size()
   {
      return m_paramList.size();
   }
   
   /**
    * Empty the parameter list.
    */
   public void clear()
   {
      m_paramList.clear();
   }
   
   /**
    * Retrieves all parameters from this list.  Only a read-only list
    * is returned to discourage the caller from attempting to modify.
    * 
    * @return a read-only list of NVPair objects.
    */
   public List<NVPair> getAllParameters()
   {
      return Collections.unmodifiableList(m_paramList);
   }
   
   /**
    * Returns a URL encoded parameter list.
    */
   public synchronized String toURLParameters(String enc)
   {
      StringBuilder params = new StringBuilder();
      NVPair pair = null;
      String name = null;
      String value = null;
      // Get the number of parameters in the list.
      int size = size();
      int i = 0;
      for (i = 0; i < size; i++)
      {
         pair = m_paramList.get(i);
         name = pair.getName();
         value = pair.getValue();
         if (i != 0)
         {
            params.append("&");
         }
         params.append(name);
         if (value != null)
         {
            params.append("=");
            params.append(FastURLEncoder.encode(value, enc));
         }
      }
      return params.toString();
    }
}
