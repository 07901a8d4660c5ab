/*
 * Value pair of two Rects whose equals and hashCode use both. XOR makes (a, b) and (b, a) hash
 * alike though equals tells them apart, and a null Rect throws in either method.
 */
package app.util;

import android.graphics.Rect;

/**
 * A pair of rectangles.
 */
public final class RectPair {
  public final Rect first,second;
  public RectPair(Rect first, Rect second) {
    this.first=first;
    this.second=second;
  }
  @Override
  public final boolean equals(Object o) {
    if(o instanceof RectPair) {
      final RectPair p=(RectPair)o;
      return p.first.equals(first)&&
        p.second.equals(second);
    }
    return false;
  }
  @Override
  public final int hashCode() {
    int h=first.hashCode()^
          second.hashCode();
    return h;
  }
  @Override
  public final String toString() {
    return "Pair{"+first+" "+second+"}";
  }
}
