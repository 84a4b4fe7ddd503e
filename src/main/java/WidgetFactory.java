/**
 * Builds menu entity trees: dialogs made of a frame, a text label, either soft keys or a
 * two-button row, and arrow icons; three-image buttons driven by TriStateSprite; labels; and
 * icons. Dialog size comes from the screen size and the button image, and fitHeight fits the
 * height to the text when flag bit 2 is set. In createDialogFull, bit 1 uses soft keys in place of
 * the button row, bit 4 drops the frame and arrows and, unless 0x40 is set, the soft keys, 0x20
 * makes the text scroll, 0x40 forces soft keys, and 0x80 drops the frame in the flagged variant.
 */
public final class WidgetFactory
{

	public static Entity createTextPanel(int textId, Listener listener)
	{
		// Defaults: soft-key texts 8 and 9, type 37, font 1, flags 3 (soft keys and fitted
		// height), highlight 0xff4492, colour 0xe0e0e0 and text alignment 3.
		return createTextPanel(GameMenu.getString(textId), 8, 9, (byte) 37, listener, (byte) 1, 3, 0xff4492, 0xe0e0e0, 3);
	}

	public static Entity createTextPanel(String s, int leftTextId, int rightTextId, byte type, Listener listener, byte font, int flags, int highlight, int color, int textAlign)
	{
		// On a 240x320 screen the width is 240 - 40 = 200, or twice image 61's width if that is
		// larger, and the height is 320 - max(53, 48) = 267.
		return createDialog(s, leftTextId, rightTextId, type, listener, font, flags, Math.max(GameScreen.screenWidth - GameScreen.screenWidth / 6, ResourceCache.getImage((short) 61).getWidth() << 1), GameScreen.screenHeight - Math.max(GameScreen.screenHeight / 6, 48), highlight, color, textAlign);
	}

	public static int fitHeight(String s, byte font, int flags, int width, int maxHeight)
	{
		int height = maxHeight;
		if ((flags & 2) != 0)
		{
			int handleH;
			handleH = ResourceCache.getHeight2((short) 61);
			boolean flag1;
			flag1 = (flags & 1) != 0;

			int w;
			w = Math.min(GameMenu.fonts[font].getTextHeight(s, width) + GameMenu.fonts[font].lineHeight() + (flag1 ? 0 : handleH), maxHeight);
			w = Math.max(GameMenu.fonts[font].lineHeight() * 5 + (flag1 ? 0 : handleH), w);
			height = w;
		}
		return height;
	}

	public static Entity createDialog(String s, int leftTextId, int rightTextId, byte type, Listener listener, byte font, int flags, int width, int maxHeight, int highlight, int color, int textAlign)
	{
		return createDialogFull(s, leftTextId, rightTextId, type, listener, font, flags, width, maxHeight, highlight, color, textAlign, false);
	}

	public static Entity createDialogFull(String s, int leftTextId, int rightTextId, byte type, Listener listener, byte font, int flags, int width, int maxHeight, int highlight, int color, int textAlign, boolean flag)
	{
		boolean simple;

		if (flag)
		{
			simple = (flags & 1) != 0 || (flags & 0x80) != 7;
		}
		else
		{
			simple = (flags & 1) != 0;
		}
		int height = fitHeight(s, font, flags, width, maxHeight);
		Entity dialog;
		dialog = new Entity(type);
		if ((flags & 4) == 0 && !flag || (flags & 4) == 0 && (flags & 0x80) == 0 && flag)
		{
			ShapeActor frame;
			frame = new ShapeActor();
			frame.shape = 3;
			frame.size.x = width;
			frame.size.y = height;
			frame.color = color;
			frame.highlight = highlight;
			dialog.addBehavior(frame);
		}
		// The dialog is centred on screen, and its children are placed relative to that centre.
		dialog.setPosition(GameScreen.centerX, GameScreen.centerY);
		if ((flags & 0x40) != 0)
		{
			simple = true;
			GameMenu.getInstance().setSoftKeys(leftTextId, rightTextId);
		}
		else
		if (simple)
		{
			if ((flags & 4) == 0)
			{
				GameMenu.getInstance().setSoftKeys(leftTextId, rightTextId);
			}
		}
		else
		{
			Entity buttons;
			buttons = new Entity(type);
			FocusNavigator navigator = new FocusNavigator((byte) 0);
			buttons.addBehavior(navigator);
			buttons.setSelected(true);
			Entity button;
			// The two buttons sit a quarter of the width left and right of centre on the bottom
			// edge. They use image 61 for normal and 62 for pressed and focused; a negative text
			// id gives an empty caption.
			button = createMenu(leftTextId >= 0 ? GameMenu.getString(leftTextId) : "", (byte) 33, -width / 4, height / 2, new short[]
							{
								61, 62, 62
							}, listener, 0x21, (byte) 1);
			buttons.insertChild(button, false, null);
			button = createMenu(rightTextId >= 0 ? GameMenu.getString(rightTextId) : "", (byte) 34, width / 4, height / 2, new short[]
							{
								61, 62, 62
							}, listener, 0x21, (byte) 1);
			buttons.insertChild(button, false, null);
			dialog.insertChild(buttons, false, null);
		}
		Entity label;
		// The label gets the full width plus seven eighths of the height: 267 - 33 = 234.
		label = createLabelAt(s, (byte) 14, 0, 0, textAlign, font, width, height - (height >> 3), (flags & 0x20) != 0);
		label.setSelected(true);
		dialog.insertChild(label, false, null);
		if ((flags & 4) == 0)
		{
			Entity arrow;
			// Arrow images 16 and 13 sit on the top and bottom edges as types 41 and 42, disabled
			// at first.
			arrow = (Entity) createIconAt((short) 16, 0, -(height / 2), 0x21, 0, (byte) 41).setEnabled(false);
			dialog.insertChild(arrow, false, null);
			arrow = (Entity) createIconAt((short) 13, 0, height / 2, 0x11, 0, (byte) 42).setEnabled(false);
			dialog.insertChild(arrow, false, null);
		}
		return dialog;
	}

	public static Entity getOwner(Entity entity)
	{
		if (entity != null)
		{
			return entity.parent.parent;
		}
		else
		{
			return null;
		}
	}

	public static Entity createMenu(String s, byte type, int x, int y, short frames[], Listener listener, int align, byte font)
	{
		Entity button;
		button = new Entity(type);
		TriStateSprite tristate = new TriStateSprite();
		button.addBehavior(tristate);
		button.setX(x);
		button.setY(y);
		Entity first = new Entity((byte) 4);
		// All three pictures report to the button's TriStateSprite, which is how message 105
		// reaches it.
		first.addBehavior(new PictureSprite(frames[0], 0, align).setListener(tristate));
		Entity second = new Entity((byte) 2);
		second.addBehavior(new PictureSprite(frames[1], 0, align).setListener(tristate));
		Entity third = new Entity((byte) 3);
		third.addBehavior(new PictureSprite(frames[2], 0, align).setListener(tristate));
		button.insertChild(first, false, null);
		button.insertChild(second, false, null);
		button.insertChild(third, false, null);
		if (s != null)
		{
			Entity caption = new Entity((byte) 5);
			TextSprite text = new TextSprite(s, font, 0);
			caption.addBehavior(text);
			if ((align & 0x20) != 0)
			{
				// With alignment bit 0x20, the caption is raised by half the normal image's
				// height.
				caption.setY(-ResourceCache.getImage(frames[0]).getHeight() / 2);
			}
			button.insertChild(caption, false, null);
		}
		tristate.listener = listener;
		return button;
	}

	private static PictureSprite setFrame(Entity node, short frameId)
	{
		PictureSprite picture = null;
		if (node == null)
		{
			return null;
		}
		// A null node or a node without a type-13 picture is skipped, so setFrames tolerates
		// missing children; it needs at least three frame ids.
		picture = (PictureSprite) node.findBehavior((byte) 13);
		if (picture != null)
		{
			picture.setImageId(frameId);
		}
		return picture;
	}

	public static Entity setFrames(Entity button, short frames[])
	{
		Entity child;
		child = null;
		child = button.findChild((byte) 4);
		setFrame(child, frames[0]);
		child = button.findChild((byte) 2);
		setFrame(child, frames[1]);
		child = button.findChild((byte) 3);
		setFrame(child, frames[2]);
		return button;
	}

	public static TextSprite setText(Entity node, String s)
	{
		TextSprite label = null;
		label = (TextSprite) node.findBehavior((byte) 14);
		if (label != null)
		{
			// Setting text also makes the label visible again; the node must not be null.
			label.text = s;
			label.visible = true;
		}
		return label;
	}

	static Entity createLabel(String caption, byte type, int x, int y, int align, byte font)
	{
		return createLabelAt(caption, type, x, y, align, font, -1, -1, false);
	}

	static Entity createLabelAt(String s, byte type, int x, int y, int align, byte font, int maxw, int wrapw, boolean scroll)
	{
		Entity label;
		label = new Entity(type);
		label.setPosition(x, y);
		// Both limits at 0 or above set max and wrap width, and only maxw above 0 sets just max
		// width; createLabel passes -1 and -1, so its labels have neither.
		if (maxw >= 0 && wrapw >= 0)
		{
			TextSprite text = new TextSprite(s, font, 0, align);
			text.setMaxWidth(maxw);
			text.setWrapWidth(wrapw);
			text.setScrolling(scroll);
			label.addBehavior(text);
		}
		else
		if (maxw > 0)
		{
			TextSprite text = new TextSprite(s, font, 0, align);
			text.setMaxWidth(maxw);
			text.setScrolling(scroll);
			label.addBehavior(text);
		}
		else
		{
			TextSprite text = new TextSprite(s, font, 0, align);
			text.setScrolling(scroll);
			label.addBehavior(text);
		}
		return label;
	}

	/**
	 * The kind argument is unused, and the icon always gets frame 0 and type 0.
	 */
	static Entity createIcon(short fid, int x, int y, int alignment, int kind)
	{
		return createIconAt(fid, x, y, alignment, 0, (byte) 0);
	}

	/**
	 * The kind argument is unused; the mirror flag goes to the picture, and the icon type is
	 * always 0.
	 */
	static Entity createIconFlip(short frameId, int px, int py, int alignment, int kind, boolean mirror)
	{
		Entity icon;
		icon = new Entity((byte) 0);
		PictureSprite picture = new PictureSprite(frameId, alignment, mirror);
		icon.addBehavior(picture);
		icon.setPosition(px, py);
		return icon;
	}

	static Entity createIconAt(short fid, int px, int py, int alignment, int frame, byte type)
	{
		Entity icon;
		icon = new Entity(type);
		PictureSprite picture = new PictureSprite(fid, frame, alignment);
		icon.addBehavior(picture);
		icon.setPosition(px, py);
		return icon;
	}
}
