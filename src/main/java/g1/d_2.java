/*
 * A fixed table of 30 immutable rows. Each row keeps an id, two outer sizes, two inner sizes and a
 * block layout, plus a total computed once from that layout. The constructor adds up, over every
 * entry in the layout's data array, blockCount times the sum of blockSize and the layout's count,
 * and stores the result in g. The rows live in the static array h, and toString prints only the
 * id.
 */
package g1;

import app.dialog.MultiTypeHolder;

import audio.AudioFocusListener;

public final class d_2
{
	/**
	 * Rows are stored in id order, so h[i] has id i + 1. The first 24 rows have equal outer sizes
	 * and equal inner sizes; the last six have differing pairs. Row 24's layout is built from two
	 * listeners instead of a count and one listener.
	 */
	public static final d_2[] h = 
	{ new d_2(1, 10, 10, 8, 8, new MultiTypeHolder(5, new AudioFocusListener(1, 3, 3)))
	, new d_2(2, 12, 12, 10, 10, new MultiTypeHolder(7, new AudioFocusListener(1, 5, 3)))
	, new d_2(3, 14, 14, 12, 12, new MultiTypeHolder(10, new AudioFocusListener(1, 8, 3)))
	, new d_2(4, 16, 16, 14, 14, new MultiTypeHolder(12, new AudioFocusListener(1, 12, 3)))
	, new d_2(5, 18, 18, 16, 16, new MultiTypeHolder(14, new AudioFocusListener(1, 18, 3)))
	, new d_2(6, 20, 20, 18, 18, new MultiTypeHolder(18, new AudioFocusListener(1, 22, 3)))
	, new d_2(7, 22, 22, 20, 20, new MultiTypeHolder(20, new AudioFocusListener(1, 30, 3)))
	, new d_2(8, 24, 24, 22, 22, new MultiTypeHolder(24, new AudioFocusListener(1, 36, 3)))
	, new d_2(9, 26, 26, 24, 24, new MultiTypeHolder(28, new AudioFocusListener(1, 44, 3)))
	, new d_2(10, 32, 32, 14, 14, new MultiTypeHolder(36, new AudioFocusListener(1, 62, 3)))
	, new d_2(11, 36, 36, 16, 16, new MultiTypeHolder(42, new AudioFocusListener(1, 86, 3)))
	, new d_2(12, 40, 40, 18, 18, new MultiTypeHolder(48, new AudioFocusListener(1, 114, 3)))
	, new d_2(13, 44, 44, 20, 20, new MultiTypeHolder(56, new AudioFocusListener(1, 144, 3)))
	, new d_2(14, 48, 48, 22, 22, new MultiTypeHolder(68, new AudioFocusListener(1, 174, 3)))
	, new d_2(15, 52, 52, 24, 24, new MultiTypeHolder(42, new AudioFocusListener(2, 102, 3)))
	, new d_2(16, 64, 64, 14, 14, new MultiTypeHolder(56, new AudioFocusListener(2, 140, 3)))
	, new d_2(17, 72, 72, 16, 16, new MultiTypeHolder(36, new AudioFocusListener(4, 92, 3)))
	, new d_2(18, 80, 80, 18, 18, new MultiTypeHolder(48, new AudioFocusListener(4, 114, 3)))
	, new d_2(19, 88, 88, 20, 20, new MultiTypeHolder(56, new AudioFocusListener(4, 144, 3)))
	, new d_2(20, 96, 96, 22, 22, new MultiTypeHolder(68, new AudioFocusListener(4, 174, 3)))
	, new d_2(21, 104, 104, 24, 24, new MultiTypeHolder(56, new AudioFocusListener(6, 136, 3)))
	, new d_2(22, 120, 120, 18, 18, new MultiTypeHolder(68, new AudioFocusListener(6, 175, 3)))
	, new d_2(23, 132, 132, 20, 20, new MultiTypeHolder(62, new AudioFocusListener(8, 163, 3)))
	, new d_2(24, 144, 144, 22, 22, new MultiTypeHolder(new AudioFocusListener(8, 156, 3), new AudioFocusListener(2, 155, 3)))
	, new d_2(25, 8, 18, 6, 16, new MultiTypeHolder(7, new AudioFocusListener(1, 5, 3)))
	, new d_2(26, 8, 32, 6, 14, new MultiTypeHolder(11, new AudioFocusListener(1, 10, 3)))
	, new d_2(27, 12, 26, 10, 24, new MultiTypeHolder(14, new AudioFocusListener(1, 16, 3)))
	, new d_2(28, 12, 36, 10, 16, new MultiTypeHolder(18, new AudioFocusListener(1, 22, 3)))
	, new d_2(29, 16, 36, 14, 16, new MultiTypeHolder(24, new AudioFocusListener(1, 32, 3)))
	, new d_2(30, 16, 48, 14, 22, new MultiTypeHolder(28, new AudioFocusListener(1, 49, 3)))
	};
	
	/**
	 * a through e copy the constructor's first five arguments in order; g is derived and not
	 * passed in.
	 */
	public final int
		a,
		b,
		c,
		d,
		e,
		g;
	
	/**
	 * The layout whose data array drives g; the constructor stores the reference it was given.
	 */
	public final MultiTypeHolder f;

	public d_2(int profileId, int profileWidth, int profileHeight, int profileInnerWidth, int profileInnerHeight, final MultiTypeHolder layout)
	{
		a = profileId;
		b = profileWidth;
		c = profileHeight;
		d = profileInnerWidth;
		e = profileInnerHeight;
		this.f = layout;
		
		int totalBits = 0;
		// The cast requires layout.data to be an AudioFocusListener array; any other array type
		// throws ClassCastException.
		for (AudioFocusListener entry : (AudioFocusListener[]) layout.data)
		{
			// Each entry adds blockCount × (blockSize + count). For example, count 5 with one
			// entry of blockCount 1 and blockSize 3 gives 8, and count 42 with blockCount 2 and
			// blockSize 102 gives 288.
			totalBits += entry.blockCount * (entry.blockSize + layout.count);
		}
		g = totalBits;
	}
	
	@Override
	public final String toString()
	{
		// Prints only a, and every row in h has a distinct id.
		return String.valueOf(a);
	}
}
