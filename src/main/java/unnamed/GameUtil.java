/*
 * Small static helpers for the game: string splitting, random numbers, Vector-to-array copies,
 * sleeping and pixel recoloring of images.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameUtil {
	private static int seedCounter;
	private static Random random;

	/**
	 * A max of -1 never stops the loop, because k only counts up from zero; empty input, separator
	 * 0 or max 0 return null, and so does a result with no parts.
	 */
	public static Vector split(String string, char separator, int max, boolean trimEmpty) {
		Vector v = new Vector();
		String l = null;
		int i = 0;
		int j = 0;
		int k = 0;

		if (string.length() == 0 || separator == 0 || max == 0) {
			return null;
		}

		// The added trailing separator makes the last part end at a separator so the loop emits
		// it; with max 1, "a,b,c" gives "a" then the rest "b,c".
		l = string + separator;

		while ((i = l.indexOf(separator, i)) != -1) {
			if (k == max) {
				// limit reached: the rest of the string becomes the last element
				if (j < l.length()) {
					v.addElement(l.substring(j, l.length() - 1));
				}

				break;
			}

			String part = l.substring(j, i);
			i++;
			j = i;
			k++;

			if (trimEmpty && part.length() == 0) {
				continue;
			}

			v.addElement(part);
		}

		return (v.isEmpty()) ? null : v;
	}

	public static int nextRandom(boolean allowZero) {
		if (random == null) {
			random = new Random();
		}

		// Reseeding with time plus a call counter gives two calls in the same millisecond
		// different seeds.
		random.setSeed(System.currentTimeMillis() + seedCounter);

		int v = 0;
		for (;;) {
			if ((v = random.nextInt()) == 0 && !allowZero) {
				continue;
			}

			break;
		}

		// Negative values are passed through Math.abs.
		if (v < 0) {
			v = Math.abs(v);
		}

		seedCounter++;

		return v;
	}

	public static String[] toStringArray(Vector v) {
		int size = v.size();
		String[] a = new String[size];

		for (int i = 0; i < size; i++) {
			a[i] = (String) v.elementAt(i);
		}

		return a;
	}

	public static Image[] toImageArray(Vector v) {
		int size = v.size();
		Image[] a = new Image[size];

		for (int i = 0; i < size; i++) {
			a[i] = (Image) v.elementAt(i);
		}

		return a;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Image recolor(Image i, int c1, int c2, boolean alpha) {
		int[] colors = new int[i.getWidth() * i.getHeight()];

		i.getRGB(colors, 0, i.getWidth(), 0, 0, i.getWidth(), i.getHeight());

		for (int j = 0; j < colors.length; j++) {
			// Without alpha only the RGB bits are compared and the source alpha byte is kept; with
			// alpha the whole ARGB value must match and is replaced.
			if (!alpha) {
				int c = colors[j] & 0xFFFFFF;
				if (c == c1) {
					colors[j] = (colors[j] & ~0xFFFFFF) | c2;
				}
			} else {
				if (colors[j] == c1) {
					colors[j] = c2;
				}
			}
		}

		return Image.createRGBImage(colors, i.getWidth(), i.getHeight(), true);
	}
}
