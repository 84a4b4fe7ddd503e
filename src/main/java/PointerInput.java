/**
 * Singleton that queues pointer callbacks as triples of type (1 press, 2 drag, 3 release), x and
 * y, and drops them while SoundManager.touchOff is set. poll drains the queue into static fields
 * that isInside and swiped then read, so callers see at most one event per poll.
 */
final class PointerInput
{
	PointerInput() {
		this.head = 0;
		this.tail = 0;
		this.events = new int[30000];
	}

	public static PointerInput getInstance() {
		if (PointerInput.instance == null) {
			PointerInput.instance = new PointerInput();
		}
		return PointerInput.instance;
	}

	public static void release() {
		PointerInput.instance = null;
	}

	public final void clearEvents() {
		PointerInput.eventType = 0;
		for (int i = 0; i < this.events.length; ++i) {
			this.events[i] = 0;
		}
	}

	/**
	 * True only during a drag; the rectangle includes its left and top edges and excludes its
	 * right and bottom edges.
	 */
	public static boolean isInside(final int x, final int y, final int width, final int height) {
		return PointerInput.eventType == 2 && PointerInput.pointerX >= x && PointerInput.pointerX < x + width && PointerInput.pointerY >= y && PointerInput.pointerY < y + height;
	}

	private static void latchPress() {
		PointerInput.pressX = PointerInput.pointerX;
		PointerInput.pressY = PointerInput.pointerY;
		PointerInput.swipeLatched = true;
	}

	// directions 1 and 2 are vertical, 3 and 4 horizontal
	public static boolean swiped(final int n) {
		// Compares the release point with the press point: 1 means the pointer moved down over 9
		// pixels, 2 up, 3 right over 30 and 4 left. A match moves the press point here, so a
		// second test on the same event fails, and the next drag is dropped.
		if (PointerInput.eventType != 3) {
			return false;
		}
		switch (n) {
			case 1: {
				if (PointerInput.pressY - PointerInput.pointerY < -9) {
					latchPress();
					return true;
				}
				break;
			}
			case 2: {
				if (PointerInput.pressY - PointerInput.pointerY > 9) {
					latchPress();
					return true;
				}
				break;
			}
			case 3: {
				if (PointerInput.pressX - PointerInput.pointerX < -30) {
					latchPress();
					return true;
				}
				break;
			}
			case 4: {
				if (PointerInput.pressX - PointerInput.pointerX > 30) {
					latchPress();
					return true;
				}
				break;
			}
		}
		return false;
	}

	public final void pressed(final int n, final int n2) {
		if (SoundManager.touchOff) {
			return;
		}
		this.enqueue(1, n, n2);
	}

	public final void released(final int n, final int n2) {
		if (SoundManager.touchOff) {
			return;
		}
		this.enqueue(3, n, n2);
	}

	public final void dragged(final int n, final int n2) {
		if (SoundManager.touchOff) {
			return;
		}
		this.enqueue(2, n, n2);
	}

	// events are stored as (type, x, y) triples in a ring buffer
	private void enqueue(final int n, final int pointerX, final int pointerY) {
		// The wrap is tested only before a triple; 30000 is a multiple of 3, so a triple is never
		// split.
		if (this.head >= this.events.length) {
			this.head = 0;
		}
		this.events[this.head++] = n;
		this.events[this.head++] = pointerX;
		this.events[this.head++] = pointerY;
	}

	public final void poll() {
		boolean b = false;
		do {
			if (this.head != this.tail) {
				if (this.tail >= this.events.length) {
					this.tail = 0;
				}
				PointerInput.eventType = this.events[this.tail++];
				PointerInput.pointerX = this.events[this.tail++];
				PointerInput.pointerY = this.events[this.tail++];
				// A press or a drag is reported at once, but a release only when it is the last
				// queued event; a release with more events behind it is skipped.
				if (PointerInput.eventType == 1) {
					PointerInput.pressX = PointerInput.pointerX;
					PointerInput.pressY = PointerInput.pointerY;
					b = true;
				}
				if (PointerInput.eventType == 2) {
					b = true;
				}
				if (PointerInput.eventType == 3 && this.tail == this.head) {
					b = true;
				}
				// After a swipe, the first drag is reported as no event, so isInside does not fire
				// on it.
				if (PointerInput.swipeLatched && PointerInput.eventType == 2) {
					PointerInput.swipeLatched = false;
					PointerInput.eventType = 0;
				}
			}
			else {
				PointerInput.eventType = 0;
				b = true;
			}
		} while (!b);
	}

	private static PointerInput instance = null;
	public static int eventType = 0;
	private int head = 0;
	private int tail = 0;
	private int[] events;
	public static int pointerX;
	public static int pointerY;
	private static int pressX;
	private static int pressY;
	private static boolean swipeLatched = false;
}
