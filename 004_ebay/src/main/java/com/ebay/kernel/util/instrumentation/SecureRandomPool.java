package com.ebay.kernel.util.instrumentation;

import java.security.SecureRandom;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicReference;

/**
 *  Pool of seeded SecureRandom instances shared between threads, so that
 *  concurrent callers do not contend on a single instance.
 */
public class SecureRandomPool {

   /**
    * Size of the seed.
    *
    */
   private static final int SEED_SIZE = 20;

   /**
    * FIRST Instance.
    */
   private final AtomicReference<SecureRandomHolder> m_firstInstance
           = new AtomicReference<>(new SecureRandomHolder());

   /**
    * POOLED Instance list of SecureRandomHolder.
    */
   private final ConcurrentLinkedDeque<SecureRandomHolder> m_pooledInstances
           = new ConcurrentLinkedDeque<>();

   /**
    * SINGLETON Instance.
    */
   private static final SecureRandomPool INSTANCE = new SecureRandomPool();

   /**
    * private constructor.
    */
   private SecureRandomPool() {
   }

   /**
    *
    * @return SecureRandomPool
    */
   public static SecureRandomPool getInstance() {
      return INSTANCE;
   }

   /**
    * Fills the given array with random bytes; does nothing for null or empty arrays.
    *
    * @param bytes bytes
    */
   public void nextBytes(final byte[] bytes) {
      // Null or empty input returns early without borrowing a holder.
      if (bytes == null || bytes.length == 0) {
         return;
      }

      // first try to get an instance from FIRST.
      boolean returnToList = false;
      // getAndSet(null) hands the first instance to exactly one thread; any others racing here see
      // null and go to the deque.
      SecureRandomHolder idgen = m_firstInstance.getAndSet(null);
      // Once the first slot is taken, callers fall back to the deque and only build a new holder
      // when that is empty too.
      if (idgen == null) {
         // could not get it from FIRST. try to get it from pool.
         returnToList = true;
         idgen = m_pooledInstances.poll();

         if (idgen == null) {
            // we can't even get it from pool
            // create a new one.
            idgen = new SecureRandomHolder();
         }
      }

      // The finally block returns the holder even when nextBytes throws, so holders are not
      // dropped from the pool.
      try {
         idgen.nextBytes(bytes);
      } finally {
         if (returnToList) {
            m_pooledInstances.add(idgen);
         } else {
            // Only the thread that took the first instance puts it back, so the slot is never
            // overwritten by another holder.
            m_firstInstance.set(idgen);
         }
      }
   }

   /**
    * Holder instance of SecureRandom.
    *
    */
   private static class SecureRandomHolder {
      /**
       * SecureRandom instance.
       */
      private final SecureRandom m_random;

      /**
       * Initialize the SecureRandom.
       */
      private SecureRandomHolder() {
         m_random = new SecureRandom();
         seed();
      }

      /**
       * Generates a seed and reseeds the SecureRandom with it.
       */
      private void seed() {
         // generateSeed may block while the platform gathers entropy, so creating a holder can be
         // slow; holders are reused for this reason.
         final byte[] seed = m_random.generateSeed(SEED_SIZE);
         m_random.setSeed(seed);
      }

      /**
       * get nextBytes() method from SecureRandom.
       *
       * @param bytes bytes
       */
      private void nextBytes(final byte[] bytes) {
         m_random.nextBytes(bytes);
      }
   }
}
