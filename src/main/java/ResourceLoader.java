import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A pack of named files in the jar. The pack holds a short entry count, then each entry's name
 * (writeUTF) and length (writeInt), then every entry's bytes back to back in the same order.
 * Text entries are UTF-8.
 */
public final class ResourceLoader
{
	private String pakName;

	private String[] names;

	private int[] offsets;

	private int[] lengths;

	private String preloadedName;

	private byte[] preloadedBytes;

	public ResourceLoader(String pakName)
	{
		this.pakName = pakName;
	}

	// Reads the index of the pack once; a missing pack has no entries.
	public void open()
	{
		if (names != null)
			return;
		// Empty arrays are set before reading, so a missing or unreadable pack leaves no entries
		// and open is not tried again.
		names = new String[0];
		offsets = new int[0];
		lengths = new int[0];
		InputStream in = getClass().getResourceAsStream(pakName);
		if (in == null)
			return;
		DataInputStream data = new DataInputStream(in);
		try
		{
			int count = data.readShort();
			String[] n = new String[count];
			int[] o = new int[count];
			int[] l = new int[count];
			// Offsets count from the first byte after the index. Lengths 10, 4, 7 give offsets 0,
			// 10, 14.
			int offset = 0;
			for (int i = 0; i < count; ++i)
			{
				n[i] = data.readUTF();
				l[i] = data.readInt();
				o[i] = offset;
				offset += l[i];
			}
			// The index is replaced only after every entry is read; a short index leaves the empty
			// arrays.
			names = n;
			offsets = o;
			lengths = l;
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				data.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	// Returns the index of the named entry, or -1 when the pack has none of that name.
	public int findResource(String name)
	{
		open();
		for (int i = 0; i < names.length; ++i)
		{
			if (names[i].equals(name))
				return i;
		}
		return -1;
	}

	// Returns the bytes of the named entry, or null when it is absent.
	public byte[] loadBytes(String name)
	{
		int index = findResource(name);
		if (index < 0)
			return null;
		if (name.equals(preloadedName))
			return preloadedBytes;
		InputStream in = getClass().getResourceAsStream(pakName);
		if (in == null)
			return null;
		DataInputStream data = new DataInputStream(in);
		try
		{
			// The whole index is read past again, since offsets start where the data begins.
			data.readShort();
			for (int i = 0; i < names.length; ++i)
			{
				data.readUTF();
				data.readInt();
			}
			int skip = offsets[index];
			// skipBytes may skip fewer bytes than asked, so this loops; a zero skip means the
			// stream ended, and the loop stops instead of spinning.
			while (skip > 0)
			{
				int skipped = data.skipBytes(skip);
				if (skipped <= 0)
					return null;
				skip -= skipped;
			}
			byte[] bytes = new byte[lengths[index]];
			data.readFully(bytes);
			return bytes;
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			try
			{
				data.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	// Returns the named entry as UTF-8 text, or null when it is absent.
	public String readText(String name)
	{
		byte[] bytes = loadBytes(name);
		if (bytes == null)
			return null;
		try
		{
			return new String(bytes, "UTF-8");
		}
		catch (IOException e)
		{
			// The platform's default encoding is used if UTF-8 is not supported.
			return new String(bytes);
		}
	}

	// Reads the named entry ahead, so the next loadBytes of it needs no read of the pack.
	public void preload(String name)
	{
		if (name.equals(preloadedName))
			return;
		// Cleared first, so a failed load leaves nothing preloaded.
		preloadedName = null;
		preloadedBytes = loadBytes(name);
		if (preloadedBytes != null)
			preloadedName = name;
	}
}
