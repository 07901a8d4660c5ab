/*
 * Text view transformation that displays text in upper case, using the locale read from the
 * context's configuration at construction; the view's own text is not changed.
 */
package textcase;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

public final class UpperCaseTransformation implements TransformationMethod
{
	public final Locale locale;

	public UpperCaseTransformation(Context context)
	{
		// Read once, so a later locale change does not affect this instance.
		locale = context.getResources().getConfiguration().locale;
	}

	@Override
	public final CharSequence getTransformation(final CharSequence source, View view)
	{
		// Null input gives null; any styling spans in source are lost through toString.
		if (source != null)
		{
			return source.toString().toUpperCase(locale);
		}

		return null;
	}

	/**
	 * Does nothing, so the text looks the same whether focused or not.
	 */
	@Override
	public final void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect)
	{
	}
}
