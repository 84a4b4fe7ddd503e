/**
 * Holds a vertical layout offset derived from the screen height, plus a flag whose initializer
 * runs the table-building method when this interface's constants are first initialized.
 */
public interface LayoutConstants
{

	/**
	 * For a screen 240 pixels high the offset is 320 - 240 + 5 = 85; at 320 pixels it is 5.
	 */
	public static final int		offsetY			= 320 - GameScreen.screenHeight + 5;
	public static final boolean	initialized		= initialize();

	// Builds the layout tables; none of them is kept afterwards.
	static boolean initialize()
	{
		int btMenuX[] =
		{
			22, 3
		};
		int btMenuH[] =
		{
			0, 6
		};
		int btMenuV[] =
		{
			-10, -5
		};
		int lrMenuX[] =
		{
			0, 93
		};
		int btMenuLeft[] =
		{
			-19, 48
		};
		int columnX[] =
		{
			-4, 17, 56, 80
		};
		int panelSize[] =
		{
			58, 155
		};
		int iconOffset[] =
		{
			37, 17
		};
		int labelOffset[] =
		{
			22, 13
		};
		return true;
	}
}
