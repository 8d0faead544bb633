package com.ebay.kernel.collection;

import java.io.Serializable;

/**
 * This class encapsulates the contents of a map. Of all the derived entry
 * classes, for any and all instances, there will be one and only one of
 * each of the these entities: key, value, and hash code for that entity.
 * Also, this entry will also contain and may direct other entries, as
 * in a linked list.
 */
abstract class GenericEntry implements Serializable {
   /**
    * The hash is fixed at construction; bucket placement, transfer and removal all rely on it
    * staying unchanged.
    */
   private int         hash;
   private Object      value;
   private GenericEntry   next;

   /**
    * Serialization version
    */
   private final static long serialVersionUID = 7566911206925884654L;


   /**
    * next starts as null and is set by the map when the entry is linked into a bucket.
    */
   protected GenericEntry(int h, Object v) {
      value = v;
      hash = h;
   }

   /**
    * Gets the next entry
    */
   protected final GenericEntry getNext() {
      return next;
   }

   /**
    * Sets the next entry
    */
   protected void setNext(GenericEntry nextEntry) {
      next = nextEntry;
   }

   /**
    * Gets the entry's hash code
    */
   protected final int getHash() {
      return hash;
   }

   /**
    * Gets the entry's key
    */
   abstract public Object getKeyObject();
   abstract public String getKeyAsString();


   /**
    * Gets the entry's value
    */
   final public Object getValue() {
      return value;
   }

   /**
    * Sets the entry's value
    */
   protected final Object setValue(Object newValue)
   {
      Object oldValue = value;
      value = newValue;
      return oldValue;
   }

   /**
    * Gets this entry's hash code
    */
   final public int hashCode() {
      // A null value contributes 0, so such an entry hashes to its stored hash alone.
      return hash ^ (value==null ? 0 : value.hashCode());
   }

   /**
    * Returns a String representation of the key-value pair
    */
   final public String toString() {
      // Only the key is formatted through the subclass; the value uses its own toString.
      return getKeyAsString() + "=" + getValue();
   }

   /**
    * This method is to be called whenever the value is stored in the table.
    */
   protected void recordAccess(AbstractMap m) {
   }

   /**
    * This method is invoked whenever the value is removed from the table.
    */
   protected void recordRemoval(AbstractMap m) {
   }
}
