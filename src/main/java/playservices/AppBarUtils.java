/*
 * Static helpers that read the type of a TypedArray's first entry and give an AppBarLayout an
 * outline that follows its view bounds.
 */
package playservices;

import android.content.res.TypedArray;
import android.view.ViewOutlineProvider;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarUtils {

    public static int getArrayType(TypedArray arr) {
        return arr.getType(0);
    }

    public static void setBoundsOutlineProvider(AppBarLayout appBar) {
        appBar.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }

}
