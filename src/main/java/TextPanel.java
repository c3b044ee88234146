import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class TextPanel extends Widget {
	private String text;             // Original panel text
	private Frame frame;             // Rendering frame
	private static Caption sharedCaption; // Shared input caption
	private boolean active;          // Active flag
	private boolean matched;         // Match result
	private boolean complete;        // Completion flag
	private int minLength;           // Shortest accepted caption
	private int nextPage;            // Page on cancel; a negative one rejects incomplete input
	private int rejectPage;          // Page for a caption that is too short
	private String title;             // Input caption title
	private int offsetX;             // Text left inset
	private int offsetY;             // Text right inset
	private int extentX;             // Text top offset
	private int extentY;             // Text bottom offset
	private int alignment;           // Frame alignment
	private int containerWidth;      // Caption mode (0, 1 or 2)
	private int containerHeight;     // Passed on to the caption
	private int acceptPage;          // Page for an accepted caption

	/* Default constructor. */
	public TextPanel() {
		active = false;
		minLength = 0;
		nextPage = 0;
		rejectPage = 0;
		title = "";
	}

	public final int getKind() {
		// Kind 6 identifies this widget type to callers of getKind.
		return 6;
	}

	public final void initFrame() {
		frame = new Frame();
		// The frame is the widget box shrunk by the four insets after alignment. For example,
		// x=10, width=100, no flags, offsetX=4 and offsetY=6 give frame x=14 and width=90.
		frame.setX(this.getX() + getAlignOffsetX() + offsetX);
		frame.setY(this.getY() + getAlignOffsetY() + extentX);
		frame.setWidth(this.getWidth() - offsetX - offsetY);
		frame.setHeight(this.getHeight() - extentX - extentY);
		frame.setAlignment(alignment);
		// Caption.initKeyCodes runs every time a frame is built, so building a frame also resets caption
		// state.
		Caption.initKeyCodes();
	}

	public final void initCaption(SlotLoader loader) {
		// Values other than 1 and 2, including 0, select caption mode 0.
		switch (containerWidth) {
			case 1:
				sharedCaption = new Caption(title, loader.getStatusStore(), 
					containerHeight, 1);
				break;
			case 2:
				sharedCaption = new Caption(title, loader.getStatusStore(), 
					containerHeight, 2);
				break;
			default:
				sharedCaption = new Caption(title, loader.getStatusStore(), 
					containerHeight, 0);
				break;
		}
	}

	public final void onInit() {}

	public final void paint(Graphics gfx, ListState ls, SlotLoader loader) {
		// Drawing needs initFrame and initCaption to have run first, since frame and sharedCaption
		// are used without checks.
		if (active) {
			drawTile(gfx, loader);
			loader.applySlot(getSpacingX(), getSpacingY());
			frame.setRenderer(loader.getStatusStore());
			// The shown text is the panel text, a blank line, the typed input, then '_' as a
			// cursor. For example, "Name?" with input "Al" becomes "Name?\n\nAl_".
			String displayText = text + "\n\n";
			if (sharedCaption.getText().length() > 0) {
				displayText = displayText + sharedCaption.getText();
			}
			displayText = displayText + '_';
			frame.setText(displayText);
			frame.setColor(getSpacingY());
			drawEdges(gfx, loader);
			frame.paint(gfx);
		}
	}

	/* Setters */
	public final void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public final void setNextPage(int nextPage) {
		this.nextPage = nextPage;
	}

	public final void setRejectPage(int rejectPage) {
		this.rejectPage = rejectPage;
	}

	/* Getters */
	public final int getMinLength() {
		return minLength;
	}

	public final int getNextPage() {
		return nextPage;
	}

	public final int getRejectPage() {
		return rejectPage;
	}

	/* Setters */
	public final void setText(String text) {
		this.text = text;
	}

	public final void show() {
		active = true;
	}

	public final void hide() {
		active = false;
	}

	/* Getters */
	public final boolean isActive() {
		return active;
	}

	public final boolean isMatched() {
		return matched;
	}

	public final boolean isComplete() {
		return complete;
	}

	/**
	 * sharedCaption is static, so every panel reads and writes the same input. Only the most
	 * recent initCaption call takes effect.
	 */
	public static String getCaption() {
		return sharedCaption.getText();
	}

	/* Core methods */

	public final boolean update(int key, ListState ls) {
		if (active) {
			matched = sharedCaption.handleKey(key);
			if (matched) {
				complete = sharedCaption.isDone();
				// A negative next page makes a match on incomplete input a non-match. The complete
				// flag still records the caption's own answer.
				if (!complete && nextPage < 0) {
					matched = false;
				}
			}

			// Any key is consumed while the panel is active, whether it matched or not. Inactive
			// panels return false so the key can go elsewhere.
			return true;
		} else {
			return false;
		}
	}

	/* Setters */
	public final void setOffsetX(int x) {
		offsetX = x;
	}

	public final void setOffsetY(int y) {
		offsetY = y;
	}

	public final void setExtentX(int x) {
		extentX = x;
	}

	public final void setExtentY(int y) {
		extentY = y;
	}

	public final void setAlignment(int a) {
		alignment = a;
	}

	public final void setContainerWidth(int w) {
		containerWidth = w;
	}

	public final void setContainerHeight(int h) {
		containerHeight = h;
	}

	public final void setAcceptPage(int page) {
		acceptPage = page;
	}

	public final int getAcceptPage() {
		return acceptPage;
	}

	/* Saves the state of this text panel to a data output stream. */

	public final void save(DataOutputStream out) {
		// Fields are written in the same order load reads them, so changing one order breaks the
		// other. text, title, matched and complete are not stored.
		saveBase(out);
		try {
			out.writeInt(offsetX);
			out.writeInt(offsetY);
			out.writeInt(extentX);
			out.writeInt(extentY);
			out.writeInt(alignment);
			out.writeBoolean(active);
			out.writeInt(minLength);
			out.writeInt(nextPage);
			out.writeInt(rejectPage);
			out.writeInt(containerWidth);
			out.writeInt(containerHeight);
			out.writeInt(acceptPage);
		} catch (Exception e) {}
	}

	/* Restores the state of this text panel from a data input stream. */

	public final void load(DataInputStream in) {
		loadBase(in);
		try {
			offsetX = in.readInt();
			offsetY = in.readInt();
			extentX = in.readInt();
			extentY = in.readInt();
			alignment = in.readInt();
			active = in.readBoolean();
			minLength = in.readInt();
			nextPage = in.readInt();
			rejectPage = in.readInt();
			containerWidth = in.readInt();
			containerHeight = in.readInt();
			acceptPage = in.readInt();
		} catch (Exception e) {
			containerWidth = 0;
			containerHeight = 10;
		}
	}
}
