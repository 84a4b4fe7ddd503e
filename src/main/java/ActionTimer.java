/**
 * Calls the callback with the entity and action 5 on each focused frame where the menu's last
 * action is 5 and a callback is set.
 */
public final class ActionTimer extends Behavior {
  Listener callback;

  ActionTimer() {
    this.behaviorType = 10;
  }

  final void attach(Entity entity) {
  }

  final void onFrame(Entity entity) {
  }

  final void onFocusedFrame(Entity entity) {
    int action = GameMenu.getInstance().lastAction;

    if (action == 5 && this.callback != null) {
      this.callback.onMessage(entity, action);
    }
  }
}
