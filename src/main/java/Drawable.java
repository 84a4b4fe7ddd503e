/*
 * Behavior that draws: render hands each call to paint, which subclasses override.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Drawable extends Behavior
{
	Drawable()
	{
		// Every drawable starts with flag 32 set.
		setFlag(32);
	}

	void attach(Entity entity)
	{
	}

	void step(Entity entity)
	{
	}

	void render(Entity entity, Graphics graphics)
	{
		paint(entity, graphics);
	}

	void paint(Entity entity, Graphics graphics)
	{
	}

	final boolean hasOption(int option)
	{
		return hasFlag(option);
	}
}
