/*
 * Object pool whose acquire and release each run inside one shared lock, so threads can share it;
 * the capacity caps how many released objects are held.
 */
package app.util;

import androidx.core.util.Pools;

public final class SynchronizedBuffer extends Pools.SimplePool{
  public final Object lock=new Object();
  public SynchronizedBuffer(int capacity) {
    super(capacity);
  }
  @Override
  public final Object acquire() {
    synchronized(lock) {return(super.acquire());}
  }
  @Override
  public final boolean release(Object el) {
    synchronized(lock) {return(super.release(el));}
  }
}
