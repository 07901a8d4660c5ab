/*
 * Declares the uniform auto-size text call; supportsAutoSize is true from API level 27.
 */
package view.scroll;

import android.os.Build;

public interface AutoSizeCompat {

	boolean supportsAutoSize = 27 <= Build.VERSION.SDK_INT;

	void setAutoSizeTextTypeUniformWithConfiguration(int autoSizeMinTextSize, int autoSizeMaxTextSize, int autoSizeStepGranularity, int unit);

}
