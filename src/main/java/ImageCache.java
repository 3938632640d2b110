import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Static image cache with generation-based eviction.
 * Supports cache modes: clear all, generation shift, drop previous generation.
 */
public final class ImageCache
{
	private static Hashtable previousCache = null;
	private static Hashtable cache = new Hashtable();

	/**
	 * Load or retrieve an image, caching it for future use.
	 */
	public static Image getImage(String resourcePath, boolean fromArchive)
	{
		// A hit from the previous generation is stored again here, which carries it into the
		// current generation.
		Image img = loadImage(resourcePath, fromArchive);
		if (img != null)
		{
			cache.put(resourcePath, img);
		}
		return img;
	}

	/**
	 * Load an image from resources or theme archive.
	 */
	public static Image loadImage(String resourcePath, boolean fromArchive)
	{
		if (resourcePath == null)
		{
			return null;
		}

		Image img = null;

		// Check caches
		if (previousCache != null)
		{
			img = (Image) previousCache.get(resourcePath);
		}
		if (img == null)
		{
			img = (Image) cache.get(resourcePath);
		}

		if (img != null)
		{
			return img;
		}

		// Load from source
		int requiredMemory = Navigator.getInstance().getWidth() *
				Navigator.getInstance().getHeight() << 2;
		if (Runtime.getRuntime().freeMemory() < requiredMemory)
		{
			previousCache = null;
		}

		InputStream in = null;
		try
		{
			if (fromArchive && SkinLoader.themeArchive != null)
			{
				// The archive entry name is the text after the last '|'; with no '|' the whole
				// path is used.
				int sep = resourcePath.lastIndexOf('|');
				in = new ByteArrayInputStream(
						SkinLoader.themeArchive.readEntry(
								resourcePath.substring(sep + 1)));
			}
			else
			{
				in = SkinLoader.openResource(resourcePath);
			}
			img = Image.createImage(in);
		}
		catch (Throwable t)
		{
		}

		try
		{
			in.close();
		}
		catch (Exception e)
		{
		}

		return img;
	}

	/**
	 * Set cache mode.
	 * 1 = shift generation, 2 = drop previous generation, other = clear both
	 */
	public static void setCacheMode(int mode)
	{
		switch (mode)
		{
		case 1:
			// The old map stays readable as the previous generation until mode 2 or the default
			// drops it.
			previousCache = cache;
			cache = new Hashtable();
			break;

		case 2:
			previousCache = null;
			break;

		default:
			previousCache = null;
			// Empties the current map in place instead of replacing it.
			cache.clear();
		}
	}

	/**
	 * Remove cached image for a given key.
	 */
	public static void removeImage(Object key)
	{
		if (key != null)
		{
			if (previousCache != null)
			{
				previousCache.remove(key);
			}
			if (cache != null)
			{
				cache.remove(key);
			}
		}
	}
}
