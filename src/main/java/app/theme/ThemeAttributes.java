/*
 * Reads four theme attributes from a Context once, at construction, and keeps them with the screen
 * density as immutable public fields. Each attribute is looked up through
 * AppUtils.resolveThemeAttribute, and a null result becomes 0, or false for the enabled flag.
 */
package app.theme;

import app.util2.AppUtils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Captures theme-backed visual attributes for UI rendering.
 */
public final class ThemeAttributes {
  /**
   * Math.round returns a long that the cast narrows; 5.1000000000000005 rounds to 5.
   */
  public static final int DEFAULT_SPACING=
    (int)Math.round(5.1000000000000005);
  public final int cornerRadius;
  public final int highlightColor;
  public final int strokeWidth;
  public final float density;
  public final boolean enabled;

  /**
   * Constructs a ThemeAttributes.
   */
  public ThemeAttributes(Context ctx) {
    final TypedValue tvEnabled=
      AppUtils.resolveThemeAttribute(
        ctx,2130968964
      );
    // True only when the resolved value is typed as a boolean and its data is nonzero; a null
    // lookup or any other value type gives false.
    boolean enabled=(tvEnabled!=null)&&(
      (tvEnabled.type==TypedValue.TYPE_INT_BOOLEAN)&&
      (tvEnabled.data!=0)
    );
    TypedValue tv;
    tv=AppUtils.resolveThemeAttribute(
      ctx,2130968963);
    int cornerRadius=(tv!=null)?tv.data:0;
    tv=AppUtils.resolveThemeAttribute(
      ctx,2130968962);
    int highlightColor=(tv!=null)?tv.data:0;
    tv=AppUtils.resolveThemeAttribute(
      ctx,2130968839);
    int strokeWidth=(tv!=null)?tv.data:0;
    float density=
      ctx.getResources().getDisplayMetrics().density;
    this.enabled=enabled;
    this.cornerRadius=cornerRadius;
    this.highlightColor=highlightColor;
    this.strokeWidth=strokeWidth;
    this.density=density;
  }
}
