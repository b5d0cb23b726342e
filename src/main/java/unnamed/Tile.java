/*
 * Cell value holding an id, a color index and a pixel size read from an image. The static maxId
 * counter hands out ids through create, and createWithId and setIndex raise it so that later ids
 * exceed any id already set.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Tile {
	public static int maxId;
	public int index;
	public int color;
	public int width;
	public int height;

	public static Tile create(Image tile, int color) {
		return new Tile(tile.getWidth(), tile.getHeight(), ++maxId, color);
	}

	public static Tile createWithId(Image tile, int id, int color) {
		if (maxId < id) {
			maxId = id;
		}
		return new Tile(tile.getWidth(), tile.getHeight(), id, color);
	}

	private Tile(int width, int height, int index, int color) {
		this.index = index;
		this.color = color;
		this.width = width;
		this.height = height;
	}

	public final void setIndex(int id) {
		this.index = id;
		if (maxId < id) {
			maxId = id;
		}
	}
}
