package com.ebay.kernel.util.threadpool;

import java.util.NoSuchElementException;

/**
 * An internal abstract list implementation to help sort the aggregates in
 * certain order and facilitate fast finds and moves of aggregates from one
 * order to another (by moving the list "entries" around).
 * 
 */
final class ThreadPoolTaskAggregateList
{
   /**
    * Head of the double-linked list (sentinel).
    */
   private final Entry m_header = new Entry(null);

   /**
    * The number of elements in the collection.
    */
   private int m_size = 0;

   /**
    * Create the (empty) circular list.
    */
   public ThreadPoolTaskAggregateList()
   {
      // An empty list is the header linked to itself, so inserts and removals need no null checks
      // at either end.
      m_header.m_next = m_header.m_previous = m_header;
      m_header.m_list = this;
   }

   /**
    * Retrieves the first element of the list.
    * 
    * @return         The first element (not removed).
    */
   public ThreadPoolTaskAggregate getFirst()
   {
      // Throws NoSuchElementException on an empty list instead of returning the header's null
      // element.
      if (m_size == 0)
         throw new NoSuchElementException();

      return m_header.m_next.m_element;
   }

   /**
    * Retrieves the last element of the list.
    * 
    * @return         The last element (not removed).
    */
   public ThreadPoolTaskAggregate getLast()
   {
      if (m_size == 0)
         throw new NoSuchElementException();

      return m_header.m_previous.m_element;
   }

   /**
    * Removes the first element from this list.
    * 
    * @return         The first element.
    */
   public ThreadPoolTaskAggregate removeFirst()
   {
      // On an empty list m_header.m_next is the header itself, so remove throws
      // NoSuchElementException.
      ThreadPoolTaskAggregate first = m_header.m_next.m_element;
      remove(m_header.m_next);
      return first;
   }

   /**
    * Removes the last element from this list.
    * 
    * @return         The last element.
    */
   public ThreadPoolTaskAggregate removeLast()
   {
      ThreadPoolTaskAggregate last = m_header.m_previous.m_element;
      remove(m_header.m_previous);
      return last;
   }

   /**
    * Appends the specified element to the end of this list.
    * 
    * @param e        The element to append.
    */
   public void addLast(Entry e)
   {
      addBefore(e, m_header);
   }

   /**
    * Returns the number of elements in the list.
    * 
    * @return         The number of elements in the list.
    */
   public int size()
   {
      return m_size;
   }

   /**
    * Tells if this list is empty.
    * 
    * @return         True if this list is empty.
    */
   public boolean isEmpty()
   {
      // Uses the links rather than m_size. Both agree because only addBefore and remove(Entry)
      // change either.
      return (m_header.m_next == m_header) ? true : false;
   }

   /**
    * Searches for and removes an element if found.
    * 
    * @param o        The element to remove.
    * @return         True if the element was removed.
    */
   public boolean remove(ThreadPoolTaskAggregate o)
   {
      // Matches by identity (==), not equals.
      for (Entry e = m_header.m_next; e != m_header; e = e.m_next)
      {
         if (e.m_element == o)
         {
            remove(e);
            return true;
         }
      }

      return false;
   }

   /**
    * Inserts a new element into the list.
    * 
    * @param newEntry The new element to insert.
    * @param otherEntry The entry before which the new element should be added.
    */
   private Entry addBefore(Entry newEntry, Entry otherEntry)
   {
      // The entry must be detached first. An entry already in any list, including this one,
      // throws. moveTo detaches it before adding.
      if (newEntry.m_list != null)
         throw new IllegalArgumentException();
      newEntry.m_next = otherEntry;
      newEntry.m_previous = otherEntry.m_previous;
      newEntry.m_previous.m_next = newEntry;
      newEntry.m_next.m_previous = newEntry;
      newEntry.m_list = this;
      m_size++;
      return newEntry;
   }

   /**
    * Removes an entry from the list.
    * 
    * @param e The entry to remove from the list.
    */
   public void remove(Entry e)
   {
      if (e == m_header)
      {
         throw new NoSuchElementException();
      }
      // An entry owned by another list is rejected, so this list's m_size cannot be decremented
      // for it.
      if (e.m_list != this)
      {
         throw new NoSuchElementException("Entry belongs to a different list");
      }

      e.m_previous.m_next = e.m_next;
      e.m_next.m_previous = e.m_previous;
      // Clearing the links and the owner lets the entry be added to a list again.
      e.m_previous = null;
      e.m_next = null;
      e.m_list = null;
      m_size--;
   }

   /**
    * Returns the index of the specified element.
    * 
    * @param o        The element to look for.
    * @return         The index or -1 if not found.
    */
   public int indexOf(ThreadPoolTaskAggregate o)
   {
      int index = 0;

      for (Entry e = m_header.m_next; e != m_header; e = e.m_next)
      {
         if (e.m_element == o)
         {
            return index;
         }

         index++;
      }

      return -1;
   }

   /**
    * An entry per owner aggregator for this aggregate.
    *
    */
   final static class Entry
   {
      /**
       * The element for this entry.
       */
      final ThreadPoolTaskAggregate m_element;

      /**
       * Its owner list.
       */
      private ThreadPoolTaskAggregateList m_list;

      /**
       * Next element in the list.
       */
      private Entry m_next;

      /**
       * Previous element in the list.
       */
      private Entry m_previous;

      /**
       * Constructs a new entry.
       * 
       * @param element
       */
      public Entry(ThreadPoolTaskAggregate element)
      {
         m_element = element;
      }

      /**
       * Requests this element to be added to another list - removing from its original
       * list in the process.
       * 
       * @param newList
       */
      public void moveTo(ThreadPoolTaskAggregateList newList)
      {
         ThreadPoolTaskAggregateList oldList = m_list;

         // Moving to its current list does nothing, so the entry keeps its position instead of
         // going to the end.
         if (newList != oldList)
         {
            if (oldList != null)
            {
               oldList.remove(this);
            }

            // The entry is always appended at the end of the new list.
            newList.addLast(this);
         }
      }
   };
};
