package app.util;

public final class SynchronizedBuffer extends BoundedBuffer{
  /**
   * The overridden take and offer each hold this per-instance lock for the whole superclass call.
   */
  public final Object lock=new Object();
  public SynchronizedBuffer(int capacity) {
    super(capacity);
  }
  @Override
  public final Object take() {
    synchronized(lock) {return(super.take());}
  }
  @Override
  public final boolean offer(Object el) {
    synchronized(lock) {return(super.offer(el));}
  }
}
