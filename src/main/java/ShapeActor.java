/*
 * Draws an outline rectangle, a filled rectangle or a two-colour panel frame at the entity's world
 * position plus an offset, optionally centred on either axis by alignment bits. Style 3 builds
 * rounded corners from four circles unless SoundManager.squareFrames selects a plain bordered box.
 * Instances are set up through public fields or setBounds; update does nothing and step only
 * defers to the superclass.
 */
import javax.microedition.lcdui.Graphics;

public final class ShapeActor extends Drawable
{

	public int	shape;
	public int	color;
	public int	highlight;
	public Point	size;
	private Point	position;
	private Point	offset;
	private int	alignment;

	final void update(Entity entity)
	{
	}

	/**
	 * Shape starts at 0, which paint draws nothing for until a shape is set.
	 */
	private ShapeActor(int align, int dx, int dy)
	{
		position = new Point();
		offset = new Point();
		size = new Point();
		alignment = align;
		offset.x = dx;
		offset.y = dy;
		shape = 0;
	}

	/**
	 * The style argument is ignored; the no-argument constructor ends here with alignment 3,
	 * centring on both axes.
	 */
	ShapeActor(int style, int align)
	{
		this(align, 0, 0);
	}

	private ShapeActor(int style)
	{
		this(0, style);
	}

	ShapeActor()
	{
		this(3);
	}

	final ShapeActor setBounds(int width, int height, int rgb, boolean flag)
	{
		shape = 2;
		size.x = width;
		size.y = height;
		color = rgb;
		return this;
	}

	final void step(Entity entity)
	{
		super.step(entity);
	}

	final void paint(Entity entity, Graphics g)
	{
		position.set(entity.getWorldPosition().x + offset.x, entity.getWorldPosition().y + offset.y);
		int x = position.x;
		int y = position.y;
		g.setColor(color);
		// Bit 1 centres horizontally and bit 2 vertically: a 100x40 shape at x 50 with bit 1
		// starts at x 0.
		if ((alignment & 1) != 0)
		{
			x -= size.x >> 1;
		}
		if ((alignment & 2) != 0)
		{
			y -= size.y >> 1;
		}
		switch (shape)
		{
			default:
				break;
			case 1:
				g.drawRect(x, y, size.x, size.y);
				break;
			case 2:
				g.fillRect(x, y, size.x, size.y);
				break;
			case 3:
				int inner;
				int inset;
				int width;
				int height;
				if (!SoundManager.squareFrames)
				{
					int corner;
					// With size.y 40: corner = 10, inner = 5 + 2 = 7, inset = (10 - 7) >> 1 = 1,
					// so the frame grows by 1 pixel on every side. The outer shape is painted in
					// color first, then a smaller highlight shape over it, leaving a color rim.
					inner = ((corner = size.y >> 2) >> 1) + (corner >> 2);
					inset = corner - inner >> 1;
					width = size.x;
					height = size.y;
					x -= inset;
					y -= inset;
					width += inset << 1;
					height += inset << 1;
					g.setColor(color);
					fillRoundRect(g, x, y, corner, corner, width, height);
					// Two overlapping rectangles fill the cross between the four corner circles.
					g.fillRect(x + (corner >> 1), y, width - corner, height);
					g.fillRect(x, y + (corner >> 1), width, height - corner);
					g.setColor(highlight);
					fillRoundRect(g, x, y, inner, corner, width, height);
					// The highlight rectangles are pulled in by (corner - inner) / 2 so the outer
					// colour stays visible along the edges.
					g.fillRect(x + (corner >> 1), y + (corner - inner >> 1), width - corner, height - (corner - inner >> 1 << 1));
					g.fillRect(x + (corner - inner >> 1), y + (corner >> 1), width - (corner - inner >> 1 << 1), height - corner);
					break;
				}
				int unit;
				int border;
				// With size.y 40: unit = 10 and border = 1, so a color box one pixel larger on
				// each side sits under a highlight box of exactly the shape's size.
				border = (unit = size.y >> 2) >> 3;
				x -= border;
				y -= border;
				width = size.x;
				height = size.y;
				g.setColor(color);
				g.fillRect(x, y, width + (border << 1), height + (border << 1));
				g.setColor(highlight);
				g.fillRect(x + border, y + border, width, height);
				break;
		}
	}

	/**
	 * Each circle of diameter d is centred corner/2 inside one corner of the w-by-h box; a
	 * 0-to-360 arc fills a whole circle.
	 */
	private static void fillRoundRect(Graphics g, int x, int y, int d, int corner, int w, int h)
	{
		g.fillArc((x - (d >> 1)) + (corner >> 1), (y - (d >> 1)) + (corner >> 1), d, d, 0, 360);
		g.fillArc((x - (d >> 1)) + (corner >> 1), ((y + h) - (d >> 1)) - (corner >> 1), d, d, 0, 360);
		g.fillArc(((x + w) - (d >> 1)) - (corner >> 1), (y - (d >> 1)) + (corner >> 1), d, d, 0, 360);
		g.fillArc(((x + w) - (d >> 1)) - (corner >> 1), ((y + h) - (d >> 1)) - (corner >> 1), d, d, 0, 360);
	}
}
