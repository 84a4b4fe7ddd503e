public final class SceneEntry
{
	public SceneEntry() {
	}

	public static SceneEntry findById(final int n) {
		for (int i = 0; i < SceneEntry.grid.length; ++i) {
			for (int j = 0; j < 4; ++j) {
				final SceneEntry element;
				if ((element = findInRow(SceneEntry.grid[i][j], n)) != null) {
					return element;
				}
			}
		}
		return null;
	}

	private static SceneEntry findInRow(final SceneEntry[] array, final int n) {
		if (array == null) {
			return null;
		}
		for (int i = 0; i < array.length; ++i) {
			if (array[i].id == n) {
				return array[i];
			}
		}
		return null;
	}

	public static int locationOf(final int n) {
		int n2 = 0;
		int i = 0;
	Label_0009:
		while (i < SceneEntry.grid.length) {
			for (int j = 0; j < 4; ++j) {
				SceneEntry sceneEntry;
				if ((sceneEntry = findInRow(SceneEntry.grid[i][j], n)) != null) {
					n2 = ((i == 0) ? (0x400 | j) : (0x800 | j));
					break Label_0009;
				}
			}
			++i;
		}
		// the mask keeps only the column index
		return n2 & 0x1F;
	}

	final boolean hasLink(final int n) {
		for (int i = 0; i < this.links.length; ++i) {
			if (this.links[i] == n) {
				return true;
			}
		}
		return false;
	}

	public short id;
	public byte flags;
	public short[] links;
	public short[] neighbors;
	public static SceneEntry[][][] grid;
}
