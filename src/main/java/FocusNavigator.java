/**
 * Behavior that keeps one focused child among an entity's children and accepts only a child with
 * flag 4 set and flag 2 clear. findFocus repairs the focus and navigate applies commands.
 * layoutChildren rebuilds the selection and, in modes 1 and 3, places the children in a strip.
 * onFocusedFrame ties these together on each frame: it repairs the focus, lays the children out
 * again when their count changes, updates the two edge bars and turns GameMenu's last action into
 * a command.
 */
public final class FocusNavigator extends Behavior
{
	private FocusNavigator()
	{
		this.overflow = true;
		this.upKey = 1;
		this.downKey = 2;
		this.leftKey = 3;
		this.rightKey = 4;
		this.reversed = false;
		this.reserved = false;
		this.bound = false;
		this.lastSize = -1;
		this.locked = false;
		super.behaviorType = 27;
	}

	FocusNavigator(final byte mode) {
		this();
		this.mode = mode;
	}

	/**
	 * n becomes span, which layoutChildren uses as the visible width and navigate, in mode 2, as
	 * the number of children per row; n2 is not stored.
	 */
	FocusNavigator(final byte mode, final int n, final int n2, final int spacing) {
		this();
		this.mode = mode;
		this.spacing = spacing;
		this.span = n;
	}

	final void bind(final Entity leftBar, final Entity rightBar, final boolean b) {
		this.leftBar = leftBar;
		this.rightBar = rightBar;
		this.bound = true;
	}

	final void attach(final Entity entity) {
		this.layoutChildren(entity);
	}

	/**
	 * Caches the focus's next sibling at this moment, and findFocus leaves the focus through this
	 * cached sibling rather than through the live one.
	 */
	final void setFocus(final Entity focus) {
		this.focus = focus;
		this.focusNext = null;
		if (this.focus != null) {
			this.focusNext = this.focus.nextSibling;
		}
	}

	final int indexOf(final Entity entity) {
		return entity.indexOf(this.focus);
	}

	private void select(final Entity entity, final boolean selected) {
		if (!this.locked) {
			entity.setSelected(selected);
		}
	}

	/**
	 * Returns false and clears the focus when there are no children or none qualifies; when the
	 * focus moves it deselects the old one and lays out again, which calls back here once the new
	 * focus already qualifies.
	 */
	private boolean findFocus(final Entity entity) {
		if (this.focus == null) {
			this.setFocus(entity.firstChild);
			if (this.focus == null) {
				return false;
			}
			this.select(this.focus, false);
		}
		// walk the siblings (wrapping around) until one has flag 4 set and flag 2 clear
		Entity entity2 = this.focus;
		while (entity2 != null && (entity2.hasFlag(2) || !entity2.hasFlag(4))) {
			entity2 = ((entity2 == this.focus) ? this.focusNext : entity2.nextSibling);
			if (entity2 == null) {
				entity2 = entity.firstChild;
			}
			if (entity2 == this.focus || entity2 == null) {
				this.setFocus(null);
				return false;
			}
		}
		if (entity2 != this.focus) {
			this.select(this.focus, false);
			this.setFocus(entity2);
			this.layoutChildren(entity);
		}
		return true;
	}

	public final void layoutChildren(final Entity entity) {
		try {
			this.findFocus(entity);
			if (this.focus == null) {
				return;
			}
			// True when all children fit inside span, e.g. 4 children at spacing 20 give 80 < 100;
			// onFocusedFrame then hides both bars unless bind was called.
			this.overflow = (entity.childCount() * this.spacing < this.span);
			switch (this.mode) {
				case 0:
				case 2: {
					this.navigate(entity, 2);
					this.select(this.focus, true);
					break;
				}
				case 1:
				case 3: {
					this.navigate(entity, 2);
					final Entity[] children = entity.getChildren();
					int n = 0;
					while (n < children.length && children[n] != this.focus) {
						++n;
					}
					// Puts the focused child at 0: with spacing 20, span 100 and focus index 2,
					// the children sit at -40, -20, 0, 20 and 40, and only those within ±50 stay
					// visible.
					int n2 = -n * this.spacing;
					int n3 = this.span / 2;
					if (this.mode == 3) {
						// scroll back only as far as needed to keep the focused child inside the span
						n3 -= this.spacing / 2;
						n2 = -n3;
						// Spacing 20, span 100, ten children, focus index 5: n3 becomes 40 and n2
						// starts at -40, then steps to -60 and -80, where the slot after the focus
						// reaches 40, so the focus ends at 20.
						while (n2 + (children.length - 1) * this.spacing > n3 && n2 + (n + 1) * this.spacing > n3) {
							n2 -= this.spacing;
						}
					}
					for (int i = 0; i < children.length; ++i) {
						if (this.reversed) {
							children[i].setY(n2);
						}
						else {
							children[i].setX(n2);
						}
						if (n2 >= -n3 && n2 <= n3) {
							children[i].setVisible(true);
						}
						else {
							children[i].setVisible(false);
						}
						n2 += this.spacing;
					}
					this.select(this.focus, true);
					break;
				}
			}
		}
		catch (Exception ex) {}
	}

	private void navigate(final Entity entity, int b) {
		switch (b) {
			case 5:
			case 6: {
				this.findFocus(entity);
				if (this.focus == null) {
					return;
				}
				// Steps one child at a time and turns around at either end until it reaches a
				// child with flag 4; at worst it stops on the starting focus. Flag 2 is not tested
				// here, but the findFocus inside layoutChildren applies it.
				while (true) {
					if (b == 5) {
						if (this.focus.nextSibling != null) {
							this.setFocus(this.focus.nextSibling);
						}
						else {
							this.setFocus(entity.lastChild());
							b = 6;
						}
					}
					else {
						this.setFocus(entity.previousChild(this.focus));
						if (this.focus == null) {
							this.setFocus(entity.firstChild);
							b = 5;
						}
					}
					if (this.focus.hasFlag(4)) {
						break;
					}
				}
				this.layoutChildren(entity);
				break;
			}
			case 8:
			case 9: {
				if (this.mode == 2) {
					this.findFocus(entity);
					final Entity[] children = entity.getChildren();
					int n = 0;
					while (n < children.length && children[n] != this.focus) {
						++n;
					}
					// Jumps a whole row of span children: with span 4 and index 6, command 8 goes
					// to 2, while command 9 with 8 children would reach 10 and leaves the focus
					// unchanged.
					final int n2 = n + ((b == 8) ? (-this.span) : this.span);
					if ((b == 8) ? (n2 >= 0) : (n2 < children.length)) {
						this.setFocus(children[n2]);
					}
					this.layoutChildren(entity);
					break;
				}
				break;
			}
			default: {
				for (Entity entity2 = entity.firstChild; entity2 != null; entity2 = entity2.nextSibling) {
					switch (b) {
						case 1: {
							entity2.setSelected(true);
							break;
						}
						case 2: {
							entity2.setSelected(false);
							break;
						}
						case 3: {
							entity2.setVisible(true);
							break;
						}
						case 4: {
							entity2.setVisible(false);
							break;
						}
					}
				}
				break;
			}
		}
	}

	final void onFocusedFrame(final Entity entity) {
		if (this.findFocus(entity)) {
			this.navigate(entity, 2);
			this.select(this.focus, true);
		}
		if (this.focus == null) {
			return;
		}
		final int childCount = entity.childCount();
		// lastSize starts at -1, so the first focused frame always lays the children out, and so
		// does any later change in the child count.
		if (this.lastSize != childCount) {
			this.lastSize = childCount;
			this.layoutChildren(entity);
		}
		Entity entity2 = this.leftBar;
		Entity entity3 = this.rightBar;
		if (entity2 == null) {
			// Without bound bars, looks them up among the parent's children; only when both exist
			// is either one shown or hidden.
			entity2 = entity.parent.findChild((byte)41);
		}
		if (entity3 == null) {
			entity3 = entity.parent.findChild((byte)42);
		}
		if (entity2 != null && entity3 != null) {
			if (this.overflow && !this.bound) {
				entity2.setVisible(false);
				entity3.setVisible(false);
			}
			else {
				if (this.focus != entity.firstChild) {
					entity2.setVisible(true);
				}
				else {
					entity2.setVisible(false);
				}
				if (this.focus != entity.lastChild()) {
					entity3.setVisible(true);
				}
				else {
					entity3.setVisible(false);
				}
			}
		}
		// At most one command per frame, tested in this order; the default keys map 1 to previous,
		// 2 to next, and 3 and 4 to the row jumps.
		if (GameMenu.getInstance().lastAction == this.upKey) {
			this.navigate(entity, 6);
		}
		else if (GameMenu.getInstance().lastAction == this.downKey) {
			this.navigate(entity, 5);
		}
		else if (GameMenu.getInstance().lastAction == this.leftKey) {
			this.navigate(entity, 8);
		}
		else if (GameMenu.getInstance().lastAction == this.rightKey) {
			this.navigate(entity, 9);
		}
	}

	final void clear() {
		if (this.focus != null) {
			this.select(this.focus, false);
		}
		this.setFocus(null);
	}

	/**
	 * Exchanges up with left and down with right, and flips layout from x to y to match; calling
	 * it twice restores the defaults.
	 */
	final FocusNavigator swapKeys() {
		this.reversed = !this.reversed;
		final int upKey = this.upKey;
		this.upKey = this.leftKey;
		this.leftKey = upKey;
		final int downKey = this.downKey;
		this.downKey = this.rightKey;
		this.rightKey = downKey;
		return this;
	}

	static FocusNavigator get(final Entity entity) {
		return (FocusNavigator)entity.findBehavior((byte)27);
	}

	private byte mode;
	private int spacing;
	private int span;
	private boolean overflow;
	private int upKey;
	private int downKey;
	private int leftKey;
	private int rightKey;
	private boolean reversed;
	private boolean reserved;
	private boolean bound;
	private int lastSize;
	Entity focus;
	private Entity focusNext;
	private Entity leftBar;
	private Entity rightBar;
	boolean locked;
}
