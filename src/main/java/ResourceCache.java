import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Decoded game images, keyed by their imageNames entry. An image is decoded from the bytes that
 * GameCanvas.loadResources holds in imageData while a screen changes; outside a change, when no
 * bytes are loaded, its entry is read from /graph.raw.
 */
public final class ResourceCache
{
	private static Hashtable images = new Hashtable();

	public static void preload(String name)
	{
		getImage(name);
	}

	public static Image getImage(String name)
	{
		// The same Image is returned until release or releaseAll removes it.
		Image image = (Image) images.get(name);
		if (image == null)
		{
			// Bytes held during a screen change come first; imageData is indexed like imageNames.
			byte[] data = loadedData(name);
			if (data == null)
				data = readData(name + ".png");
			image = Image.createImage(data, 0, data.length);
			images.put(name, image);
		}
		return image;
	}

	public static void release(String name)
	{
		images.remove(name);
	}

	public static void releaseAll()
	{
		images.clear();
	}

	private static byte[] loadedData(String name)
	{
		byte[][] loaded = GameCanvas.imageData;
		for (int i = 0; loaded != null && i < GameCanvas.imageNames.length; i++)
		{
			if (GameCanvas.imageNames[i].equals(name))
				return loaded[i];
		}
		return null;
	}

	/** Same entry format as GameCanvas.loadResources: UTF name, long length, bytes. */
	private static byte[] readData(String entry)
	{
		try
		{
			// The leading slash makes the path absolute, so the class here only supplies the class
			// loader.
			InputStream input = entry.getClass().getResourceAsStream("/graph.raw");
			DataInputStream stream = new DataInputStream(input);
			// The file starts with an int entry count.
			for (int count = stream.readInt(); count > 0; count--)
			{
				String name = stream.readUTF();
				long length = stream.readLong();
				if (name.equals(entry))
				{
					byte[] data = new byte[(int) length];
					stream.readFully(data);
					stream.close();
					return data;
				}
				stream.skip(length);
			}
			stream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Reached when no entry has that name or reading fails.
		return null;
	}
}
