import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameUtil extends Canvas implements Runnable, Offsets {

	private String[] labels2;
	private static int[] lookupTable;
	private static String hintText;
	private byte[] rawData;

	// ---- entities ----
	private Actor[][] doorActors;
	private int camTargetX;
	private int camTargetY;
	private int camStepX;

	static Image checkImage;
	static int layoutY;
	static int screenHeight = 320;

	// ---- string table ----
	private static int bytesRead = 0;
	private static int stringCount;
	private static String encodingName = "UTF-8";
	private static byte[] stringData;
	private static int[] stringOffsets;
	private static String[] stringCache;

	// ---- record store ----
	private static RecordStore recordStore;

	// ---- overlays / tint ----
	private static int tintColor;
	private static int[] tintTable;
	private static boolean effectsEnabled = true;

	// ---- pixel effects ----
	static int effectMask;
	static boolean dirty;
	static int lastWidth;
	static int lastHeight;
	private static int cachedMask;

	// ---- little-endian readers ----
	private static int readUnsignedShort(InputStream in) throws IOException {
		// Low byte first: bytes 0x34 then 0x12 give 0x1234.
		return (readCount(in) & 255) | (readCount(in) & 255) << 8;
	}

	private static int readInt(InputStream in) throws IOException {
		// Little-endian, so bytes 01 00 00 80 give 0x80000001; a top byte of 0x80 or more makes
		// the result negative.
		return (readCount(in) & 255) | (readCount(in) & 255) << 8
			 | (readCount(in) & 255) << 16 | (readCount(in) & 255) << 24;
	}

	// ---- blocking read ----
	// Fills the buffer from index 0; off is not applied.
	private static int readFully(InputStream in, byte[] b, int off, int len) {
		int totalRead = 0, remaining = len;
		try {
			while (remaining > 0) {
				int r = in.read(b, totalRead, remaining);
				totalRead += r;
				remaining -= r;
			}
		} catch (Exception e) {}
		bytesRead += len;
		return len;
	}

	// ---- string table ----
	private static int readStringTable(InputStream in) {
		try {
			stringCount = readInt(in);
			// Entry 0 stays 0, so string i spans stringOffsets[i] up to stringOffsets[i + 1], and
			// the last entry is the total byte length.
			stringOffsets = new int[stringCount + 1];
			for (int i = 1; i < stringCount + 1; i++)
				stringOffsets[i] = readInt(in);
			stringData = new byte[stringOffsets[stringCount]];
			readFully(in, stringData, 0, stringData.length);
		} catch (Exception e) {}
		// Reports 4 bytes for the count, 4 per stored offset, plus the text; 3 strings of 10 bytes
		// in all give 4 * 4 + 10 = 26.
		return 4 * (stringCount + 1) + stringData.length;
	}

	private static String getString2(int i) {
		// Once the cache exists the offsets and bytes are no longer consulted.
		if (stringCache != null) return stringCache[i];
		try {
			int len = stringOffsets[i + 1] - stringOffsets[i];
			// A zero-length entry yields null, not an empty string.
			return len == 0 ? null
				: new String(stringData, stringOffsets[i], len, encodingName);
		} catch (Exception e) { return null; }
	}

	private static void releaseStrings() {
		// All strings are decoded before the byte data is dropped; after this only the cache can
		// serve lookups.
		String[] arr = new String[stringCount];
		for (int i = 0; i < stringCount; i++) arr[i] = getString2(i);
		stringCache = arr;
		stringOffsets = null;
		stringData = null;
		System.gc();
	}

	private static void clearStringCache() {
		if (stringCache != null) {
			for (int i = 0; i < stringCount; i++) stringCache[i] = null;
			stringCache = null;
		}
		stringCount = 0;
		stringData = null;
		stringOffsets = null;
	}

	// ---- record store helpers ----
	private static void closeRecordStore() {
		if (recordStore == null) return;
		try { recordStore.closeRecordStore(); } catch (RecordStoreException e) {}
		recordStore = null;
	}

	private static void openRecordStore(String name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(name, true);
	}

	private static byte[] readRecord(String name) {
		byte[] data = null;
		try {
			// Only record ID 1 is used, and the store is created if it does not exist.
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0)
				data = recordStore.getRecord(1);
		} catch (RecordStoreException e) {
			new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
		}
		// Closed on every path, so each call opens the store afresh.
		closeRecordStore();
		return data;
	}

	// Writes from index 0 of buf; offset is not applied.
	private static void writeRecord(String name, byte[] buf, int offset, int len) {
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, buf, 0, len);
			else
				recordStore.addRecord(buf, 0, len);
		} catch (RecordStoreException e) {}
		closeRecordStore();
	}

	// ---- tint / overlay ----
	public static void fillTintTable(int color) {
		// Refilling is skipped when the colour is unchanged; the 256 entries make one 16x16 tile.
		if (color == tintColor && tintTable != null) return;
		tintColor = color;
		if (tintTable == null) tintTable = new int[256];
		int i = 256;
		while (i > 0) tintTable[--i] = color;
	}

	public static void drawTintedClip(Graphics g, int x, int y, int w, int h) {
		int cx = g.getClipX(), cy = g.getClipY();
		int cw = g.getClipWidth(), ch = g.getClipHeight();
		// Intersects the rectangle with the current clip; with clip 0,0,240,320 and x = -10, w =
		// 30 this gives visX 0 and visW 20.
		int visX = x > cx ? x : cx;
		int visY = y > cy ? y : cy;
		int visW = (x + w < cx + cw ? x + w : cx + cw) - visX;
		int visH = (y + h < cy + ch ? y + h : cy + ch) - visY;
		if (visW <= 0 || visH <= 0) return;

		setClipRect(g, visX, visY, visW, visH, true, screenHeight);
		// Under 256 pixels the table covers the whole area in one call; larger areas are drawn in
		// 16x16 tiles, and the clip set above trims tiles that run past the right or bottom edge.
		if (visW * visH < 256) {
			drawTransformedRGB(g, tintTable, 0, visW, visX, visY, visW, visH, true, true, 0, -1, true);
		} else {
			int endX = visX + visW;
			int endY = visY + visH;
			for (int tx = visX; tx < endX; tx += 16)
				for (int ty = visY; ty < endY; ty += 16)
					drawTransformedRGB(g, tintTable, 0, 16, tx, ty, 16, 16, true, true, 0, -1, true);
		}
		// Restores the caller's clip.
		setClipRect(g, cx, cy, cw, ch, true, screenHeight);
	}

	static void drawRectBorder(Graphics g, int x, int y, int w, int h, int color) {
		// The top byte is used as the alpha at both ends of each line, so the border has an even
		// alpha.
		int alpha = color >>> 24, rgb = color & 0xffffff;
		drawGradientLine(g, x + 1, y,     x + w, y,     rgb, alpha, alpha);
		drawGradientLine(g, x,     y,     x,     y + h, rgb, alpha, alpha);
		drawGradientLine(g, x + w, y + h, x + w, y,     rgb, alpha, alpha);
		drawGradientLine(g, x + w + 1, y + h, x,     y + h, rgb, alpha, alpha);
	}

	/** Additive colour blend (saturating) */
	private static final void blendAdditive(int[] src, int srcRow, int srcCol, int rowStride,
			int[] dst, int rowStart, int rowStep, int rowEnd, int lastCol, int colStep) {
		int dstIdx = 0;
		for (int row = rowStart; row != rowEnd; row += rowStep) {
			int srcIdx = srcRow + srcCol;
			// dst is written in order from 0 whatever the row direction, while src advances by
			// colStep, so mirrored reads use a negative step.
			for (int col = lastCol; col >= 0; col--) {
				int s = src[srcIdx], d = dst[dstIdx];
				// Channels are added in place and capped at their own mask; red 0xC00000 +
				// 0x800000 = 0x1400000 is capped to 0xff0000. The result is always opaque.
				int r = (s & 0xff0000) + (d & 0xff0000); if (r > 0xff0000) r = 0xff0000;
				int g = (s & 0x00ff00) + (d & 0x00ff00); if (g > 0xff00) g = 0xff00;
				int b = (s & 0x0000ff) + (d & 0x0000ff); if (b > 0xff) b = 0xff;
				dst[dstIdx] = 0xff000000 | r | g | b;
				srcIdx += colStep; dstIdx++;
			}
			srcRow += rowStride;
		}
	}

	/** Multiply-add colour blend (saturating) */
	private static final void blendMultiply(int[] src, int srcRow, int srcCol, int rowStride,
			int[] dst, int rowStart, int rowStep, int rowEnd, int lastCol, int colStep) {
		int dstIdx = 0;
		for (int row = rowStart; row != rowEnd; row += rowStep) {
			int srcIdx = srcRow + srcCol;
			for (int col = lastCol; col >= 0; col--) {
				int s = src[srcIdx], d = dst[dstIdx];
				int sR = (s >> 16) & 0xff, sG = (s >> 8) & 0xff, sB = s & 0xff;
				int dR = (d >> 16) & 0xff, dG = (d >> 8) & 0xff, dB = d & 0xff;
				// r = dR + sR * dR / 64: sR 0 leaves the destination as is, sR 64 doubles it, and
				// dR 100 with sR 128 gives 300, capped at 255.
				int r = (sR * dR >> 6) + dR; if (r > 255) r = 255;
				int g = (sG * dG >> 6) + dG; if (g > 255) g = 255;
				int b = (sB * dB >> 6) + dB; if (b > 255) b = 255;
				dst[dstIdx] = 0xff000000 | (r << 16) | (g << 8) | b;
				srcIdx += colStep; dstIdx++;
			}
			srcRow += rowStride;
		}
	}

	/** Copies the red channel into green and blue, keeping alpha and red */
	final static int toGray(int color) {
		// Only red is kept, so 0x80123456 becomes 0x80121212.
		int g = ((color >> 16 & 0xff) & 0xff) & 0xff;
		return (color & 0xffff0000) | (g << 8) | g;
	}

	/**
	 * Blits an ARGB buffer via drawTransformedRGB; offset is not used.
	 */
	private static final void drawPixelEffect(Graphics g, int[] pixels, int offset, int scanLength,
			int x, int y, int width, int height, boolean useAlpha) {
		drawTransformedRGB(g, pixels, 0, scanLength, x, y, width, height, useAlpha, true, 0, -1, true);
	}

	static final void setEffectFlag(int flag, boolean extra) {
		effectMask |= 1 << flag;
		// While effects are disabled, setting any bit in 0x27f clears all of those bits, including
		// the one just set.
		if (!effectsEnabled && (1 << flag & 0x27f) != 0) effectMask &= ~0x27f;
		// Flags 0 to 4 are also remembered in cachedMask.
		if ((1 << flag & 0x1f) != 0) cachedMask |= 1 << flag;
	}

	static final int[] applyEffects(Graphics g, int[] pixels, int x, int y,
			int w, int h, int flags, boolean skipRotate, boolean multiply) {
		dirty = skipRotate;
		lastWidth = w; lastHeight = h;

		// Flag value 4 swaps width and height before the transform, so everything below works on
		// the turned size recorded in lastWidth and lastHeight.
		if ((effectMask & 0x1d80) != 0) {
			if ((flags & 4) != 0) { lastWidth = h; lastHeight = w; w = lastWidth; h = lastHeight; }
			pixels = ImageSet.transformPixels(pixels, w, h, flags);
		}
		int[] work = ImageSet.obtainBuffer(pixels, w, h);

		if ((effectMask & 0x800) != 0) {
			int mode;
			boolean blend = (mode = ((int[]) null)[0]) == 1 ? false : mode == 2 ? true : multiply;
			if (((int[]) null)[1] == 100 && ((int[]) null)[2] == -1) return pixels;
			int alphaLevel = ((int[]) null)[1], grayLevel = ((int[]) null)[2];
			int total = pixels.length, idx = 0;
			int newW = w * alphaLevel / 100 + 1, newH = h * alphaLevel / 100 + 1;
			if (newW > 0) {
				// batch is how many scaled rows fit in work; a batch is flushed each time it
				// fills.
				int batch = work.length / newW, rowsLeft = batch, runY = y;
				int dxSrc = divFixed(w << 8, newW << 8), dySrc = divFixed(h << 8, newH << 8);
				if (grayLevel < 0) {
					// rows are filled from the end of the buffer and flushed tile by tile, bottom-up
					int dstW = batch * newW;
					// The bottom tile holds the leftover rows and is drawn first; with newH 21 and
					// batch 8 it has 5 rows at y + 16.
					int srcOffAcc = (newW - 1) * dxSrc, tileH = newH - newH / batch * batch;
					if (tileH == 0) tileH = batch;
					int reset = tileH, tileStart = tileH * newW, tileY = y + newH - tileH;
					int sy = newH, syAcc = newH * dySrc;
					while (--sy >= 0) {
						int ty = (((syAcc -= dySrc) >> 8) * w << 8) + srcOffAcc;
						int sx = newW;
						while (--sx >= 0) {
							tileStart--;
							work[tileStart] = pixels[ty >> 8];
							ty -= dxSrc;
						}
						if (--tileH == 0) {
							drawPixelEffect(g, work, 0, newW, x, tileY, newW, reset, skipRotate);
							reset = batch; tileY -= batch; tileH = batch; tileStart = dstW;
						}
					}
				} else {
					if (!blend && !skipRotate) {
						int a8 = grayLevel << 24;
						for (int sy = 0, row0 = 0; sy < newH; sy++, row0 += dySrc) {
							int srcRow = (row0 >> 8) * w;
							for (int sx = 0, acc = 0; sx < newW; sx++, acc += dxSrc) {
								// acc is the source column in 8.8 fixed point; >> 8 takes the
								// whole part.
								int si = srcRow + (acc >> 8);
								// Indexes past the source become transparent.
								if (si < total) work[idx++] = a8 | pixels[si] & 0xffffff;
								else work[idx++] = 0;
							}
							if (--rowsLeft == 0) {
								drawPixelEffect(g, work, 0, newW, x, runY, newW, batch, true);
								runY += batch; rowsLeft = batch; idx = 0;
							}
						}
					} else if (!blend && skipRotate) {
						int a8 = grayLevel << 24;
						for (int sy = 0, row0 = 0; sy < newH; sy++, row0 += dySrc) {
							int srcRow = (row0 >> 8) * w;
							for (int sx = 0, acc = 0; sx < newW; sx++, acc += dxSrc) {
								int si = srcRow + (acc >> 8);
								if (si < total) {
									int rgb;
									// Pixels whose RGB is 0xff00ff become fully transparent.
									if ((rgb = pixels[si] & 0xffffff) != 0xff00ff) work[idx++] = a8 | rgb;
									else work[idx++] = 0;
								} else work[idx++] = 0;
							}
							if (--rowsLeft == 0) {
								drawPixelEffect(g, work, 0, newW, x, runY, newW, batch, true);
								runY += batch; rowsLeft = batch; idx = 0;
							}
						}
					} else {
						for (int sy = 0, rowDelta = 0; sy < newH; sy++, rowDelta += dySrc) {
							int srcRow = (rowDelta >> 8) * w;
							for (int sx = 0, dx = 0; sx < newW; sx++, dx += dxSrc) {
								int si = srcRow + (dx >> 8);
								if (si < total) {
									// Source alpha is scaled by the level over 256.
									int currentAlpha = ((pixels[si] >>> 24) * grayLevel >> 8 & 255) << 24;
									work[idx++] = currentAlpha | pixels[si] & 0xffffff;
								} else work[idx++] = 0;
							}
							if (--rowsLeft == 0) {
								drawPixelEffect(g, work, 0, newW, x, runY, newW, batch, true);
								runY += batch; rowsLeft = batch; idx = 0;
							}
						}
					}
					// Flushes the last, partly filled batch.
					if (rowsLeft != batch)
						drawPixelEffect(g, work, 0, newW, x, runY, newW, batch - rowsLeft, true);
				}
			}
			return null;

		} else if ((effectMask & 0x400) != 0) {
			int mode;
			boolean blend = (mode = ((int[]) null)[0]) == 1 ? false : mode == 2 ? true : multiply;
			int alpha = ((int[]) null)[1];
			int total = w * h, alphaVal = 255;
			// Clamps the alpha to 0 to 255.
			if (alpha < 0) alphaVal = 0; else if (alpha > 255) alphaVal = 255; else alphaVal = alpha;
			alphaVal &= 255;
			if (blend) {
				while (total > 0) {
					total--;
					int product = pixels[total] >>> 24;
					int scaled = product * alphaVal >> 8 & 255;
					int ia = scaled << 24;
					work[total] = pixels[total] & 0xffffff | ia;
				}
			} else if (skipRotate) {
				alphaVal = alphaVal << 24;
				while (total > 0) {
					total--;
					if ((pixels[total] & 0xffffff) != 0xff00ff)
						work[total] = pixels[total] & 0xffffff | alphaVal;
					else work[total] = 0;
				}
			} else {
				alphaVal = alphaVal << 24;
				while (total > 0) {
					total--;
					work[total] = pixels[total] & 0xffffff | alphaVal;
				}
			}
			dirty = true;
			return work;

		} else if ((effectMask & 0x80) != 0) {
			int mode;
			boolean invert = (mode = ((int[]) null)[0]) == 1 ? false : mode == 2 ? true : multiply;
			int bright = ((int[]) null)[2];
			int saturation = ((int[]) null)[1];
			int total = w * h;
			if (saturation < 0) {
				if (bright <= 0) {
					while (total != 0) {
						total--;
						// Gray is taken from the red channel only.
						int p = pixels[total], r = p >> 16 & 255 & 255;
						work[total] = p & 0xffff0000 | (r << 8) | r;
					}
				} else if (bright < 255) {
					while (total != 0) {
						total--;
						int p = pixels[total], r = p >> 16 & 255 & 255;
						work[total] = p & 0xffff0000;
						// Moves green and blue from the red value toward their own by bright /
						// 256; r 200, g 100, bright 128 gives 150.
						work[total] |= (r + (((p >> 8 & 255 & 255) - r) * bright >> 8) & 255) << 8;
						work[total] |= r + (((p & 255) - r) * bright >> 8) & 255;
					}
				} else work = pixels;
			} else {
				dirty = true;
				if (invert) {
					while (total != 0) {
						total--;
						int p = pixels[total], r = p >> 16 & 255 & 255;
						int a = pixels[total] >>> 24, scaled = a * saturation >> 8 & 255;
						work[total] = scaled << 24 | r << 16 | r << 8 | r;
					}
				} else if (skipRotate) {
					bright = saturation << 24;
					while (total != 0) {
						total--;
						int p = pixels[total];
						if ((p & 0x00FF00FF) != 0xff00ff) {
							int r = p >> 16 & 255 & 255;
							work[total] = r << 16 | r << 8 | r | bright;
						} else work[total] = 0;
					}
				} else {
					bright = saturation << 24;
					while (total != 0) {
						total--;
						int p = pixels[total], r = p >> 16 & 255 & 255;
						work[total] = r << 16 | r << 8 | r | bright;
					}
				}
			}
			return work;

		} else if ((effectMask & 0x100) != 0) {
			int mode;
			boolean active = (mode = ((int[]) null)[0]) == 1 ? false : mode == 2 ? true : multiply;
			int offsetX = ((int[]) null)[1], glowDist = ((int[]) null)[2],
				 borderColor = ((int[]) null)[3] & 0xffffff, step = ((int[]) null)[5],
				 mask = (1 << step) - 1, col = 0;
			// Makes the band start relative to x and centres it on the given position.
			if (((int[]) null)[4] != 0) offsetX = (offsetX - x) - (glowDist >> 1);
			// the source is drawn first; the returned buffer holds the glow band
			drawPixelEffect(g, pixels, 0, w, x, y, w, h, true);
			if (!active) {
				for (int r = 0; r < h; r++) {
					for (int c = 0; c < w; c++) {
						int alpha = 0;
						if (c > offsetX && c < offsetX + glowDist && (pixels[col] & 0xff000000) != 0) {
							// Alpha falls linearly from mask at the band centre to 0 at its edges;
							// with step 8 and glowDist 20, distance 0 gives 255 and distance 10
							// gives 0.
							alpha = mask - (((c - (offsetX + (glowDist >> 1)) < 0 ?
								-(c - (offsetX + (glowDist >> 1)))
								: c - (offsetX + (glowDist >> 1))) << step) - 1) / (glowDist >> 1);
						}
						work[col] = ((alpha & 255) << 24) | borderColor;
						col++;
					}
				}
			} else {
				for (int r = 0; r < h; r++) {
					for (int c = 0; c < w; c++) {
						int alpha = 0;
						if (c > offsetX && c < offsetX + glowDist && (pixels[col] & 0xff000000) != 0) {
							alpha = mask - ((c - (offsetX + (glowDist >> 1)) < 0 ?
								-(c - (offsetX + (glowDist >> 1)))
								: c - (offsetX + (glowDist >> 1))) << step) / (glowDist >> 1);
						}
						work[col] = (((pixels[col] >>> 24) * alpha >> 8 & 255) << 24) | borderColor;
						col++;
					}
				}
			}
			dirty = true;
			return work;

		} else if ((effectMask & 0x20) != 0) {
			// Bits 0x20 and 0x40 take the same call, with both flags passed through.
			return blitClipped(g, pixels, work, x, y, w, h, flags,
				(effectMask & 0x20) != 0, (effectMask & 0x40) != 0, true);
		} else if ((effectMask & 0x40) != 0) {
			return blitClipped(g, pixels, work, x, y, w, h, flags,
				(effectMask & 0x20) != 0, (effectMask & 0x40) != 0, true);
		}
		// No effect bit set, so nothing is drawn here and null is returned.
		return null;
	}
}
