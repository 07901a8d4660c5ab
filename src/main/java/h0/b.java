/*
 * Reads and writes keyed blocks in an Android Parcel, each block starting with an int size and an
 * int key. h opens a new block, first patching the size of the block opened before it, and records
 * block starts in d. e advances j block by block through the region from f to g until it finds the
 * requested key. a returns a child over the region from the current position, sharing the three
 * caches and extending the indent by two spaces.
 */
package h0;

import text.StringFormat;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class b extends a_2
{
	public final Parcel e;
	public final int f;
	public final int g;
	public int j;
	public final String h;
	public final SparseIntArray d;
	public int i;                          // dictionary key of the currently open entry (-1 if none)
	public int k;

	public b(Parcel parcel)
	{
		this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new n.b(), new n.b(), new n.b());
	}

	public b(
		Parcel parcel,
		int start,
		int end,
		String indent,
		n.b byteDecoderCache,
		n.b base64DecoderCache,
		n.b base64UrlDecoderCache)
	{
		super(byteDecoderCache, base64DecoderCache, base64UrlDecoderCache);
		this.d = new SparseIntArray();
		this.i = -1;
		this.k = -1;
		this.e = parcel;
		this.f = start;
		this.g = end;
		j = start;
		this.h = indent;
	}

	@Override
	public final b a()
	{
		Parcel p = this.e;
		int startPosition = p.dataPosition();
		int limitPosition = j;
		// When j is still at f, the child's limit falls back to g, the end of this whole region.
		if (limitPosition == f) limitPosition = g;
		String newIndent = StringFormat.concat(new StringBuilder(), h, "  ");
		
		n.b b1 = b;
		n.b c = this.c;
		
		return new b(p, startPosition, limitPosition, newIndent, a, b1, c);
	}

	@Override
	public final boolean e(int key)
	{
		while (j < g)
		{
			int currentKey = this.k;
			
			if (currentKey == key) return true;

			// Keys are compared as decimal strings, so the scan stops once the current key sorts
			// after the requested one; "10" sorts before "9", so a search for 9 moves on past key
			// 10.
			if (String.valueOf(currentKey).compareTo(String.valueOf(key)) > 0) return false;

			int entryPosition = j;
	
			Parcel p = this.e;
			p.setDataPosition(entryPosition);
			// The size read here covers its own header too, because j advances by exactly this
			// size from the size int.
			int blockSize = p.readInt();
			this.k = p.readInt();
			j = j + blockSize;
		}

		// After the region runs out, k still holds the key of the last header read.
		return k == key;
	}
	
	
	@Override
	public final void h(int key)
	{
		int openKey = this.i;
		
		SparseIntArray offsets = this.d;
		
		Parcel p = this.e;
		
		if (openKey >= 0)
		{
			// Patch the reserved block-size int of the previously opened entry.
			int blockStart = offsets.get(openKey);
			int current = p.dataPosition();
			p.setDataPosition(blockStart);
			// Stores the distance from the block's size int to the current write position; a block
			// opened at 100 and closed at 124 stores 24.
			p.writeInt(current - blockStart);
			p.setDataPosition(current);
		}
		
		this.i = key;
		// Recorded before the header is written, so the offset points at the size placeholder that
		// the next call to h patches.
		offsets.put(key, p.dataPosition());
		p.writeInt(0); // placeholder for block size, patched in later
		p.writeInt(key);
	}
}
