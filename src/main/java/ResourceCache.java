/*
 * Caches images by numeric resource id in a fixed 342-slot array, loading each one on first
 * request from the path "/" plus the id, so id 5 loads "/5". A separately loaded record table maps
 * ids to 8-byte blocks whose third and fourth shorts hold a width and a height, so getWidth2 and
 * getHeight2 can answer without an image. unloadUnused empties every slot except a short keep
 * list. Helper methods read and write record 1 of an RMS record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceCache
{

	public static void release()
	{
		unloadUnused();
		index = null;
		data = null;
	}

	/**
	 * Only reports whether the image is already cached and never loads it; an id outside 0..341
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean isLoaded(short res)
	{
		if (images[res] != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static void loadRecords(String name)
	{
		DataInputStream r = openStream(name);
		try
		{
			// Expected layout is a short count n, then n entries of a short id and 8 bytes; entry
			// i's bytes go to data at offset i*8, so entry 2 starts at byte 16. Any exception
			// stops reading and keeps what was stored so far.
			int n = r.readShort();
			index = new short[n];
			data = new byte[n << 3];
			for (int i = 0; i < n; i++)
			{
				index[i] = r.readShort();
				r.read(data, i << 3, 8);
			}

		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				r.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	public static void preload(short res[])
	{
		for (int i = 0; i < res.length; i++)
		{
			getImage(res[i]);
		}

	}

	public static Image getImage(short res)
	{
		// A failed load prints the trace and leaves the slot null, so null is returned and the
		// next call tries again.
		if (images[res] == null)
		{
			try
			{
				images[res] = Image.createImage((new StringBuffer()).append("/").append(res).toString());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return images[res];
	}

	public static DataInputStream findRecord(short res)
	{
		if (index != null)
		{
			// Linear search in which the first matching id wins; the returned stream covers only
			// that entry's 8 bytes.
			for (int i = 0; i < index.length; i++)
			{
				if (index[i] == res)
				{
					return new DataInputStream(new ByteArrayInputStream(data, i << 3, 8));
				}
			}

		}
		return null;
	}

	public static void unloadUnused()
	{
		// Ids 58, 257, 256 and 57 survive; every other slot is cleared, and
		// GameMenu.collectGarbage runs after the pass.
		for (short i = 0; i < images.length; i++)
		{
			boolean unload = true;
			for (int x = 0; x < keepIds.length; x++)
			{
				if (i == keepIds[x])
				{
					unload = false;
					break;
				}
			}

			if (unload)
			{
				images[i] = null;
			}
		}

		GameMenu.collectGarbage();
	}

	private static InputStream openResource(String path)
	{
		try
		{
			// A path without a leading slash gets one, so "menu" becomes "/menu"; an empty path
			// throws in charAt and ends in null.
			if (path.charAt(0) != '/')
			{
				path = (new StringBuffer()).append("/").append(path).toString();
			}
			return SoundManager.openResource(path);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public static DataInputStream openStream(String path)
	{
		InputStream in = openResource(path);
		if (in != null)
		{
			return new DataInputStream(in);
		}
		else
		{
			return null;
		}
	}

	public static DataInputStream readRecordStore(String name)
	{
		try
		{
			// Opening with create set to true makes a missing store empty instead of failing; if
			// record 1 cannot be read, rec stays null and null is returned.
			RecordStore rs = RecordStore.openRecordStore(name, true);
			byte rec[] = null;
			try
			{
				rec = rs.getRecord(1);
			}
			catch (Exception ignored)
			{
			}
			rs.closeRecordStore();
			if (rec != null)
			{
				return new DataInputStream(new ByteArrayInputStream(rec));
			}
			else
			{
				return null;
			}
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static void writeRecord(String name, ByteArrayOutputStream out)
	{
		System.out.println("write record ");
		try
		{
			byte rec[] = out.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try
			{
				// Only record 1 is used: the first write adds it, since RMS record ids start at 1,
				// and later writes overwrite it.
				int numrec = rs.getNumRecords();
				if (numrec == 0)
				{
					rs.addRecord(rec, 0, rec.length);
				}
				else
				{
					rs.setRecord(1, rec, 0, rec.length);
				}
			}
			finally
			{
				rs.closeRecordStore();
			}
			out.close();
		}
		catch (Exception ex)
		{
			System.out.println("record not saved: " + ex);
		}
	}

	public static int getWidth2(short res)
	{
		DataInputStream r = findRecord(res);
		if (r != null)
		{
			try
			{
				// The first two shorts are skipped, so width is bytes 4-5 of the block; with no
				// record or a read error the loaded image's width is used instead.
				r.readShort();
				r.readShort();
				short w = r.readShort();
				r.close();
				return w;
			}
			catch (Exception e)
			{
			}
		}
		return getImage(res).getWidth();
	}

	public static int getHeight2(short res)
	{
		DataInputStream r = findRecord(res);
		if (r != null)
		{
			try
			{
				// Height is the fourth short, bytes 6-7; the fallback is the loaded image's
				// height.
				r.readShort();
				r.readShort();
				r.readShort();
				short h = r.readShort();
				r.close();
				return h;
			}
			catch (Exception e)
			{
			}
		}
		return getImage(res).getHeight();
	}

	private static Image		images[]	= new Image[342];
	private static short		index[];
	private static byte			data[];
	private static short		keepIds[] =
	{
		58, 257, 256, 57
	};
}
