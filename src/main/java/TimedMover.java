/**
 * Moves an entity from where it stands at attach time to a target over a fixed number of frames,
 * then snaps it exactly onto the target. Positions are held in fixed point and read back with >>
 * 8. Phase 2 counts a timer down by the menu frame time and sets flag 2 on the entity when it runs
 * out.
 */
public final class TimedMover extends Behavior
{

	TimedMover(int dx, int dy, int count)
	{
		pos = new Point();
		target = new Point();
		velocity = new Point();
		finished = false;
		rightAnchor = new Point();
		leftAnchor = new Point();
		phase = 1;
		target.set(dx, dy);
		rightAnchor.set(dx / 2, dy);
		leftAnchor.set(-dx / 2, dy);
		steps = count;
		behaviorType = 44;
	}

	final void attach(Entity entity)
	{
		if (phase == 1)
		{
			pos.x = entity.position.x;
			pos.y = entity.position.y;
			// The whole move is split evenly across the frames; a move of 100 pixels over 10 steps
			// advances 10 pixels per frame.
			velocity.set(target.x - pos.x, target.y - pos.y);
			velocity.toFixed();
			velocity.x /= steps;
			velocity.y /= steps;
			pos.toFixed();
		}
	}

	final void onFrame(Entity entity)
	{
		switch (phase)
		{
			default:
				break;
			case 1:
				if (steps < 0)
				{
					break;
				}
				// The position is set before adding the velocity, so the first frame shows the
				// start point. When steps reaches 0 the entity snaps to the target and steps
				// becomes -1, so later frames do nothing.
				if (steps-- > 0)
				{
					entity.setPosition(pos.x >> 8, pos.y >> 8);
					pos.x += velocity.x;
					pos.y += velocity.y;
				}
				else
				{
					entity.setPosition(target.x, target.y);
				}
				break;
			case 2:
				if (timer > 0L)
				{
					timer -= GameMenu.getInstance().frameTime;
					if (timer <= 0L)
					{
						entity.setFlag(2);
					}
				}
				break;
		}
	}

	private Point	pos;
	private Point	target;
	private Point	velocity;
	private int		steps;
	private boolean	finished;
	private Point	rightAnchor;
	private Point	leftAnchor;
	private byte	phase;
	private long	timer;
}
