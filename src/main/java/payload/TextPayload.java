/*
 * Non-binary content labelled with its format, keeping the bytes returned by ByteArrayUtils.copy.
 */
package payload;

import util.ByteArrayUtils;

public final class TextPayload extends Encoding
{
	public final byte[] bytes;
	public TextPayload(byte[] payload, String format)
	{
		super(format, false);
		bytes = ByteArrayUtils.copy(payload);
	}
}
