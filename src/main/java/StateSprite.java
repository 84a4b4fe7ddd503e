/**
 * Switches an entity between two child views found by type, 28 as primary and 29 as secondary:
 * state 1 shows and enables the primary, and states 2 and 3 the secondary. setState also adds a
 * BlinkController for state 3 when no type-38 behaviour exists, and sets flag 2 on an existing one
 * for any other state. Every frame re-applies the state; in state 3 it forwards the menu's last
 * action to the listener, and in state 1 on screens under 320 pixels high it re-anchors the
 * primary picture by parent focus.
 */
public final class StateSprite extends Behavior
{

	StateSprite(int slot, short itemId)
	{
		state = 1;
		this.slot = slot;
		this.itemId = itemId;
		behaviorType = 12;
	}

	final byte getSlotType()
	{
		// Keeps the low five bits, so slot 0x45 gives type 5.
		return (byte) (slot & 0x1f);
	}

	final boolean isFullBody()
	{
		SceneEntry se = SceneEntry.findById(itemId);
		for (int i = 0; i < se.tags.length; i++)
		{
			// Prints every tag with its index before the tag-0 check.
			System.out.println((new StringBuffer()).append("").append(se.tags[i]).append("/").append(i).toString());
		}

		return se.hasTag(0);
	}

	private void applyState(Entity entity)
	{
		// The children are looked up once and cached; while no primary is found, the lookup
		// repeats on each call.
		if (primary == null)
		{
			secondary = entity.findChild((byte) 29);
			primary = entity.findChild((byte) 28);
		}
		if (primary == null)
		{
			return;
		}
		switch (state)
		{
			default:
				break;
			case 1:
				primary.setVisible(true);
				primary.setEnabled(true);
				secondary.setVisible(false);
				secondary.setEnabled(false);
				break;
			case 2:
				primary.setVisible(false);
				primary.setEnabled(false);
				secondary.setVisible(true);
				secondary.setEnabled(true);
				break;
			case 3:
				primary.setVisible(false);
				primary.setEnabled(false);
				secondary.setVisible(true);
				secondary.setEnabled(true);
				break;
		}
	}

	final void attach(Entity entity)
	{
		applyState(entity);
	}

	final void setState(Entity entity, int s)
	{
		state = s;
		applyState(entity);
		Behavior back = entity.findBehavior((byte) 38);
		switch (state)
		{
			default:
				if (back != null)
				{
					back.setFlag(2);
				}
				break;
			case 3:
				if (back == null)
				{
					entity.addBehavior(new BlinkController(true));
				}
				break;
		}
	}

	final void onFrame(Entity entity)
	{
		applyState(entity);
		if (state == 3)
		{
			if (listener != null)
			{
				int event;
				// A non-zero last menu action is passed on each frame for as long as state 3
				// lasts.
				if ((event = GameMenu.getInstance().lastAction) != 0)
				{
					listener.onMessage(entity, event);
				}
			}
		}
		else
		{
			if (state == 1)
			{
				if (GameScreen.screenHeight < 320)
				{
					int oldAnchor;
					PictureSprite sprite = PictureSprite.fromNode(primary);
					oldAnchor = sprite.anchor;
					if (entity.parent.isFocused())
					{
						// The anchor is 3 when the parent has focus and 0x11 otherwise; layout
						// runs only when it changed, not every frame.
						sprite.anchor = 3;
					}
					else
					{
						sprite.anchor = 0x11;
					}
					if (oldAnchor != sprite.anchor)
					{
						sprite.layout();
					}
				}
			}
		}
	}

	final void onFocusedFrame(Entity entity)
	{
	}

	final void onFocus(Entity entity)
	{
	}

	final void onBlur(Entity entity)
	{
	}

	private Entity	primary;
	private Entity	secondary;
	private int		state;
	Listener		listener;
	public int		slot;
	public short	itemId;
}
