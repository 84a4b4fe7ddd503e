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

  void onEnter(Entity entity) {
  }

  void render(Entity entity, Graphics graphics) {
  }

  void onUpdate(Entity entity) {
  }

  void onPause(Entity entity) {
  }

  void onResume(Entity entity) {
  }
}
