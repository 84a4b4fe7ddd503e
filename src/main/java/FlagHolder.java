/**
 * Holds bit flags shared by entities and behaviors. The start value 8220 sets bits 4, 8, 16 and
 * 8192, so objects begin enabled and visible, with position and focus marked dirty.
 */
public abstract class FlagHolder {
  int flags = 8220;

  final void setFlag(int flag) {
    this.flags |= flag;
  }

  final void clearFlag(int flag) {
    // OR then XOR always clears the bits; for example, flags 8 with flag 4 becomes 12, then 8.
    this.flags |= flag;
    this.flags ^= flag;
  }

  final boolean hasFlag(int flag) {
    if ((this.flags & flag) != 0) {
      return true;
    }

    return false;
  }

  public final void setActive(boolean active) {
    this.setVisible(active);
    this.setEnabled(active);
  }

  public final void setVisible(boolean visible) {
    if (visible) {
      this.setFlag(8);
    } else {
      this.clearFlag(8);
    }
  }

  public final FlagHolder setEnabled(boolean enabled) {
    if (enabled) {
      this.setFlag(4);
    } else {
      this.clearFlag(4);
    }

    return this;
  }
}
