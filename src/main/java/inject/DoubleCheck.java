/*
 * Wraps a provider so that, once a call to its get completes, that result is cached and returned
 * by every later call. A private sentinel marks the empty state, so a null result is cached too.
 */
package inject;

import source.InstanceSource;

/**
 * Caches the first object returned by a provider, using double-checked locking.
 */
public final class DoubleCheck implements InstanceSource {

  public static final Object UNINITIALIZED = new Object();

  public volatile Provider provider;
  public volatile Object instance;

  public static InstanceSource create(Provider provider) {
    // Already-cached sources are returned as they are rather than wrapped a second time.
    if ((Object) provider instanceof DoubleCheck) {
      return provider;
    }
    DoubleCheck doubleCheck = new DoubleCheck();
    doubleCheck.instance = UNINITIALIZED;
    doubleCheck.provider = provider;
    return doubleCheck;
  }

  @Override
  public Object get() {
    // The fast path reads the volatile field without taking the lock.
    Object result = instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          result = provider.get();

          // Re-read after the call, because a recursive get during it may already have stored a
          // value. A different value throws.
          Object currentInstance = instance;
          if (currentInstance != UNINITIALIZED && currentInstance != result) {
            throw new IllegalStateException(
                "Scoped provider was invoked recursively returning "
                    + "different results: "
                    + currentInstance
                    + " & "
                    + result
                    + ". This is likely due to a circular dependency.");
          }
          instance = result;

          // Dropped once cached. It is never read again, since instance never goes back to the
          // sentinel.
          provider = null;
        }
      }
    }

    return result;
  }
}
