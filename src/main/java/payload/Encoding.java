/*
 * Content base type that adds a fixed label and passes the binary flag up.
 */
package payload;

import content.Content;

public abstract class Encoding extends Content
{
	public final String label;

	public Encoding(String label, boolean binary)
	{
		super(binary);
		this.label = label;
	}
}
