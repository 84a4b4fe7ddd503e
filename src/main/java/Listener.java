/**
 * Receives an int event from a sending Entity through onMessage.
 */
public interface Listener
{
	void onMessage(Entity sender, int event);
}
