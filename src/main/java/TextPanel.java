/*
 * Wraps a string into lines and draws them in a rectangle in one of three modes. Mode 0 scrolls
 * line by line with a scroll bar when the text overflows, mode 1 pages a screenful at a time
 * inside a rounded border, and mode 2 scrolls the text upward by pixels through a clip. setText
 * must run before paint, because it fills lines, sets visibleLines and, when flags ask for it,
 * resizes the panel. handleInput then moves topLine and returns true once the text is finished.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPanel {
	private int mode;
	public boolean scrollable;
	public int width;
	public int height;
	private String[] lines;
	public int visibleLines;
	public int padding;
	public int lineSpacing;
	public int scrollBarWidth;
	public int textWidth;
	public int backgroundColor;
	public int textColor;
	public int outlineColor;
	public int borderColor;
	public int scrollColor;
	private int flags;
	public int topLine;
	public int edgeFlags;
	public int anchor;
	public int scrollStep;			// 滚动速度
	private int scrollOffset;		// 像素偏移

	public TextPanel(int mode, int width, int height, int textColor, int outlineColor, int backgroundColor, int flags) {
		this.padding = 4;
		this.lineSpacing = 3;
		this.scrollBarWidth = 4;
		this.borderColor = -10066330;
		this.scrollColor = -5592406;
		this.edgeFlags = 0;
		this.anchor = 4;
		this.scrollStep = 1;
		this.mode = mode;
		this.width = width;
		this.height = height;
		this.textColor = textColor;
		this.outlineColor = outlineColor;
		this.backgroundColor = backgroundColor;
		this.flags = flags;
	}
	public final void setText(String text) {
		lines = null;
		Vector vector = new Vector();
		textWidth = width - padding * 2;
		int start = 0;
		// A '|' ends a line and is dropped. Otherwise, once start..i is wider than textWidth, the
		// line ends before i, and i-- makes the next pass begin the new line at that character.
		// "ab|cd" gives "ab" and "cd", and because the remainder is always added, empty text gives
		// one empty line.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '|') {
				vector.addElement(text.substring(start, i));
				start = i + 1;
			} else if (GameUtil.textWidth(text.substring(start, i + 1)) > textWidth) {
				vector.addElement(text.substring(start, i));
				start = i;
				i--;
			}
		}
		vector.addElement(text.substring(start, text.length()));
		lines = new String[vector.size()];
		vector.copyInto(lines);
		layoutLines(lines);
	}
	private void layoutLines(String[] lines) {
		int length = lines.length;
		this.lines = lines;
		// Adding lineSpacing allows for the last line needing no gap after it: height 100, padding
		// 4, spacing 3 and font height 12 give (100 - 8 + 3) / 15 = 6 lines.
		visibleLines = (height - padding * 2 + lineSpacing) / (GameUtil.fontHeight + lineSpacing);
		scrollable = mode == 0 && visibleLines < length;
		if (mode == 2) {
			// Starting one panel height below the top makes the text scroll in from the bottom
			// edge. visibleLines is not clamped in this mode.
			scrollOffset = -height;
		} else if (visibleLines > length) {
			visibleLines = length;
		}
		if ((flags & 0xf) == 1) {
			int max = 0;
			for (int i = 0; i < length; i++) {
				int w;
				if ((w = GameUtil.textWidth(this.lines[i])) > max) {
					max = w;
				}
			}
			// textWidth keeps the value setText computed from the earlier width.
			width = padding * 2 + max;
		}
		if ((flags & 0xf0) == 16) {
			height = padding * 1 + (GameUtil.fontHeight + lineSpacing) * visibleLines;
		}
	}
	public final void paint(Graphics graphics, int x, int y) {
		GameUtil.fillRectColor(graphics, x, y, width, height, backgroundColor);
		int step = GameUtil.fontHeight + lineSpacing;
		if (mode != 2) {
			for (int line = topLine; line < topLine + visibleLines && line < lines.length; line++) {
				GameUtil.drawAlignedText(graphics, lines[line], textColor, outlineColor, x + padding, y + padding + step * (line - topLine), textWidth, GameUtil.fontHeight, edgeFlags, anchor);
			}
		} else {
			graphics.setClip(x + padding, y + padding, width - (padding << 1), height - (padding << 1));
			// Line n lands at padding + n * step - scrollOffset. The loop draws one line past
			// visibleLines to cover a partly shown line. It skips negative line numbers, which
			// topLine holds while scrollOffset is at most -step.
			int offset = topLine * step - scrollOffset;
			for (int line = topLine; line <= topLine + visibleLines && line < lines.length; line++) {
				if (line >= 0) {
					GameUtil.drawAlignedText(graphics, lines[line], textColor, outlineColor, x + padding, y + padding + offset + step * (line - topLine), textWidth, GameUtil.fontHeight, edgeFlags, anchor);
				}
			}
			GameCanvas.clipToViewport();
		}
		if (mode == 1) {
			GameUtil.fillRoundRect(graphics, x + 1, y + 1, width - 2, height - 2, 2, -10066330);
		}
		if (scrollable) {
			int barX, barW;
			if (padding <= scrollBarWidth) {
				barX = x + width;
				barW = scrollBarWidth;
			} else {
				barX = x + width;
				barW = padding + scrollBarWidth >> 1;
			}
			int trackX = barX - barW;
			int trackY = y;
			int trackH = height;
			GameUtil.fillRoundRect(graphics, trackX, trackY, scrollBarWidth, trackH, 1, borderColor);
			int thumbH;
			// The thumb's height follows the visible share of lines, and its position follows
			// topLine across the scroll range, inset by 1 pixel. Track 100, 6 of 12 lines and
			// topLine 3 give height 98 * 6 / 12 = 49 and y (98 - 49) * 3 / 6 + 1 = 25.
			if ((thumbH = (trackH - 2) * visibleLines / lines.length) < 1) {
				thumbH = 1;
			}
			int thumbY = trackH - 2 == thumbH ? 1 : (trackH - 2 - thumbH) * topLine / (lines.length - visibleLines) + 1;
			int thumbW;
			if ((thumbW = scrollBarWidth - 2) < 1) {
				thumbW = 1;
			}
			GameUtil.fillRectColor(graphics, trackX + 1, trackY + thumbY, thumbW, thumbH, scrollColor);
		}
	}
	/**
	 * @return true 播放完毕
	 */
	public final boolean handleInput() {
		if (lines == null || lines.length == 0) {
			return true;
		}
		switch (mode) {
			case 0:
				if (GameCanvas.isJustPressed(8200)) {
					topLine--;
					if (topLine < 0) {
						topLine = 0;
					}
				} else if (GameCanvas.isJustPressed(16896)) {
					// A press at the bottom clamps topLine and returns true: with 10 lines and 6
					// visible, topLine stops at 4.
					topLine++;
					if (topLine + visibleLines > lines.length) {
						topLine = lines.length - visibleLines;
						return true;
					}
				}
				return false;
			case 1:
				if (GameCanvas.isJustPressed(655424)) {
					topLine += visibleLines;
					if (topLine >= lines.length) {
						topLine -= visibleLines;
						return true;
					}
				}
				break;
			case 2:
				// Scrolling stops while key mask 8200 is held and runs four times faster while
				// 16896 is held. The text is done once topLine passes the last line.
				if (!GameCanvas.isHeld(8200)) {
					scrollOffset += GameCanvas.isHeld(16896) ? (scrollStep << 2) : scrollStep;
				}
				topLine = scrollOffset / (GameUtil.fontHeight + lineSpacing);
				if (topLine >= lines.length) {
					return true;
				}
				break;
		}
		return false;
	}
}
