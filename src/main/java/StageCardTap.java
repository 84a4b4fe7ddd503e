// A stage's tap: a release inside the stage's frame, with no drag since the press, hands the
// stage's look to the owner, as a drag over the look's own picture does (PointerInput.isInside
// sees only drags).
public final class StageCardTap extends Behavior
{
	private Listener	owner;
	private boolean		dragged;

	StageCardTap(Listener owner)
	{
		this.owner = owner;
	}

	final void attach(Entity entity)
	{
	}

	final void onFrame(Entity entity)
	{
		Point frame = entity.getWorldPosition();
		Entity look = entity.findChild((byte) 11);
		// A press clears the flag and a drag sets it, so only a release with no drag since the
		// press counts.
		if (PointerInput.eventType == 1 || PointerInput.eventType == 2)
		{
			dragged = PointerInput.eventType == 2;
		}
		else if (PointerInput.eventType == 3 && !dragged && look != null && PointerInput.pointerX >= frame.x && PointerInput.pointerX < frame.x + ResourceCache.getWidth2((short) 115)
				&& PointerInput.pointerY >= frame.y && PointerInput.pointerY < frame.y + ResourceCache.getHeight2((short) 115))
		{
			owner.onMessage(look, 105);
		}
	}
}
