/*
 * Base for behaviors chained through nextBehavior on an entity; Entity runs attach once, then
 * these hooks, which do nothing unless overridden.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Behavior extends FlagHolder {
  Behavior nextBehavior;
  byte behaviorType;

  Behavior() {
  }

  abstract void attach(Entity entity);

  void removeFrom(Entity entity) {
    entity.removeBehavior(this);
  }

  void onFrame(Entity entity) {
  }

  void render(Entity entity, Graphics graphics) {
  }

  void onFocusedFrame(Entity entity) {
  }

  void onFocus(Entity entity) {
  }

  void onBlur(Entity entity) {
  }
}
