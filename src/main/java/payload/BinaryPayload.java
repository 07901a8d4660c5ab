/*
 * Binary content labelled with a file name, keeping the bytes returned by ByteArrayUtils.copy.
 */
package payload;

import util.ByteArrayUtils;

public final class BinaryPayload extends Encoding
{
	public final byte[] bytes;

	public BinaryPayload(byte[] data, String fileName)
	{
		super(fileName, true);
		bytes = ByteArrayUtils.copy(data);
	}
}
