/**
 * Drives a three-image button whose children of type 4, 2 and 3 mark normal (mode 1), pressed
 * (mode 2) and focused (mode 3): the current one gets flag 12 and the other two have it cleared.
 * Focus and blur switch between focused and normal. Action 5 while focused, or message 105, marks
 * a press. The next onFrame reports event 5 to the listener, and a later focused frame restores
 * the focused look.
 */
public final class TriStateSprite extends Behavior implements Listener
{

	TriStateSprite()
	{
		holding = false;
		mode = 1;
		behaviorType = 25;
	}

	private void setMode(int newMode)
	{
		mode = newMode;
		// Before the children are found, only the mode is recorded; loadState re-applies it once
		// they exist.
		if (first != null)
		{
			switch (mode)
			{
				case 1:
					first.setFlag(12);
					second.clearFlag(12);
					third.clearFlag(12);
					break;
				case 2:
					first.clearFlag(12);
					second.setFlag(12);
					third.clearFlag(12);
					break;
				case 3:
					first.clearFlag(12);
					second.clearFlag(12);
					third.setFlag(12);
					break;
				default:
					break;
			}
		}
	}

	private void loadState(Entity entity)
	{
		try
		{
			// Children are looked up again on every call, so replaced children are picked up; any
			// exception is ignored.
			first = entity.findChild((byte) 4);
			second = entity.findChild((byte) 2);
			third = entity.findChild((byte) 3);
			setMode(mode);
			return;
		}
		catch (Exception exception)
		{
			return;
		}
	}

	public final void attach(Entity entity)
	{
		loadState(entity);
	}

	public final void onFrame(Entity entity)
	{
		loadState(entity);
		if (holding)
		{
			if (listener != null)
			{
				listener.onMessage(entity, 5);
			}
		}
		else
		{
			// An unfocused button that was not pressed this frame is forced back to its normal
			// look.
			if (!entity.isFocused())
			{
				setMode(1);
			}
		}
		// The press is reported once, then cleared.
		holding = false;
	}

	final void onFocus(Entity entity)
	{
		loadState(entity);
		setMode(3);
	}

	final void onBlur(Entity entity)
	{
		loadState(entity);
		setMode(1);
	}

	private void press()
	{
		holding = true;
		setMode(2);
	}

	final void onFocusedFrame(Entity entity)
	{
		if (mode == 2)
		{
			setMode(3);
		}
		if (GameMenu.getInstance().lastAction == 5)
		{
			press();
		}
	}

	public final void onMessage(Entity entity, int event)
	{
		if (event == 105)
		{
			FocusNavigator navigator;
			// Before pressing, focus moves to entity.parent through the navigator of
			// entity.parent.parent, when one exists.
			if (entity.parent.parent != null && (navigator = FocusNavigator.get(entity.parent.parent)) != null)
			{
				navigator.setFocus(entity.parent);
			}
			press();
		}
	}

	private Entity	first;
	private Entity	second;
	private Entity	third;
	Listener	listener;
	private boolean	holding;
	private int	mode;
}
