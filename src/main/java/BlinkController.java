/**
 * Blink behavior that hides its entity on ticks 0 to 2 of each ten-tick cycle and, on the other
 * seven, shows it only if start saw flag 0x8 on the entity. When constructed with blinking true,
 * it starts on attach and runs on every frame, and removeFrom makes the entity visible again.
 * Otherwise it runs only in focused frames, restarting on each focus and showing the entity on
 * blur.
 */
public final class BlinkController extends Behavior
{
	BlinkController(final boolean blinking) {
		this.armed = false;
		this.tick = -1;
		this.blinking = false;
		this.blinking = blinking;
		super.behaviorType = 38;
	}

	BlinkController() {
		this(false);
	}

	final void attach(final Entity entity) {
		if (this.blinking) {
			this.start(entity);
		}
	}

	final void onFrame(final Entity entity) {
		if (this.blinking) {
			// hidden for 3 ticks out of every 10
			if (this.tick++ % 10 < 3) {
				entity.setVisible(false);
			}
			else {
				entity.setVisible(this.armed);
			}
		}
	}

	final void onFocusedFrame(final Entity entity) {
		if (!this.blinking) {
			if (this.tick++ % 10 < 3) {
				entity.setVisible(false);
			}
			else {
				entity.setVisible(this.armed);
			}
		}
	}

	final void onFocus(final Entity entity) {
		this.start(entity);
	}

	final void onBlur(final Entity entity) {
		entity.setVisible(true);
	}

	/**
	 * Resets the cycle so the next frame hides the entity, and latches flag 0x8 as the visibility
	 * for the shown phase; changes to that flag have no effect until the next restart.
	 */
	private void start(final Entity entity) {
		this.tick = 0;
		this.armed = false;
		if ((entity.flags & 0x8) != 0x0) {
			this.armed = true;
		}
	}

	final void removeFrom(final Entity entity) {
		super.removeFrom(entity);
		if (this.blinking) {
			entity.setVisible(true);
		}
	}

	static BlinkController get(final Entity entity) {
		return (BlinkController)entity.findBehavior((byte)38);
	}

	private boolean armed;
	private int tick;
	private boolean blinking;
}
