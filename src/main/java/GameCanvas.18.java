/*
 * Software blitting and drawing helpers for an LCDUI canvas. blitImage crops a source image
 * against the current clip and copies its visible rows into place. It then walks a second pixel
 * buffer in a flipped or transposed order chosen by transform bits and blends it into the source
 * through blendAdd, blendMultiply or blendPixels. fillGradient paints a linear colour ramp as
 * one-pixel lines, and drawGradientLine draws an anti-aliased line whose alpha fades, both
 * stepping in 16.16 fixed point. blitImage leaves the size and alpha use of its last result in
 * static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
	private static GameCanvas instance;

	private static int[] cellTypes;

	/**
	 * Returns buf unchanged when the cropped area is empty; otherwise it blends into src and
	 * returns src. So src must hold at least tw*th ints, and buf must be indexable with the row
	 * stride used below. Each blend bit (32, 64, 128) runs its own full pass over the same
	 * traversal, so several set bits apply add, then multiply, then overlay.
	 */
	static final int[] blitImage(Graphics g, int[] buf, int[] src,
	                             int x1, int y1, int w, int h,
	                             int transform, int blendMode, int alpha, int alphaMode, boolean dither) {
		int ox = 0, oy = 0;
		int tw = w, th = h;
		int clipY = g.getClipY();
		int left = clipLeft(g);
		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();
		// clip x mirrored across the view width
		int clipX = Screen.viewWidth - left - clipWidth;
		// Bit 4 transposes; the dimensions swap here so the crop below works in on-screen width
		// and height.
		if ((transform & 4) != 0) {
			tw = th;
			th = w;
		}
		int vw = tw, vh = th;
		// CROP
		if (y1 + vh > clipHeight + clipY)
			vh = clipHeight + clipY - y1;
		if (x1 + vw > clipWidth + clipX)
			vw = clipWidth + clipX - x1;
		if (x1 < clipX) {
			ox = clipX - x1;
			vw -= ox;
			x1 += ox;
		}
		if (y1 < clipY) {
			oy = clipY - y1;
			vh -= oy;
			y1 += oy;
		}
		// A fully clipped or non-positive size returns before src is touched. The row spread after
		// this runs bottom-up because no row's destination index is below its source. Example: vw
		// 2, tw 4, ox 1 moves row 1 from 2 to 5 before row 0 goes from 0 to 1; top-down, row 0
		// would overwrite index 2 first.
		if (tw <= 0 || vw <= 0 || th <= 0 || vh <= 0)
			return buf;
		if (dither) {
		}
		// spread the packed visible rows out to their place in the full-size image
		if (vw != tw || vh != th)
			for (int y = vh - 1; y >= 0; --y)
				System.arraycopy(src, y * vw, src, ox + (y + oy) * tw, vw);
		// Transposed walk: buf is read with stride th, which here equals the original w, so each
		// output row runs down one buf column. The walk goes from the last row with colStep -th,
		// or from row 0 with +th when bit 2 is set. Bit 1 reverses which column comes first.
		if ((transform & 4) != 0) {
			int rowStart = 0, rowEnd = th, rowStep = 1;
			if ((transform & 1) != 0) {
				rowStart = th - 1;
				rowEnd = -1;
				rowStep = -1;
			}
			int lastCol = tw - 1;
			int colStep = -th;
			int colStart = (tw - 1) * th;
			if ((transform & 2) != 0) {
				colStep = th;
				colStart = 0;
			}
			int rowStride = rowStep;
			int rowOffset = rowStart;
			if ((blendMode & (1 << 5)) != 0)
				blendAdd(buf, rowOffset, colStart, rowStride, src, rowStart, rowStep, rowEnd, lastCol, colStep, alpha);
			if ((blendMode & (1 << 6)) != 0)
				blendMultiply(buf, rowOffset, colStart, rowStride, src, rowStart, rowStep, rowEnd, lastCol, colStep, alpha);
			if ((blendMode & (1 << 7)) != 0)
				blendPixels(buf, rowOffset, colStart, rowStride, src, rowStart, rowStep, rowEnd, lastCol, colStep, alpha, alphaMode);
		} else {
			// Untransposed walk: buf rows have stride w. Bit 2 walks the rows bottom-up and bit 1
			// walks each row right to left.
			int rowStart = 0, rowEnd = th, rowStep = 1;
			if ((transform & 2) != 0) {
				rowStart = th - 1;
				rowEnd = -1;
				rowStep = -1;
			}
			int lastCol = tw - 1;
			int colStep = 1;
			int colStart = 0;
			if ((transform & 1) != 0) {
				colStep = -1;
				colStart = tw - 1;
			}
			int rowStride = rowStep * w;
			int rowOffset = rowStart * w;
			if ((blendMode & (1 << 5)) != 0)
				blendAdd(buf, rowOffset, colStart, rowStride, src, rowStart, rowStep, rowEnd, lastCol, colStep, alpha);
			if ((blendMode & (1 << 6)) != 0)
				blendMultiply(buf, rowOffset, colStart, rowStride, src, rowStart, rowStep, rowEnd, lastCol, colStep, alpha);
			if ((blendMode & (1 << 7)) != 0)
				blendPixels(buf, rowOffset, colStart, rowStride, src, rowStart, rowStep, rowEnd, lastCol, colStep, alpha, alphaMode);
		}
		// An early return leaves these from the previous visible blit.
		lastWidth = tw;
		lastHeight = th;
		alphaUsed = alpha < 255;
		return src;
	}

	// overlay blend; alphaMode picks which of the two images is the base layer
	private static final void blendPixels(int[] buf, int srcOffset1, int srcOffset2, int step1, int[] img, int destOffset1, int step2, int end1, int end2, int step3, int colorKey, int alphaMode) {
		int destOffset2 = 0;
		// Mode 0 takes the buf pixel as base, since its channel picks the branch; any other mode
		// takes the img pixel.
		if (alphaMode == 0) {
			for (int y = destOffset1; y != end1; y += step2) {
				int x = srcOffset1 + srcOffset2;
				for (int i = end2; i >= 0; --i, x += step3, ++destOffset2) {
					int _a = img[destOffset2], _b = buf[x];
					int r1 = (_a >> 16) & 0xFF, g1 = (_a >> 8) & 0xFF, b1 = _a & 0xFF, r2 = (_b >> 16) & 0xFF, g2 = (_b >> 8) & 0xFF, b2 = _b & 0xFF;
					r1 = r2 < 0x80 ? (r2 * r1) >> 7 : 0xFF - (((0xFF - r2) * (0xFF - r1)) >> 7);
					g1 = g2 < 0x80 ? (g2 * g1) >> 7 : 0xFF - (((0xFF - g2) * (0xFF - g1)) >> 7);
					b1 = b2 < 0x80 ? (b2 * b1) >> 7 : 0xFF - (((0xFF - b2) * (0xFF - b1)) >> 7);
					img[destOffset2] = (colorKey << 24) | (r1 << 16) | (g1 << 8) | b1;
				}
				srcOffset1 += step1;
			}
			return;
		}
		for (int y = destOffset1; y != end1; y += step2) {
			int x = srcOffset1 + srcOffset2;
			for (int i = end2; i >= 0; --i, x += step3, ++destOffset2) {
				int _a = buf[x], _b = img[destOffset2];
				int r1 = (_a >> 16) & 0xFF, g1 = (_a >> 8) & 0xFF, b1 = _a & 0xFF, r2 = (_b >> 16) & 0xFF, g2 = (_b >> 8) & 0xFF, b2 = _b & 0xFF;
				r1 = r2 < 0x80 ? (r2 * r1) >> 7 : 0xFF - (((0xFF - r2) * (0xFF - r1)) >> 7);
				g1 = g2 < 0x80 ? (g2 * g1) >> 7 : 0xFF - (((0xFF - g2) * (0xFF - g1)) >> 7);
				b1 = b2 < 0x80 ? (b2 * b1) >> 7 : 0xFF - (((0xFF - b2) * (0xFF - b1)) >> 7);
				img[destOffset2] = (colorKey << 24) | (r1 << 16) | (g1 << 8) | b1;
			}
			srcOffset1 += step1;
		}
	}

	/**
	 * Channels step by (difference << 16) / span, starting at c1 where drawing begins: right for
	 * LEFT, left for RIGHT, bottom for TOP, top for BOTTOM. Any other direction draws nothing.
	 * Example: red 0 to 255 over w 256 gives span 255, step 65536, one level per column. A w of 1
	 * for LEFT or RIGHT, or an h of 1 for TOP or BOTTOM, makes the span zero and the division
	 * throws ArithmeticException.
	 */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int direction) {
		int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
		int r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
		int dr = r2 - r1, dg = g2 - g1, db = b2 - b1, x2 = x + w - 1, y2 = y + h - 1, dx = 0, dy = 0;
		r1 <<= 16;
		g1 <<= 16;
		b1 <<= 16;
		if (direction == Graphics.LEFT) {
			dx = x2 - x;
			dr = (dr << 16) / dx;
			dg = (dg << 16) / dx;
			db = (db << 16) / dx;
			for (int x3 = x2; x3 >= x; --x3) {
				setColor(g, r1 >> 16, g1 >> 16, b1 >> 16);
				drawLineMirrored(g, x3, y, x3, y2);
				r1 += dr;
				g1 += dg;
				b1 += db;
			}
		} else if (direction == Graphics.RIGHT) {
			dx = x2 - x;
			dr = (dr << 16) / dx;
			dg = (dg << 16) / dx;
			db = (db << 16) / dx;
			for (int x3 = x; x3 <= x2; ++x3) {
				setColor(g, r1 >> 16, g1 >> 16, b1 >> 16);
				drawLineMirrored(g, x3, y, x3, y2);
				r1 += dr;
				g1 += dg;
				b1 += db;
			}
		} else if (direction == Graphics.TOP) {
			dy = y2 - y;
			dr = (dr << 16) / dy;
			dg = (dg << 16) / dy;
			db = (db << 16) / dy;
			for (int y3 = y2; y3 >= y; --y3) {
				setColor(g, r1 >> 16, g1 >> 16, b1 >> 16);
				drawLineMirrored(g, x, y3, x2, y3);
				r1 += dr;
				g1 += dg;
				b1 += db;
			}
		} else if (direction == Graphics.BOTTOM) {
			dy = y2 - y;
			dr = (dr << 16) / dy;
			dg = (dg << 16) / dy;
			db = (db << 16) / dy;
			for (int y3 = y; y3 <= y2; ++y3) {
				setColor(g, r1 >> 16, g1 >> 16, b1 >> 16);
				drawLineMirrored(g, x, y3, x2, y3);
				r1 += dr;
				g1 += dg;
				b1 += db;
			}
		}
	}

	// anti-aliased line whose alpha fades from start to end
	private static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int color, int start, int end) {
		int w = x2 - x1;
		int h = y2 - y1;
		int swap;
		if ((w < 0 ? -w : w) > (h < 0 ? -h : h)) {
			if (x2 < x1) {
				swap = x1;
				x1 = x2;
				x2 = swap;
				swap = y1;
				y1 = y2;
				y2 = swap;
				swap = start;
				start = end;
				end = swap;
			}
			int dx = x2 - x1, dy = y2 - y1, slope = 0, alphaStep = 0;
			if (dx != 0) {
				slope = (dy << 16) / dx;
				alphaStep = ((end - start) << 16) / dx;
			}
			int[] buf = Screen.allocBuffer(null);
			int from = x1 > g.getClipX() ? x1 : g.getClipX();
			int to = x2 < g.getClipX() + g.getClipWidth() ? x2 : g.getClipX() + g.getClipWidth();
			int skipped = from - x1;
			// The extra slope puts the minor position one step ahead of x1's own.
			int y = (y1 << 16) + slope + slope * skipped;
			int alpha = (start << 16) + alphaStep * skipped;
			int clipBottom = g.getClipY() + g.getClipHeight();
			int clipTop = g.getClipY();
			boolean drawn = false;
			for (int x = from; x < to; ++x) {
				int row;
				if ((row = y >> 16) >= clipTop && row < clipBottom) {
					drawn = true;
					int frac = y & 0xFFFF;
					// Coverage splits between row and row+1 by the fraction, is multiplied by the
					// 16.16 alpha, and only the top byte is kept. Example: frac 0x4000 with start
					// 255 gives alphas 190 and 63.
					buf[0] = ((0xFFFF - frac) >> 8) * alpha & ~0xFFFFFF | color;
					buf[1] = (frac >> 8) * alpha & ~0xFFFFFF | color;
					drawRgb(g, buf, 0, 1, x, row, 1, 2, true);
					y += slope;
					alpha += alphaStep;
					continue;
				}
				y += slope;
				alpha += alphaStep;
				// The minor coordinate only moves one way, so after a drawn pixel, the first one
				// outside the clip means no later one can return; the loop stops.
				if (drawn) break;
			}
		} else {
			if (y2 < y1) {
				swap = x1;
				x1 = x2;
				x2 = swap;
				swap = y1;
				y1 = y2;
				y2 = swap;
				swap = start;
				start = end;
				end = swap;
			}
			int dx = x2 - x1, dy = y2 - y1, slope = 0, alphaStep = 0;
			if (dy != 0) {
				slope = (dx << 16) / dy;
				alphaStep = ((end - start) << 16) / dy;
			}
			// This branch uses Screen.buffer directly; the pair splits across col and col+1, hence
			// the 2 by 1 shape passed to drawRgb.
			int[] buf = Screen.buffer;
			int from = y1 > g.getClipY() ? y1 : g.getClipY();
			int to = y2 < g.getClipY() + g.getClipHeight() ? y2 : g.getClipY() + g.getClipHeight();
			int skipped = from - y1;
			int x = (x1 << 16) + slope + slope * skipped;
			int alpha = (start << 16) + alphaStep * skipped;
			int clipRight = g.getClipX() + g.getClipWidth();
			int clipLeft = g.getClipX();
			boolean drawn = false;
			for (int y = from; y < to; ++y) {
				int col;
				if ((col = x >> 16) >= clipLeft && col < clipRight) {
					drawn = true;
					int frac = x & 0xFFFF;
					buf[0] = ((0xFFFF - frac) >> 8) * alpha & ~0xFFFFFF | color;
					buf[1] = (frac >> 8) * alpha & ~0xFFFFFF | color;
					drawRgb(g, buf, 0, 2, col, y, 2, 1, true);
					x += slope;
					alpha += alphaStep;
					continue;
				}
				x += slope;
				alpha += alphaStep;
				if (drawn) break;
			}
		}
	}

	/**
	 * Set only by blitImage on a visible blit: whether alpha was below 255, and the result's width
	 * and height after any transpose.
	 */
	static boolean alphaUsed;
	static int lastWidth;
	static int lastHeight;

}
