/**
 * Entries are stored statically as catalog[group][slot][k], with four slots per group that may be
 * null. findById scans groups and then slots in order and returns the first entry with the id, or
 * null. hasTag scans the entry's tags one by one.
 */
public final class SceneEntry
{
	public SceneEntry() {
	}

	public static SceneEntry findById(final int id) {
		for (int i = 0; i < SceneEntry.catalog.length; ++i) {
			for (int j = 0; j < 4; ++j) {
				final SceneEntry element;
				if ((element = findInRow(SceneEntry.catalog[i][j], id)) != null) {
					return element;
				}
			}
		}
		return null;
	}

	private static SceneEntry findInRow(final SceneEntry[] items, final int id) {
		if (items == null) {
			return null;
		}
		for (int i = 0; i < items.length; ++i) {
			if (items[i].id == id) {
				return items[i];
			}
		}
		return null;
	}

	/**
	 * Returns the slot, 0 to 3, of the first match, and also 0 when nothing matches.
	 */
	public static int typeOf(final int id) {
		int type = 0;
		int i = 0;
	search:
		while (i < SceneEntry.catalog.length) {
			for (int j = 0; j < 4; ++j) {
				if (findInRow(SceneEntry.catalog[i][j], id) != null) {
					type = ((i == 0) ? (0x400 | j) : (0x800 | j));
					break search;
				}
			}
			++i;
		}
		// the mask keeps only the slot
		return type & 0x1F;
	}

	final boolean hasTag(final int tag) {
		for (int i = 0; i < this.tags.length; ++i) {
			if (this.tags[i] == tag) {
				return true;
			}
		}
		return false;
	}

	public short id;
	public byte layer;
	public short[] tags;
	public short[] excludedStyles;
	public static SceneEntry[][][] catalog;
}
