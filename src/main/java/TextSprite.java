/*
 * Draws a string at its entity's world position plus an offset, using GameMenu's font table. Text
 * is encoded only while the visible field is true, which the setters raise and render clears, so
 * changes show on the render after a setter. With a wrap width, the text is split at line breaks
 * into a line list drawn with vertical alignment from a scroll index, which up and down actions
 * move, and onFrame as well when scrolling is on. With only a max width, long text is trimmed, or,
 * when fixed, slid back and forth inside a clip.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextSprite extends Drawable {
  private int    textFlags;
  private Point  position      = new Point();
  private Point  offset        = new Point();
  public String  text;
  private byte[] textBytes;
  private byte   fontIndex     = 0;
  private int    maxWidth      = -1;
  private int    wrapWidth     = -1;
  private byte   scrollIndex   = 0;
  /**
   * render sets 0x400000 here when lines remain below the box; the scroll hooks read it before
   * moving down.
   */
  private int    renderState   = 0;
  private Vector lines;
  private boolean      wrapped;
  public boolean      visible;
  private boolean      scrolling;
  private boolean      needsReset;
  private boolean      fixedPosition;
  /**
   * Static, so key-repeat throttling is shared by every text sprite.
   */
  private static long lastScrollTime;

  final void attach(Entity entity) {
    lastScrollTime = System.currentTimeMillis();
  }

  /**
   * behaviorType 14 is the value get looks up. The color argument is not stored here.
   */
  TextSprite(String text, byte fontIndex, int flags, int color, int offsetY) {
    this.behaviorType = 14;
    this.text = text;

    // Bit 0x40 is swapped for bit 2: for example, flags 0x41 become 0x03.
    if ((flags & 0x40) != 0) {
      flags = flags | 0x40;
      flags ^= 0x40;
      flags |= 2;
    }

    this.textFlags = flags;
    this.offset.x  = 0;
    this.offset.y  = offsetY;
    this.fontIndex = fontIndex;
    this.visible   = true;
  }

  TextSprite(String text, byte fontIndex, int color, int flags) {
    this(text, fontIndex, flags, 0, 0);
  }

  /**
   * Passes flags 65 (0x41), which the main constructor turns into 3.
   */
  TextSprite(String text, byte fontIndex, int color) {
    this(text, fontIndex, 0, 65);
  }

  TextSprite(String text, byte fontIndex) {
    this(text, fontIndex, 0);
  }

  private TextSprite(String dummy) {
    this(null, (byte) 0);
  }

  TextSprite() {
    this(null);
  }

  /**
   * The text is dropped after the sprite is unlinked from the entity.
   */
  final void removeFrom(Entity entity) {
    super.removeFrom(entity);
    this.text = null;
  }

  /**
   * Auto-scroll runs as a ping-pong. While needsReset is set, the index moves down one line per
   * frame as long as the last render left lines below. Once none remain, it moves back up one line
   * per frame to 0, and then starts down again.
   */
  final void onFrame(Entity entity) {
    if (this.scrolling) {
      if (this.needsReset) {
        if ((this.renderState & 0x400000) != 0) {
          ++this.scrollIndex;
        } else {
          this.needsReset = false;
        }
      } else {
        this.scrollIndex = (byte) Math.max(0, this.scrollIndex - 1);

        if (this.scrollIndex == 0) {
          this.needsReset = true;
        }
      }
    }
  }

  /**
   * Scrolling starts in the downward phase.
   */
  final TextSprite setScrolling(boolean scrolling) {
    this.scrolling  = scrolling;
    this.needsReset = true;
    return this;
  }

  /**
   * Down (4) advances a line only while render reported more lines below; up (3) steps back but
   * never below 0. A held key repeats at most every 100 ms, while a fresh press in lastAction acts
   * at once. The entity must have a parent, because sibling types 41 and 42 are looked up there.
   */
  final void onFocusedFrame(Entity entity) {
    boolean canScroll = System.currentTimeMillis() - lastScrollTime > 100L;

    if (GameMenu.getInstance().pressedAction == 4 && canScroll || GameMenu.getInstance().lastAction == 4) {
      if ((this.renderState & 0x400000) != 0) {
        ++this.scrollIndex;
      }

      lastScrollTime = System.currentTimeMillis();
    } else if (GameMenu.getInstance().pressedAction == 3 && canScroll || GameMenu.getInstance().lastAction == 3) {
      this.scrollIndex = (byte) Math.max(0, this.scrollIndex - 1);
      lastScrollTime = System.currentTimeMillis();
    }

    Entity upButton   = entity.parent.findChild((byte) 41);
    Entity downButton = entity.parent.findChild((byte) 42);

    // When both siblings exist, each is enabled only while scrolling its way is possible.
    if (upButton != null && downButton != null) {
      if (this.scrollIndex > 0) {
        upButton.setEnabled(true);
      } else {
        upButton.setEnabled(false);
      }

      if ((this.renderState & 0x400000) != 0) {
        downButton.setEnabled(true);
      } else {
        downButton.setEnabled(false);
      }
    }
  }

  final void render(Entity entity, Graphics graphics) {
    // The position is recomputed on every render, so the text follows the entity as it moves.
    this.position.set(entity.getWorldPosition().x + this.offset.x, entity.getWorldPosition().y + this.offset.y);

    if (this.visible) {
      this.textBytes = GameMenu.fonts[this.fontIndex].encode(this.text);

      if (this.wrapWidth > 0) {
        if (this.maxWidth > 0) {
          GameMenu.fonts[this.fontIndex].trim(this.textBytes, this.maxWidth);
        }

        // The split treats the first 4 encoded bytes as a prefix. Scanning starts at index 4, and
        // each line copy keeps 4 leading bytes left at zero.
        int charIndex = 4;
        this.lines = new Vector();
        int lineStart = 4;

        for (; charIndex < this.textBytes.length; ++charIndex) {
          // Both 10 and 13 end a line, so 13 followed by 10 adds a null entry, which is drawn as a
          // blank line.
          if (this.textBytes[charIndex] == 10 || this.textBytes[charIndex] == 13) {
            if (charIndex > lineStart) {
              byte[] line = new byte[charIndex - lineStart + 4];

              for (int j = 0; j < charIndex - lineStart; ++j) {
                line[j + 4] = this.textBytes[lineStart + j];
              }

              this.lines.addElement(line);
            } else {
              this.lines.addElement(null);
            }

            lineStart = charIndex + 1;
          }
        }

        // Keeps the last line when the text does not end with a line break.
        if (lineStart != charIndex) {
          byte[] line = new byte[charIndex - lineStart + 4];

          for (int j = 0; j < charIndex - lineStart; ++j) {
            line[j + 4] = this.textBytes[lineStart + j];
          }

          this.lines.addElement(line);
        }

        // wrapWidth works here as the box height. For example, 5 lines of 12 pixels against 60
        // counts as wrapped.
        if (this.wrapWidth > 0
            && this.lines.size() * GameMenu.fonts[this.fontIndex].lineHeight() >= this.wrapWidth) {
          this.wrapped = true;
        }

        // Only the line copies are kept, so wrapped text is encoded once until a setter raises
        // visible again.
        this.textBytes = null;
      } else if (this.maxWidth > 0) {
        if (!this.fixedPosition) {
          GameMenu.fonts[this.fontIndex].trim(this.textBytes, this.maxWidth);
        }
      }

      this.visible = false;
    }

    if (this.wrapWidth > 0) {
      int x    = this.position.x;
      int y    = this.position.y;
      int flag = this.textFlags;
      int lineHeight = GameMenu.fonts[this.fontIndex].lineHeight();

      // Bit 2 centres the text on the position: the whole box when wrapped, otherwise the lines
      // themselves, so 3 lines of 12 move y up by 18. Bit 0x10 centres the box, and bit 0x20
      // bottom-aligns the lines in it. Per-line drawing receives 0x10 in place of bit 2 or 0x20.
      if ((this.textFlags & 2) != 0) {
        flag |= 2;
        flag ^= 2;
        flag |= 0x10;

        if (this.wrapped) {
          y -= this.wrapWidth / 2;
        } else {
          y -= (this.lines.size() * GameMenu.fonts[this.fontIndex].lineHeight()) / 2;
        }
      } else if ((this.textFlags & 0x10) != 0) {
        y -= this.wrapWidth / 2;
      } else if ((this.textFlags & 0x20) != 0) {
        flag |= 0x20;
        flag ^= 0x20;
        flag |= 0x10;
        // For example, a box of 60 with 3 lines of 12 gives y += 30 - 36 = -6.
        y += this.wrapWidth / 2 - this.lines.size() * GameMenu.fonts[this.fontIndex].lineHeight();
      }

      // Bit 4 shifts x left by half of maxWidth.
      if ((this.textFlags & 4) != 0) {
        x -= this.maxWidth >> 1;
      }

      // Drawing stops once y reaches the box bottom minus half a line. For example, y 0, a box of
      // 60 and lines of 12 give a limit of 54, so lines are drawn at 0, 12, 24, 36 and 48.
      int limit = y + this.wrapWidth - (lineHeight >> 1);
      // Reset each render so the scroll hooks see only whether this render left lines unshown.
      this.renderState = 0;

      for (int i = this.scrollIndex; i < this.lines.size(); ++i) {
        byte[] line = (byte[]) this.lines.elementAt(i);

        if (line != null) {
          GameMenu.fonts[this.fontIndex].drawText(graphics, line, x, y, -1, -1, 0, flag);
        }

        y += lineHeight;

        if (y >= limit) {
          if (i != this.lines.size() - 1) {
            this.renderState = 4194304;
          }

          break;
        }
      }

      return;
    } else {
      // Text that is not fixed was already trimmed when it was encoded, so it is drawn as is.
      if (this.maxWidth > 0) {
        if (!this.fixedPosition) {
          GameMenu.fonts[this.fontIndex].drawText(graphics, this.textBytes, this.position.x, this.position.y, -1, -1, 0, this.textFlags);
          return;
        }

        int textWidth;
        if ((textWidth = GameMenu.fonts[this.fontIndex].measure(this.textBytes)) <= this.maxWidth) {
          GameMenu.fonts[this.fontIndex].drawText(graphics, this.textBytes, this.position.x, this.position.y, -1, -1, 0, this.textFlags);
          return;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int drawX = this.position.x;
        int visibleW = this.maxWidth;
        // The overflow gets a margin of a tenth of the text width. For example, text 150 wide in a
        // max width of 100 gives extra 65, a period of 6500 ms and a cycle of 13000 ms.
        int extra = textWidth - this.maxWidth + textWidth / 10;
        int scrollRatio;

        // Scroll period in milliseconds, with a minimum for short overflows
        if (extra < 10) {
          scrollRatio = 1000;
        } else {
          scrollRatio = extra * 100;
        }

        // Compute back-and-forth scroll offset
        int scrollMax = scrollRatio * 2;
        // scrollPos forms a triangle wave from scrollRatio down to 0 and back again.
        int scrollPos = (int)Math.abs((System.currentTimeMillis() % scrollMax) - scrollRatio);

        // Align scrolling based on justification
        if ((this.textFlags & 1) != 0) { // center
          drawX -= this.maxWidth >> 1;
          scrollPos -= scrollRatio / 2;
        } else if ((this.textFlags & 8) != 0) { // right
          drawX -= this.maxWidth;
        } else { // default left
          scrollPos = -scrollPos;
        }

        // The offset runs from -extra to 0 for left text, from -extra/2 to extra/2 for centred
        // text, and from 0 to extra for right text. In the example above, scrollPos 6500 on the
        // left gives -65.
        int scaledOffset = extra * scrollPos / scrollRatio;

        // Apply clipping region and draw scrolled text
        graphics.setClip(drawX, clipY, visibleW, clipH);
        GameMenu.fonts[this.fontIndex].drawText(
          graphics,
          this.textBytes,
          this.position.x + scaledOffset,
          this.position.y,
          -1, -1, 0,
          this.textFlags
        );

        // Restore clipping region
        graphics.setClip(clipX, clipY, clipW, clipH);
        return;
      }

      GameMenu.fonts[this.fontIndex].drawText(graphics, this.textBytes, this.position.x, this.position.y, -1, -1, 0, this.textFlags);
      return;
    }
  }

  final TextSprite setMaxWidth(int maxWidth) {
    this.visible  = true;
    this.maxWidth = maxWidth;
    return this;
  }

  final TextSprite setWrapWidth(int wrapWidth) {
    this.visible   = true;
    this.wrapWidth = wrapWidth;
    return this;
  }

  /**
   * Fixed text is left untrimmed, so render can slide it when it is wider than maxWidth.
   */
  final TextSprite setFixed() {
    this.fixedPosition = true;
    this.visible = true;
    return this;
  }

  /**
   * Returns null when the entity has no text sprite.
   */
  static TextSprite get(Entity entity) {
    return (TextSprite) entity.findBehavior((byte) 14);
  }
}
