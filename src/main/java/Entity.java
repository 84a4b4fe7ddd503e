/*
 * Builds a scene tree in which each entity has a local position, a first child linked to its
 * siblings, and a chain of behaviors. Each frame, update walks enabled behaviors and enabled
 * children depth first. It attaches new behaviors once, runs their frame and focused hooks, and
 * destroys anything flagged for removal once the walk has moved past it. renderTree draws visible
 * entities, and bit 512 decides whether children are drawn before or after the entity's own
 * behaviors. World position and focus are cached and rebuilt lazily when bits 16 and 8192 are set;
 * moving or reparenting sets those bits down the subtree.
 */
import javax.microedition.lcdui.Graphics;

public final class Entity extends FlagHolder {
  Point      position       = new Point();
  private Point      worldPosition  = new Point();
  public Entity parent         = null;
  public Entity nextSibling    = null;
  public Entity firstChild     = null;
  private Behavior firstBehavior = null;
  byte       entityType;

  /**
   * Runs at most once, because bit 2048 marks the entity as destroyed and later calls return at
   * once. Behaviors are removed first, then children are destroyed recursively, and finally the
   * entity unlinks itself from its parent.
   */
  private void destroy() {
    if (this.hasFlag(2048)) {
      return;
    } else {
      this.setFlag(2);

      Behavior behavior = this.firstBehavior;

      Behavior nextBehavior;
      for (; behavior != null; behavior = nextBehavior) {
        nextBehavior = behavior.nextBehavior;
        behavior.removeFrom(this);
      }

      Entity child = this.firstChild;

      Entity nextSibling;
      // The next sibling is read before the recursive call, because the child's destroy unlinks it
      // through removeChild and so sets its nextSibling to null.
      for (; child != null; child = nextSibling) {
        nextSibling = child.nextSibling;
        child.destroy();
      }

      // Both lists end empty even if a removeFrom override left a behavior linked.
      this.firstChild    = null;
      this.firstBehavior = null;

      if (this.parent != null) {
        this.parent.removeChild(this);
      }

      this.setFlag(2048);
    }
  }

  Entity() {
    this((byte) 0);
  }

  Entity(byte entityType) {
    this.entityType = entityType;
    this.parent     = null;
    this.position.x = 0;
    this.position.y      = 0;
    this.worldPosition.x = 0;
    this.worldPosition.y = 0;
  }

  final Entity findChild(byte entityType) {
    for (Entity child = this.firstChild; child != null; child = child.nextSibling) {
      if (child.entityType == entityType) {
        return child;
      }
    }

    return null;
  }

  /**
   * Checks all direct children before going deeper, so a match at depth one wins over any deeper
   * match; below that, each child's subtree is searched in sibling order.
   */
  final Entity findDescendant(byte entityType) {
    Entity child = this.findChild(entityType);

    if (child != null) {
      return child;
    } else {
      for (Entity searchChild = this.firstChild; searchChild != null;
           searchChild = searchChild.nextSibling) {
        child = searchChild.findDescendant(entityType);

        if (child != null) {
          return child;
        }
      }

      return null;
    }
  }

  public final Behavior findBehavior(byte behaviorType) {
    for (Behavior behavior = this.firstBehavior;
         behavior != null;
         behavior = behavior.nextBehavior) {
      if (behavior.behaviorType == behaviorType) {
        return behavior;
      }
    }

    return null;
  }

  public final Entity addChild(Entity entity) {
    return this.insertChild(entity, false, null);
  }

  /**
   * Detaches child from any current parent first, so it is never in two sibling lists. With
   * referenceChild null the child is appended. Otherwise it goes just before referenceChild, and a
   * null result from previousChild makes it the new first child.
   */
  public final Entity insertChild(Entity child, boolean insertBefore,
      Entity referenceChild) {
    if (child.parent != null) {
      child.parent.removeChild(child);
    }

    // The moved subtree is marked dirty, so its world position and focus are recomputed against
    // the new parent.
    child.markPositionDirty();
    child.markFocusDirty();
    child.parent = this;

    if (this.firstChild == null) {
      this.firstChild = child;
    } else if (referenceChild == null) {
      Entity lastChild;
      for (lastChild = this.firstChild; lastChild != null; lastChild = lastChild
          .nextSibling)
        if (lastChild.nextSibling == null) {
          // Clearing the link stops a stale nextSibling from dragging another list onto this one.
          child.nextSibling      = null;
          lastChild.nextSibling = child;
          return child;
        }
    } else {
      Entity previousChild = this.previousChild(referenceChild);

      if (previousChild == null) {
        this.firstChild = child;
      } else {
        previousChild.nextSibling = child;
      }

      child.nextSibling = referenceChild;
    }

    return child;
  }

  /**
   * Unlinks entity and clears its parent and nextSibling; if entity is not a child of this entity,
   * nothing changes.
   */
  public final void removeChild(Entity entity) {
    Entity currentChild = this.firstChild;

    for (Entity previousChild = null; currentChild != null;
         currentChild = currentChild.nextSibling) {
      if (currentChild == entity) {
        if (previousChild == null) {
          this.firstChild = currentChild.nextSibling;
        } else {
          previousChild.nextSibling = currentChild.nextSibling;
        }

        entity.nextSibling = null;
        entity.parent          = null;
        break;
      }

      previousChild = currentChild;
    }
  }

  /**
   * Destroys at once, whereas update only destroys a child after it sees bit 2 at the end of that
   * child's step.
   */
  public final void remove() {
    this.setFlag(2);
    this.destroy();
  }

  /**
   * Destroys every child, saving each next sibling before destroy unlinks the child, then asks
   * GameMenu to collect garbage.
   */
  public final void destroyChildren() {
    Entity child = this.firstChild;

    while (true) {
      Entity nextSibling;
      if (child == null) {
        GameMenu.collectGarbage();
        break;
      }

      nextSibling = child.nextSibling;
      child.destroy();
      child = nextSibling;
    }
  }

  /**
   * Returns the cached focus in bit 128 and recomputes it only while bit 8192 is set. An entity is
   * focused when every ancestor is focused and its own bit 256, set by setSelected, is on. When
   * the result changes, each behavior gets onFocus or onBlur. Bit 1024 then stores the bit 256
   * value used, so update can notice later selection changes.
   */
  final boolean isFocused() {
    if (this.hasFlag(8192)) {
      boolean wasFocused = this.hasFlag(128);
      this.clearFlag(8192);
      boolean focused;
      // The recursive call up the parent chain also refreshes any ancestor whose cache is dirty.
      if (this.parent != null && !this.parent.isFocused()) {
        focused = false;
      } else {
        focused = true;
      }

      if (focused && this.hasFlag(256)) {
        this.setFlag(128);
        focused = true;
      } else {
        this.clearFlag(128);
        focused = false;
      }

      if (!wasFocused && focused) {
        Behavior currentBehavior = this.firstBehavior;

        while (currentBehavior != null) {
          currentBehavior.onFocus(this);
          currentBehavior = currentBehavior.nextBehavior;
        }
      } else if (wasFocused && !focused) {
        Behavior currentBehavior = this.firstBehavior;

        while (currentBehavior != null) {
          currentBehavior.onBlur(this);
          currentBehavior = currentBehavior.nextBehavior;
        }
      }

      if (this.hasFlag(256)) {
        this.setFlag(1024);
      } else {
        this.clearFlag(1024);
      }
    }

    return this.hasFlag(128);
  }

  final Entity setSelected(boolean selected) {
    if (selected) {
      this.setFlag(256);
    } else {
      this.clearFlag(256);
    }

    return this;
  }

  /**
   * True only when bit 4 is set on this entity and on every ancestor; for a root, its own bit 4
   * decides.
   */
  final boolean isActive() {
    return this.parent != null && !this.parent.isActive() ? false
        : (this.flags & 4) != 0;
  }

  /**
   * Runs one frame for this entity and its subtree. Each behavior is attached once, with bit 64
   * recording that attach has run. A behavior with bit 4 gets onFrame, and gets onFocusedFrame too
   * while the entity is focused. A behavior with bit 2 is removed after its step.
   */
  public final void update(GameMenu menu) {
    // If bit 256 no longer matches the copy in bit 1024, the selection changed since focus was
    // last computed, so the subtree's focus is marked dirty.
    if (this.hasFlag(256) != this.hasFlag(1024)) {
      this.markFocusDirty();
    }

    Behavior currentBehavior = this.firstBehavior;

    Behavior next;
    while (currentBehavior != null) {
      // The next link is saved before the hooks run, because a hook may remove the current
      // behavior.
      next = currentBehavior.nextBehavior;

      if ((currentBehavior.flags & 64) == 0) {
        currentBehavior.attach(this);
        currentBehavior.setFlag(64);
      }

      if ((currentBehavior.flags & 4) != 0) {
        currentBehavior.onFrame(this);

        if (this.isFocused()) {
          currentBehavior.onFocusedFrame(this);
        }
      }

      if ((currentBehavior.flags & 2) != 0) {
        currentBehavior.removeFrom(this);
        this.removeBehavior(currentBehavior);
      }

      // If next was null, the loop re-reads the link, so a behavior appended during this step
      // still runs this frame. removeBehavior leaves the removed behavior's own link intact, so
      // this works after removal too.
      if (next == null) {
        next = currentBehavior.nextBehavior;
      }

      currentBehavior = next;
    }

    if (this.firstChild != null) {
      Entity current = this.firstChild;

      while (current != null) {
        // Parent and next sibling are captured before the child runs. If the child's link changed
        // while it is still under the same parent, a sibling was inserted or removed right after
        // it, and the walk follows the fresh link.
        Entity parent = current.parent;
        Entity nextSibling = current.nextSibling;

        if ((current.flags & 4) != 0) {
          current.update(menu);
        }

        if (nextSibling != current.nextSibling && current.parent == parent) {
          nextSibling = current.nextSibling;
        }

        Entity processed = current;
        current = nextSibling;

        // Destruction waits until current has moved on, because destroy clears the processed
        // node's nextSibling. A child with bit 2 is destroyed even when bit 4 is clear and it was
        // not updated.
        if ((processed.flags & 2) != 0) {
          processed.destroy();
        }
      }
    }
  }

  /**
   * Draws a sibling list starting at entity and skips any entity without bit 8, along with its
   * whole subtree. With bit 512 the children are drawn first and the entity's behaviors over them;
   * without it the children are drawn over the behaviors.
   */
  public static void renderTree(Entity entity, Graphics surface) {
    Entity current;
    for (current = entity; current != null; current = current.nextSibling) {
      if ((current.flags & 8) != 0) {
        if (current.firstChild != null
            && (current.flags & 512) != 0) {
          renderTree(current.firstChild, surface);
        }

        Behavior firstBehavior = current.firstBehavior;

        Behavior next;
        while (firstBehavior != null) {
          next = firstBehavior.nextBehavior;

          // A behavior draws only when both bit 32 and bit 8 are set on it.
          if ((firstBehavior.flags & 32) != 0
              && (firstBehavior.flags & 8) != 0) {
            firstBehavior.render(current, surface);
          }

          if (next == null) {
            next = firstBehavior.nextBehavior;
          }

          firstBehavior = next;
        }

        if (current.firstChild != null
            && (current.flags & 512) == 0) {
          renderTree(current.firstChild, surface);
        }
      }
    }
  }

  /**
   * Appends at the end, so behaviors run and render in the order they were added. A null behavior
   * is ignored, and the entity is returned for chaining.
   */
  final Entity addBehavior(Behavior behavior) {
    if (behavior == null) {
      return this;
    } else {
      // Cleared so only this behavior is added and not any chain it still points to.
      behavior.nextBehavior = null;

      if (this.firstBehavior != null) {
        Behavior currentBehavior =
            this.firstBehavior;

        while (currentBehavior != null) {
          Behavior next =
              currentBehavior.nextBehavior;

          if (next == null) {
            currentBehavior.nextBehavior = behavior;
            break;
          }

          currentBehavior = next;
        }
      } else {
        this.firstBehavior = behavior;
      }

      return this;
    }
  }

  /**
   * Unlinks behavior without clearing its own nextBehavior. A behavior that is not in the chain
   * leaves the chain unchanged.
   */
  final void removeBehavior(Behavior behavior) {
    if (this.firstBehavior != null) {
      if (this.firstBehavior == behavior) {
        this.firstBehavior = behavior.nextBehavior;
      } else {
        Behavior currentBehavior = this.firstBehavior.nextBehavior;
        Behavior previousBehavior = this.firstBehavior;

        while (currentBehavior != null) {
          if (currentBehavior == behavior) {
            if (previousBehavior != null) {
              previousBehavior.nextBehavior =
                  currentBehavior.nextBehavior;
            }
            break;
          }

          previousBehavior = currentBehavior;
          currentBehavior = currentBehavior.nextBehavior;
        }
      }

    }
  }

  /**
   * Every descendant is marked too, because each world position is built from its ancestors'
   * positions.
   */
  private void markPositionDirty() {
    this.flags |= 16;

    for (Entity child = this.firstChild; child != null;
         child = child.nextSibling) {
      child.markPositionDirty();
    }

  }

  /**
   * Every descendant is marked too, because focus depends on all ancestors being focused.
   */
  private void markFocusDirty() {
    this.flags |= 8192;

    for (Entity child = this.firstChild; child != null;
         child = child.nextSibling) {
      child.markFocusDirty();
    }

  }

  final Entity setPosition(int x, int y) {
    this.position.x = x;
    this.position.y = y;
    this.markPositionDirty();
    return this;
  }

  /**
   * Unlike setPosition, this marks the subtree dirty only when the value actually changes; setY
   * does the same.
   */
  final Entity setX(int x) {
    if (x != this.position.x) {
      this.markPositionDirty();
    }

    this.position.x = x;
    return this;
  }

  final Entity setY(int y) {
    if (y != this.position.y) {
      this.markPositionDirty();
    }

    this.position.y = y;
    return this;
  }

  /**
   * Recomputes from the parent's world position plus the local offset only while bit 16 is set.
   * For example, a parent at world (10, 20) with a child at local (5, 3) gives (15, 23). The same
   * Point object is returned every time, so callers must not change it.
   */
  final Point getWorldPosition() {
    if ((this.flags & 16) != 0) {
      this.clearFlag(16);

      if (this.parent != null) {
        Point worldPosition = this.parent.getWorldPosition();
        this.worldPosition.x = worldPosition.x + this.position.x;
        this.worldPosition.y = worldPosition.y + this.position.y;
      } else {
        this.worldPosition.x = this.position.x;
        this.worldPosition.y = this.position.y;
      }
    }

    return this.worldPosition;
  }

  /**
   * Returns the child whose nextSibling is entity. Returns null when entity is the first child or
   * not a child at all. Passing null returns the last child, since its nextSibling is null.
   */
  final Entity previousChild(Entity entity) {
    Entity child = this.firstChild;

    while (true) {
      if (child != null) {
        if (entity != child.nextSibling) {
          child = child.nextSibling;
          continue;
        }
      }

      return child;
    }
  }

  final Entity lastChild() {
    Entity lastChild = this.firstChild;

    while (true) {
      if (lastChild != null) {
        if (lastChild.nextSibling != null) {
          lastChild = lastChild.nextSibling;
          continue;
        }
      }

      return lastChild;
    }
  }

  final int childCount() {
    int count = 0;

    for (Entity child = this.firstChild; child != null;
         child = child.nextSibling) {
      ++count;
    }

    return count;
  }

  /**
   * Returns null rather than an empty array when there are no children; otherwise returns a new
   * array in sibling order.
   */
  public final Entity[] getChildren() {
    if (this.firstChild == null) {
      return null;
    } else {
      int childCount = this.childCount();
      Entity[] children = new Entity[childCount];
      Entity child = this.firstChild;
      int index = 0;

      while (child != null) {
        children[index++] = child;
        child = child.nextSibling;
      }

      return children;
    }
  }

  /**
   * Returns the zero-based sibling position, or -1 when entity is null or not a child.
   */
  final int indexOf(Entity entity) {
    if (entity != null) {
      Entity child;
      int index = 0;

      for (child = this.firstChild; child != null; ++index) {
        if (child == entity) {
          return index;
        }

        child = child.nextSibling;
      }
    }

    return -1;
  }
}
