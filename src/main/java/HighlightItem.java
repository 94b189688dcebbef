/*
 * Draws one full-width row with an icon for highlighted entries whose text starts with xq, plus a
 * label cut with an ellipsis when it would overflow. The cut label is worked out on the first
 * paint and cached in truncateAt and truncated. A static reference tracks the focused row, so
 * traversing into a row clears the mark on the previous one.
 */
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * list row item with an optional icon and a truncated label
 */
public final class HighlightItem extends CustomItem {
	String keyName;
	String value;
	String label;
	boolean highlighted;

	private int truncateAt = -1;
	private String truncated;
	String text = AppMidlet.strings[131];

	// static settings
	private static int rowHeight;
	private static final Font font = Font.getDefaultFont();
	private static Image icon;
	private static int iconWidth, iconHeight;
	static {
		try {
			// If the icon fails to load, the later assignments are skipped, and rowHeight and the
			// icon sizes stay 0.
			icon = Image.createImage("/ico16.png");
			iconWidth = icon.getWidth();
			iconHeight = icon.getHeight();
			rowHeight = font.getHeight() + 4;
		} catch (Exception ex) {
			AppMidlet.logError(ex);
		}
	}

	boolean focused;
	boolean enabled;
	HighlightItem right;
	HighlightItem left;
	private static HighlightItem focusedItem;

	public HighlightItem(String key, String resource, String label, String value, boolean online) {
		super(null);
		this.label = label;
		this.value = value;
		this.keyName = key;
		this.setPresence(resource, online);

		this.addCommand(AppMidlet.inviteCommand);
		this.addCommand(AppMidlet.savedGamesCommand);
		this.addCommand(AppMidlet.deleteCommand);
		this.setDefaultCommand(AppMidlet.inviteCommand);
	}

	protected final int getMinContentWidth() {
		return AppMidlet.canvasWidth;
	}

	protected final int getMinContentHeight() {
		return rowHeight;
	}

	protected final int getPrefContentWidth(final int width) {
		return AppMidlet.canvasWidth;
	}

	protected final int getPrefContentHeight(final int height) {
		return rowHeight;
	}

	protected final void paint(final Graphics g, final int w, final int h) {
		g.setFont(font);

		// draw background: black when focused, light grey otherwise
		g.setColor(focused ? 0 : 0xC0C0C0);
		g.fillRect(0, 0, AppMidlet.canvasWidth, rowHeight);
		// Only the low 24 bits count, so this is white.
		g.setColor(focused ? 0xFFFFFFFF : 0);

		// draw icon at left
		if (highlighted && text.startsWith("xq")) {
			// Centred vertically: for example, a 20-pixel row and a 16-pixel icon give y = 2.
			g.drawImage(icon, 2, (h - iconHeight) >> 1, 0);
		}

		int offset = iconWidth + 4;
		// try to draw the label
		if (truncateAt == -1) {
			char[] chars = label.toCharArray();
			int availableWidth = AppMidlet.canvasWidth - (offset + 4);
			// truncate long label
			if (font.stringWidth(label) >= availableWidth) {
				int k = 0;
				for (int i = 0; i < chars.length; i++) {
					k += font.charWidth(chars[i]);
					if (k >= availableWidth) {
						// Cuts two characters before the one that crosses the limit: with 10-pixel
						// characters and 100 pixels free, the sum reaches 100 at index 9, so 7
						// characters plus "..." are drawn.
						truncateAt = i - 2;
						truncated = label.substring(0, truncateAt) + "...";
						g.drawString(truncated, offset, 2, Graphics.TOP | Graphics.LEFT);
						return;
					}
				}
			} else {
				// draw the whole label
				truncateAt = chars.length;
				truncated = label;
			}
		}

		g.drawString(truncated, offset, 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returning false tells MIDP this item does no internal scrolling, so focus moves on; the call
	 * only marks this row and repaints the previous one.
	 */
	protected final boolean traverse(final int dir, final int w, final int h, final int[] visRect_inout) {
		this.notifyStateChanged();
		focused = true;
		repaint();

		if (focusedItem != null && focusedItem != this) {
			focusedItem.focused = false;
			focusedItem.repaint();
		}

		focusedItem = this;
		return false;
	}

	final void setPresence(String resource, boolean online) {
		this.text = resource;
		this.highlighted = online;
	}
}
