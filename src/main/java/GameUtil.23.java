import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameUtil extends Canvas implements Runnable, Offsets
{

	public static Graphics screenGraphics = null;
	
	private static int[] heights;

	private String labels2[];

	private static boolean effectsEnabled = true;

	private byte cheatPos;

	static boolean dirty;
	static int lastWidth;
	static int lastHeight;

	// Clips a (possibly rotated / mirrored) pixel block against the clip rectangle of g
	// and blends it into dest; returns src if something was blended, else dest.
    static final int[] blitClipped(Graphics g, int[] dest, int[] src, int dx, int dy, int dw, int dh, int trans, boolean links, boolean rechts, boolean skalieren)
	{
		int srcX = 0;
		int srcY = 0;
		int srcWidth = dw;
		int srcHeight = dh;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Trans bit 4 swaps the block's axes, so the clip test uses the rotated width and height.
		if ((trans & 4) != 0)
		{
			srcWidth = dh;
			srcHeight = dw;
		}
		int w = srcWidth;
		int h = srcHeight;
		if (dy + h > clipY + clipHeight)
		{
			h = (clipY + clipHeight) - dy;
		}
		if (dx + w > clipX + clipWidth)
		{
			w = (clipX + clipWidth) - dx;
		}
		if (dx < clipX)
		{
			srcX = clipX - dx;
			w = srcWidth - srcX;
			dx = 0;
		}
		if (dy < clipY)
		{
			srcY = clipY - dy;
			h = srcHeight - srcY;
			dy = 0;
		}

		if (srcWidth <= 0 || w <= 0) return dest;
		if (srcHeight <= 0 || h <= 0) return dest;

		if (skalieren)
		{
			if (effectsEnabled)
			{
				readPixels(null, src, 0, w, dx, dy, w, h);
			}
		}
		// spread the clipped rows back to their positions in the full-size block
		if (w != srcWidth || h != srcHeight)
		{
			// Runs bottom-up because each packed row of width w moves to an equal or higher index
			// at stride srcWidth, so copying top-down would overwrite rows not yet moved.
			for (int y = h - 1; y >= 0; y--)
			{
				System.arraycopy(src, y * w, src, srcX + (srcY + y) * srcWidth, w);
			}
		}
		if ((trans & 4) != 0)
		{
			int srcStartX = 0;
			int srcEndX = srcHeight;
			int srcDeltaX = 1;
			if ((trans & 1) != 0)
			{
				srcStartX = srcHeight - 1;
				srcEndX = -1;
				srcDeltaX = -1;
			}
			int srcStartY = srcWidth - 1;
			int srcDeltaY = -srcHeight;
			int srcEndY = (srcWidth - 1) * srcHeight;
			if ((trans & 2) != 0)
			{
				srcDeltaY = srcHeight;
				srcEndY = 0;
			}
			if (links)
			{
				blendAdditive(dest, srcStartX, srcEndY, srcDeltaX, src, srcStartX, srcDeltaX, srcEndX, srcStartY, srcDeltaY);
			}
			if (rechts)
			{
				blendMultiply(dest, srcStartX, srcEndY, srcDeltaX, src, srcStartX, srcDeltaX, srcEndX, srcStartY, srcDeltaY);
			}
		}
		else
		{
			int srcStartX = 0;
			int srcEndX = srcHeight;
			int srcDeltaX = 1;
			if ((trans & 2) != 0)
			{
				srcStartX = srcHeight - 1;
				srcEndX = -1;
				srcDeltaX = -1;
			}
			int srcStartY = srcWidth - 1;
			int srcDeltaY = 1;
			int srcEndY = 0;
			if ((trans & 1) != 0)
			{
				srcDeltaY = -1;
				srcEndY = srcWidth - 1;
			}
			int rowStep = srcDeltaX * dw;
			int rowStart = srcStartX * dw;
			if (links)
			{
				blendAdditive(dest, rowStart, srcEndY, rowStep, src, srcStartX, srcDeltaX, srcEndX, srcStartY, srcDeltaY);
			}
			if (rechts)
			{
				blendMultiply(dest, rowStart, srcEndY, rowStep, src, srcStartX, srcDeltaX, srcEndX, srcStartY, srcDeltaY);
			}
		}
		lastWidth = srcWidth;
		lastHeight = srcHeight;
		dirty = false;
		return src;
}

	public static void fillGradientRect(int x, int y, int w, int h, int color1, int color2, int direction)
	{
		int r1 = (color1 >> 16) & 0xff;
		int g1 = (color1 >> 8) & 0xff;
		int b1 = color1 & 0xff;
		int r2 = (color2 >> 16) & 0xff;
		int g2 = (color2 >> 8) & 0xff;
		int b2 = color2 & 0xff;
		int r = r2 - r1;
		int g = g2 - g1;
		int b = b2 - b1;
		
		int i;
		// w and h become inclusive end coordinates; e.g. x=10, w=11 gives 20, so 11 lines are
		// drawn.
		w += x - 1;
		h += y - 1;

		// Colours are kept in 16.16 fixed point; with red going 255 to 0 over 11 lines, each step
		// adds (-255<<16)/10, about -25.5.
		r1 <<= 16;
		g1 <<= 16;
		b1 <<= 16;

		// Direction 4 starts color1 at the right edge, 8 at the left, 16 at the bottom, 32 at the
		// top.
		if (direction == 4)
		{
			i = (r <<= 16) / (w - x);
			int j = (g <<= 16) / (w - x);
			int k = (b <<= 16) / (w - x);
			for (int n = w; n >= x; n--)
			{
				screenGraphics.setColor(0xff000000 | (r1 >> 16 << 16) | (g1 >> 16 << 8) | b1 >> 16);
				drawLine(screenGraphics, n, y, n, h);
				r1 += i;
				g1 += j;
				b1 += k;
			}
		}
		else if (direction == 8)
		{
			i = (r <<= 16) / (w - x);
			int j = (g <<= 16) / (w - x);
			int k = (b <<= 16) / (w - x);
			for (int n = x; n <= w; n++)
			{
				screenGraphics.setColor(0xff000000 | (r1 >> 16 << 16) | (g1 >> 16 << 8) | b1 >> 16);
				drawLine(screenGraphics, n, y, n, h);
				r1 += i;
				g1 += j;
				b1 += k;
			}
		}
		else if (direction == 16)
		{
			i = (r <<= 16) / (h - y);
			int j = (g <<= 16) / (h - y);
			int k = (b <<= 16) / (h - y);
			for (int n = h; n >= y; n--)
			{
				screenGraphics.setColor(0xff000000 | (r1 >> 16 << 16) | (g1 >> 16 << 8) | b1 >> 16);
				drawLine(screenGraphics, x, n, w, n);
				r1 += i;
				g1 += j;
				b1 += k;
			}
		}
		else if (direction == 32)
		{
			i = (r <<= 16) / (h - y);
			int j = (g <<= 16) / (h - y);
			int k = (b <<= 16) / (h - y);
			for (int n = y; n <= h; n++)
			{
				screenGraphics.setColor(0xff000000 | (r1 >> 16 << 16) | (g1 >> 16 << 8) | b1 >> 16);
				drawLine(screenGraphics, x, n, w, n);
				r1 += i;
				g1 += j;
				b1 += k;
			}
		}
	}

	// Fills an ARGB gradient into the shared pixel buffer and draws it in bands
	private static void fillGradientBands(int x, int y, int w, int h, int color1, int color2, int direction)
	{
		int steps = 240;
		int extent = h;
		
		// Horizontal gradients use one step per column across the 240-wide band; vertical ones use
		// one step per row, with each chunk row holding the same colour.
		if (direction == 16 || direction == 32)
		{
			steps = h;
			extent = 240;
		}

		// Swapping the colours makes directions 4 and 16 run opposite to 8 and 32, since the
		// buffer is always filled from index 0.
		if (direction == 4 || direction == 16)
		{
			int i = color1;
			color1 = color2;
			color2 = i;
		}

		int[] chunk = GameImage.getPixelBuffer((int[]) null);
		// n is the number of rows (or columns) per chunk, limited so steps times n fits the shared
		// buffer.
		int n = (extent < chunk.length / steps) ? extent : chunk.length / steps;

		int a1 = color1 >>> 24;
		int r1 = (color1 >> 16) & 0xff;
		int g1 = (color1 >> 8) & 0xff;
		int b1 = color1 & 0xff;
		int a2 = color2 >>> 24;
		int r2 = (color2 >> 16) & 0xff;
		int g2 = (color2 >> 8) & 0xff;
		int b2 = color2 & 0xff;

		// Dividing by steps - 1 makes the last band reach color2.
		steps -= 1;
		int da = ((a2 - a1) << 16) / steps;
		int dr = ((r2 - r1) << 16) / steps;
		int dg = ((g2 - g1) << 16) / steps;
		int db = ((b2 - b1) << 16) / steps;
		steps += 1;

		int iA = a1 << 16;
		int iR = r1 << 16;
		int iG = g1 << 16;
		int iB = b1 << 16;

		int pos = 0, inc1, inc2;
		if (direction == 4 || direction == 8)
		{
			inc1 = 240;
			// The chunk is filled column by column: after n writes at stride 240, pos has advanced
			// n*240, so inc2 moves back to the top of the next column.
			inc2 = -(n * 240) + 1;
		}
		else
		{
			inc1 = 1;
			inc2 = 0;
		}

		for (int j = 0; j < steps; j++)
		{
			int n2 = n;
			while (--n2 >= 0)
			{
				chunk[pos] = color1;
				pos += inc1;
			}

			iA += da;
			iR += dr;
			iG += dg;
			iB += db;
			// This repacks the integer parts of the 16.16 channels into ARGB; the first band keeps
			// the unchanged color1.
			color1 = (iA << 8) & 0xff000000 | iR & 0xff0000 | (iG >> 8) & 0xff00 | (iB >> 16) & 0xff;
			pos += inc2;
		}

		if (direction == 4 || direction == 8)
		{
			while (extent > 0)
			{
				int n2 = (n < extent) ? n : extent;
				drawPixels(screenGraphics, chunk, 0, 240, 0, y, 240, n2, true, true, 0, -1, true);
				y += n;
				extent -= n;
			}
		}
		else if (direction == 16 || direction == 32)
		{
			while (extent > 0) {
				int n2 = (n < extent) ? n : extent;
				drawPixels(screenGraphics, chunk, 0, n, x, y, n2, h, true, true, 0, -1, true);
				x += n;
				extent -= n;
			}
		}
	}

	// Anti-aliased line: each step draws two pixels whose alpha is split by the sub-pixel position
	private static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int argbLow, int col1, int col2)
	{
		if (Math.abs(x2 - x1) > Math.abs(y2 - y1))
		{
			if (x2 < x1)
			{
				int i = x1;x1 = x2;x2 = i;
				i = y1;y1 = y2;y2 = i;
				i = col1;col1 = col2;col2 = i;
			}
			int k = (x2 - x1);
			int l = (y2 - y1);
			int i1 = (k != 0) ? ((l << 16) / k) : 0;

			// The slope is 16.16, and the fractional part k4 splits coverage between the pixel
			// pair.
			int y3 = (y1 << 16) + i1;
			int alphaStep = (k != 0) ? (((col2 - col1) << 16) / k) : 0;
			int[] buffer = GameImage.getPixelBuffer((int[]) null);
			int alpha = col1 << 16;

			// The endpoint x2 itself is not drawn.
			for (int x3 = x1; x3 < x2; x3++)
			{
				int j4 = y3 >> 16;
				int k4 = y3 & 65535;
				y3 += i1;
				// A weight of 0..255 times the 16.16 alpha leaves the new alpha byte in the top
				// bits, e.g. 255 * (255<<16) gives 254. argbLow is expected to leave the top byte
				// clear.
				buffer[0] = (((65535 - k4) >> 8) * alpha & 0xff000000) | argbLow;
				buffer[1] = ((k4 >> 8) * alpha & 0xff000000) | argbLow;

				drawPixels(g, buffer, 0, 1, x3, j4, 1, 2, true, true, 0, -1, true);

				alpha += alphaStep;
			}

		}
		else
		{
			if (y2 < y1)
			{
				int j = x1;x1 = x2;x2 = j;
				j = y1;y1 = y2;y2 = j;
				j = col1;col1 = col2;col2 = j;
			}
			int k = (x2 - x1);
			int l = (y2 - y1);
			int i1 = (l != 0) ? ((k << 16) / l) : 0;

			int x3 = (x1 << 16) + i1;
			int alphaStep = (l != 0) ? (((col2 - col1) << 16) / l) : 0;
			int alpha = col1 << 16;
			int[] buffer = GameImage.smallBuffer;

			for (int y3 = y1; y3 < y2; y3++)
			{
				int j4 = x3 >> 16;
				int k4 = x3 & 65535;
				x3 += i1;
				buffer[0] = (((65535 - k4) >> 8) * alpha & 0xff000000) | argbLow;
				buffer[1] = ((k4 >> 8) * alpha & 0xff000000) | argbLow;

				drawPixels(g, buffer, 0, 2, j4, y3, 2, 1, true, true, 0, -1, true);

				alpha += alphaStep;
			}

		}

	}


}
