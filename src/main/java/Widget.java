import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	private int x; // Absolute X coordinate (in pixels)
	private int y; // Absolute Y coordinate (in pixels)
	private int width; // Width (in pixels)
	private int height; // Height (in pixels)
	private int flags; // Flags of this widget
	private int spacingX; // Spacing (x)
	private int spacingY; // Spacing (y)
	private int tileIndex; // Index of the tile graphic for this widget
	private int tileStyle; // Rendering style for this tile
	private int layoutMode; // Layout mode (when drawing edges)
	private int drawMode; // Draw mode
	private boolean visible; // Visibility status
	private int clipX; // Drawing clip area x
	private int clipY; // Drawing clip area y
	private int clipWidth; // Drawing clip area width
	private int clipHeight; // Drawing clip area height
	/* Animation timing */
	private int animTick;
	private int animCounter;

	/* Default constructor. */
	public Widget() {
		drawMode = 0;
		layoutMode = 0;
		flags = 0;
		x = 0;
		y = 0;
		width = 0;
		height = 0;
		spacingX = 0;
		spacingY = 0;
		tileIndex = 0;
		tileStyle = 0;
		visible = false;
		/* Default animation values. */
		animTick = 0;
		animCounter = 0;
	}

	/* Getter. Returns the alignment bitmask. */
	final int getFlags() {
		return flags;
	}

	/* Setter. Sets the alignment bitmask. */
	final void setFlags(int f) {
		flags = f;
	}

	final int getX() {
		return x;
	}

	final int getY() {
		return y;
	}

	final void setX(int xVal, int mode) {
		switch (mode) {
			case 1:
				// Mode 1 measures x from the right edge of a 240-wide area, so 40 becomes 200.
				// Mode 4 scales the value against 240.
				x = (240 - xVal);
				break;
			case 4:
				x = MathUtil.percentOf(xVal, 240);
				break;
			default:
				x = xVal;
				break;
		}
	}

	final void setY(int yVal, int mode) {
		switch (mode) {
			case 3:
				// Mode 3 measures y from the bottom of a 320-tall area, so 20 becomes 300. Mode 4
				// scales the value against 320.
				y = (320 - yVal);
				break;
			case 4:
				y = MathUtil.percentOf(yVal, 320);
				break;
			default:
				y = yVal;
				break;
		}
	}

	final int getWidth() {
		return width;
	}

	final int getHeight() {
		return height;
	}

	final void setWidth(int w, int mode) {
		if (mode == 0) {
			width = w;
		} else {
			width = MathUtil.percentOf(w, 240); // Screen-relative
		}
	}

	final void setHeight(int h, int mode) {
		if (mode == 0) {
			height = h;
		} else {
			height = MathUtil.percentOf(h, 320); // Screen-relative
		}
	}

	/* Returns the horizontal alignment offset computed from the widget flags. */
	final int getAlignOffsetX() {
		// Flag 8 shifts left by the full width and flag 1 by half of it. Flag 8 wins when both are
		// set. With width 101 and flag 1, the offset is -50.
		return ((flags & 8) != 0) ? -width : (((flags & 1) != 0) ? -(width >> 1)
				: 0);
	}

	/* Returns the vertical alignment offset computed from the widget flags. */
	final int getAlignOffsetY() {
		// Flag 32 shifts up by the full height and flag 2 by half of it. Flag 32 wins when both
		// are set.
		return ((flags & 32) != 0) ? -height : (((flags & 2) != 0) ? -(height >> 1)
				: 0);
	}

	/**
	 * These codes differ from the bits that combineFlags produces and getAlignOffsetX reads, so
	 * they are not interchangeable with them.
	 */
	public static int horizontalFlag(int halign) {
		switch (halign) {
			case 1:
				return 1;
			case 2:
				return 4;
			default:
				return 0;
		}
	}

	public static int verticalFlag(int valign) {
		switch (valign) {
			case 1:
				return 3;
			case 2:
				return 4;
			default:
				return 2;
		}
	}

	public static int toFlag(int boolVal) {
		return (boolVal == 1) ? 1 : 0;
	}

	public static int combineFlags(int halign, int valign) {
		// halign 0, 1 and 2 map to 4, 8 and 1, and valign 0, 1 and 2 map to 16, 32 and 2. Other
		// inputs add nothing. For example, (1, 2) gives 8|2 = 10, which right-aligns and centers
		// vertically.
		int flags = 0;
		switch (halign) {
			case 0:
				flags = 4;
				break;
			case 1:
				flags = 8;
				break;
			case 2:
				flags = 1;
				break;
		}

		switch (valign) {
			case 0:
				flags |= 16;
				break;
			case 1:
				flags |= 32;
				break;
			case 2:
				flags |= 2;
				break;
		}

		return flags;
	}

	/* Setter */
	public final void setSpacingX(int sx) {
		spacingX = sx;
	}

	public final int getSpacingX() {
		return spacingX;
	}

	public final void setSpacingY(int sy) {
		spacingY = sy;
	}

	public final int getSpacingY() {
		return spacingY;
	}

	public final void setTileIndex(int i) {
		tileIndex = i;
	}

	public final int getTileIndex() {
		return tileIndex;
	}

	public final void setTileStyle(int s) {
		tileStyle = s;
	}

	public final int getTileStyle() {
		return tileStyle;
	}

	public final void setDrawMode(int m) {
		drawMode = m;
	}

	public final void setLayoutMode(int m) {
		layoutMode = m;
	}

	public final void setVisible(boolean v) {
		visible = v;
	}

	public final boolean isVisible() {
		return visible;
	}

	/* Draws the background: a single tile, or the tile repeated over the widget's bounds. */
	protected final void drawTile(Graphics g, SlotLoader loader) {
		// Mode 1 draws part 0 once at the aligned top-left corner. Mode 2 repeats it across the
		// box, and any other value draws nothing.
		if (drawMode == 1) {
			loader.getGSlot(tileIndex).draw(g, 0, loader.getTicks(),
					tileStyle, this.getX() + getAlignOffsetX(),
					this.getY() + getAlignOffsetY(), 0);
		} else if (drawMode == 2) {
			/* Set clip and tile the area */
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipW = g.getClipWidth();
			int oldClipH = g.getClipHeight();

			int startX = this.getX() + getAlignOffsetX();
			int startY = this.getY() + getAlignOffsetY();

			// The clip trims tiles that overhang the box, because both loops also draw at the far
			// edge. A part with no width or height tiles nothing.
			g.setClip(startX, startY, width, height);
			int stepX = loader.getGSlot(tileIndex).getPartWidth(0, loader.getTicks());
			int stepY = loader.getGSlot(tileIndex).getPartHeight(0, loader.getTicks());
			for (int j = startY; stepX > 0 && stepY > 0 && j <= startY + height; j += stepY) {
				for (int k = startX; k <= startX + width; k += stepX) {
					loader.getGSlot(tileIndex).draw(g, 0, loader.getTicks(),
							tileStyle, k, j, 0);
				}
			}

			/* Restore clip */
			g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		}
	}

	/* Sets a new clip area for the bounds of this widget. Use endClip() afterwards */
	protected final void beginClip(Graphics g) {
		// The saved clip lives in fields, so a second beginClip before endClip overwrites the
		// first saved area.
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		g.setClip(this.getX() + getAlignOffsetX(), this.getY() + getAlignOffsetY(), width, height);
	}
	
	/* Restores the clip area previously set by beginClip(). */
	protected final void endClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/* Draws the border pieces according to the current layout mode. */
	protected final void drawEdges(Graphics g, SlotLoader loader) {
		// Part numbers used here are 1, 3, 6 and 8 for the corners, 2 and 7 for the top and bottom
		// edges, and 4 and 5 for the left and right edges.
		int i, j, k, offset;
		switch (layoutMode) {
			case 1:
				// Top horizontal edge
				j = (i = loader.getGSlot(tileIndex).getPartWidth(2, loader.getTicks()));
				if (j > 0) {
					k = this.getX() + getAlignOffsetX();
					int posY = this.getY() + getAlignOffsetY();
					offset = this.getX() + width + getAlignOffsetX();
					// The loop runs one part width past the right edge, so the last piece reaches
					// the corner even when the width is not a multiple. For example, width 50 with
					// part width 16 draws at 0, 16, 32, 48 and 64.
					for (; k < offset + i; k += j) {
						loader.getGSlot(tileIndex).draw(g, 2, loader.getTicks(),
								tileStyle, k, posY, 0);
					}
				}

				// Bottom horizontal edge
				j = (i = loader.getGSlot(tileIndex).getPartWidth(7, loader.getTicks()));
				if (i > 0) {
					k = this.getX() + getAlignOffsetX();
					int posBottom = this.getY() + getAlignOffsetY() + height;
					offset = this.getX() + width + getAlignOffsetX();
					for (; k < offset + j; k += i) {
						// The bottom edge is drawn with tick 0, so it does not follow the
						// animation ticks that the top edge uses.
						loader.getGSlot(tileIndex).draw(g, 7, 0, tileStyle,
								k, posBottom, 0);
					}
				}
				break;
			case 2:
				// Left vertical edge
				j = (i = loader.getGSlot(tileIndex).getPartHeight(4, loader.getTicks()));
				if (j > 0) {
					k = this.getX() + getAlignOffsetX();
					int posStart = this.getY() + getAlignOffsetY();
					offset = this.getY() + height + getAlignOffsetY();
					for (; posStart < offset + j; posStart += i) {
						loader.getGSlot(tileIndex).draw(g, 4, loader.getTicks(),
								tileStyle, k, posStart, 0);
					}
				}

				// Right vertical edge
				i = (j = loader.getGSlot(tileIndex).getPartHeight(5, loader.getTicks()));
				if (j > 0) {
					k = this.getX() + getAlignOffsetX() + width;
					int posStart = this.getY() + getAlignOffsetY();
					offset = this.getY() + height + getAlignOffsetY();
					for (; posStart < offset + i; posStart += j) {
						loader.getGSlot(tileIndex).draw(g, 5, loader.getTicks(),
								tileStyle, k, posStart, 0);
					}
				}
				break;
			case 3:
				// Top-left corner
				loader.getGSlot(tileIndex).draw(g, 1, loader.getTicks(),
						tileStyle, this.getX() + getAlignOffsetX(),
						this.getY() + getAlignOffsetY(), 0);
				// Top-right corner
				loader.getGSlot(tileIndex).draw(g, 3, loader.getTicks(),
						tileStyle, this.getX() + width + getAlignOffsetX(),
						this.getY() + getAlignOffsetY(), 0);
				// Bottom-left corner
				loader.getGSlot(tileIndex).draw(g, 6, loader.getTicks(),
						tileStyle, this.getX() + getAlignOffsetX(),
						this.getY() + height + getAlignOffsetY(), 0);
				// Bottom-right corner
				loader.getGSlot(tileIndex).draw(g, 8, loader.getTicks(),
						tileStyle, this.getX() + width + getAlignOffsetX(),
						this.getY() + height + getAlignOffsetY(), 0);

				// Top edge between the corners
				int offsetX = loader.getGSlot(tileIndex).getPartWidth(1, loader.getTicks());
				int offsetY = loader.getGSlot(tileIndex).getPartWidth(3, loader.getTicks());
				j = loader.getGSlot(tileIndex).getPartWidth(2, loader.getTicks());
				if (j > 0) {
					k = this.getX() + getAlignOffsetX() + offsetX;
					int posTop = this.getY() + getAlignOffsetY();
					// The run is shortened by both corner widths, so edge pieces start after the
					// left corner and stop near the right one.
					offset = this.getX() + width + getAlignOffsetX() - offsetX - offsetY;
					for (; k < offset + j; k += j) {
						loader.getGSlot(tileIndex).draw(g, 2, loader.getTicks(),
								tileStyle, k, posTop, 0);
					}
				}

				// Bottom edge between the corners
				offsetX = loader.getGSlot(tileIndex).getPartWidth(6, loader.getTicks());
				offsetY = loader.getGSlot(tileIndex).getPartWidth(8, loader.getTicks());
				j = loader.getGSlot(tileIndex).getPartWidth(7, loader.getTicks());
				if (j > 0) {
					k = this.getX() + getAlignOffsetX() + offsetX;
					int posTop = this.getY() + getAlignOffsetY() + height;
					offset = this.getX() + width + getAlignOffsetX() - offsetX - offsetY;
					for (; k < offset + j; k += j) {
						loader.getGSlot(tileIndex).draw(g, 7, 0, tileStyle,
								k, posTop, 0);
					}
				}

				// Left edge between the corners
				offsetX = loader.getGSlot(tileIndex).getPartHeight(1, loader.getTicks());
				offsetY = loader.getGSlot(tileIndex).getPartHeight(6, loader.getTicks());
				j = loader.getGSlot(tileIndex).getPartHeight(4, loader.getTicks());
				if (j > 0) {
					k = this.getX() + getAlignOffsetX();
					int posTop = this.getY() + getAlignOffsetY() + offsetX;
					// The vertical run is shortened by the heights of the top and bottom corners
					// on this side.
					offset = this.getY() + height + getAlignOffsetY() - offsetX - offsetY;
					for (; posTop < offset + j; posTop += j) {
						loader.getGSlot(tileIndex).draw(g, 4, loader.getTicks(),
								tileStyle, k, posTop, 0);
					}
				}

				// Right edge between the corners
				offsetX = loader.getGSlot(tileIndex).getPartHeight(3, loader.getTicks());
				offsetY = loader.getGSlot(tileIndex).getPartHeight(8, loader.getTicks());
				i = loader.getGSlot(tileIndex).getPartHeight(5, loader.getTicks());
				if (i > 0) {
					k = this.getX() + getAlignOffsetX() + width;
					int posTop = this.getY() + getAlignOffsetY() + offsetX;
					offset = this.getY() + height + getAlignOffsetY() - offsetX - offsetY;
					for (; posTop < offset + i; posTop += i) {
						loader.getGSlot(tileIndex).draw(g, 5, loader.getTicks(),
								tileStyle, k, posTop, 0);
					}
				}
				break;
			// Layout modes other than 1 to 3 draw no border.
			default:
				return;
		}
	}

	/* Advances the animation timing; every 100 accumulated units add one tick. */
	protected final void advanceAnimation(int deltaMs) {
		animCounter += deltaMs;
		if (animCounter >= 100) {
			// Any excess over 100 is dropped. For example, 60 then 70 gives one tick and discards
			// 30. A call never adds more than one tick.
			animCounter = 0;
			animTick++;
		}
	}

	/* Resets the animation tick count. */
	protected final void resetAnimation() {
		animTick = 0;
	}

	/* Getter. Returns the current animation tick count. */
	protected final int getAnimTick() {
		return animTick;
	}

	public abstract void onInit();
	public abstract void paint(Graphics g, ListState ls, SlotLoader loader);
	public abstract boolean update(int keyCode, ListState ls);
	public abstract void save(DataOutputStream out);
	public abstract void load(DataInputStream in);
	public abstract int getKind();

	/* Saves the base fields of this widget to a data output stream. */
	final void saveBase(DataOutputStream out) {
		// The write order must match loadBase. Animation and saved-clip fields are not stored, and
		// write errors are ignored.
		try {
			out.writeInt(drawMode);
			out.writeInt(layoutMode);
			out.writeInt(flags);
			out.writeInt(x);
			out.writeInt(y);
			out.writeInt(width);
			out.writeInt(height);
			out.writeInt(spacingX);
			out.writeInt(spacingY);
			out.writeInt(tileIndex);
			out.writeInt(tileStyle);
			out.writeBoolean(visible);
		} catch (Exception e) {}
	}

	/* Restores the base fields of this widget from a data input stream. */
	final void loadBase(DataInputStream in) {
		// A failed read leaves the earlier fields loaded and the rest unchanged, with no signal to
		// the caller.
		try {
			drawMode = in.readInt();
			layoutMode = in.readInt();
			flags = in.readInt();
			x = in.readInt();
			y = in.readInt();
			width = in.readInt();
			height = in.readInt();
			spacingX = in.readInt();
			spacingY = in.readInt();
			tileIndex = in.readInt();
			tileStyle = in.readInt();
			visible = in.readBoolean();
		} catch (Exception e) {}
	}
}
