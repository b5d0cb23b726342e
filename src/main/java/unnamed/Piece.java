/*
 * A falling block whose filled cells all share one Tile: create picks a type from 0 to 7 (random
 * on -1), buildShape lays out a rows-by-columns Tile grid, and renderShape draws it into the
 * single image that draw paints. serialize writes eight comma-separated fields in the order that
 * parse reads back. rotate advances the rotation, rebuilds grid and image, then asks the Grid
 * listener, if set, to fit the piece and returns its non-zero result.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Piece {
	public Image image;

	/**
	 * Selects a layout in buildShape; nextRotation wraps it per type.
	 */
	public int rotation;
	public int type;

	/**
	 * Value from rotationCount, stored at construction.
	 */
	public int variants;

	/**
	 * The one Tile put in every filled cell; its color picks the image drawn for each cell.
	 */
	public Tile tile;

	/**
	 * Restored by parse and written back by serialize.
	 */
	public int offsetX;
	public int offsetY;

	public int posX;
	public int posY;

	public int rows;
	public int columns;

	/**
	 * Indexed tiles[row][column], with null for empty cells.
	 */
	public Tile[][] tiles;

	public long stamp;

	public Image[] images;

	/**
	 * Grid asked by rotate to fit the piece after its shape changes.
	 */
	public Grid listener;

	private static int randomType() {
		// Even a zero from nextRandom is allowed, since it maps to type 0.
		return GameUtil.nextRandom(true) % 8;
	}

	/**
	 * Type 0 reports 1 and every other type reports 4.
	 */
	private static int rotationCount(int type) {
		switch (type) {
		case 0:
			return 1;
		case 1:
			return 4;
		case 2:
			return 4;
		case 3:
			return 4;
		case 4:
			return 4;
		case 5:
			return 4;
		case 6:
			return 4;
		case 7:
			return 4;
		default:
			throw new RuntimeException("Unsupported piece type: " + type);
		}
	}

	/**
	 * Color indexes images; rotation must be one buildShape defines for the type, for example 0 or
	 * 1 for type 1, or the grid is null and reading tiles[0] fails.
	 */
	public static Piece create(Image[] images, int color, int x, int y, int type, int rotation) {
		if (type == -1) {
			type = randomType();
		}

		// Each piece gets a new Tile, so Tile.create raises the shared id counter.
		Tile t = Tile.create(images[color], color);
		Tile[][] tiles = buildShape(type, rotation, t);

		int rows = tiles.length;
		int columns = tiles[0].length;
		Image shape = renderShape(images, tiles, t, rows, columns);

		// The constructor takes columns before rows.
		Piece p = new Piece(images, t, shape, tiles, x, y, columns, rows, type, rotationCount(type));
		p.rotation = rotation;
		return p;
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}

	public static Piece parse(Image[] images, String data) {
		Vector r = Grid.splitString(data, ',', -1, false);

		// Fewer than eight fields is rejected; "10,20,2,1,0,0,3,7" gives x 10, y 20, type 2,
		// rotation 1, offsets 0, color 3 and tile index 7.
		if (r == null || r.isEmpty() || r.size() < 8) {
			throw new RuntimeException("Wrong piece data");
		}

		int x = Integer.parseInt((String) r.elementAt(0));
		int y = Integer.parseInt((String) r.elementAt(1));
		int type = Integer.parseInt((String) r.elementAt(2));
		int rotation = Integer.parseInt((String) r.elementAt(3));
		int offsetX = Integer.parseInt((String) r.elementAt(4));
		int offsetY = Integer.parseInt((String) r.elementAt(5));
		int color = Integer.parseInt((String) r.elementAt(6));
		int index = Integer.parseInt((String) r.elementAt(7));

		Piece p = create(images, color, x, y, type, rotation);
		// setIndex also lifts Tile.maxId, so ids from later Tile.create calls stay above the
		// restored one.
		p.tile.setIndex(index);
		p.offsetX = offsetX;
		p.offsetY = offsetY;

		return p;
	}

	/**
	 * Type 2 rotation 0, for example, gives a 2x3 grid with the top middle cell and the whole
	 * bottom row filled.
	 */
	private static Tile[][] buildShape(int type, int rotation, Tile t) {
		Tile[][] tiles = null;

		switch (type) {
		case 0:
			// Type 0 is a single cell whatever the rotation.
			tiles = new Tile[1][1];
			tiles[0][0] = t;

			break;

		case 1:
			if (rotation == 0) {
				tiles = new Tile[4][1];
				tiles[0][0] = t;
				tiles[1][0] = t;
				tiles[2][0] = t;
				tiles[3][0] = t;
			}

			else if (rotation == 1) {
				tiles = new Tile[1][4];
				tiles[0][0] = t;
				tiles[0][1] = t;
				tiles[0][2] = t;
				tiles[0][3] = t;
			}

			break;

		case 2:
			if (rotation == 0) {
				tiles = new Tile[2][3];
				tiles[0][1] = t;
				tiles[1][0] = t;
				tiles[1][1] = t;
				tiles[1][2] = t;
			}

			else if (rotation == 1) {
				tiles = new Tile[3][2];
				tiles[0][0] = t;
				tiles[1][0] = t;
				tiles[1][1] = t;
				tiles[2][0] = t;
			}

			else if (rotation == 2) {
				tiles = new Tile[2][3];
				tiles[0][0] = t;
				tiles[0][1] = t;
				tiles[0][2] = t;
				tiles[1][1] = t;
			}

			else if (rotation == 3) {
				tiles = new Tile[3][2];
				tiles[0][1] = t;
				tiles[1][0] = t;
				tiles[1][1] = t;
				tiles[2][1] = t;
			}

			break;

		case 3:
			if (rotation == 0) {
				tiles = new Tile[2][3];
				tiles[0][0] = t;
				tiles[0][1] = t;
				tiles[1][1] = t;
				tiles[1][2] = t;
			}

			else if (rotation == 1) {
				tiles = new Tile[3][2];
				tiles[0][1] = t;
				tiles[1][0] = t;
				tiles[1][1] = t;
				tiles[2][0] = t;
			}

			break;

		case 4:
			if (rotation == 0) {
				tiles = new Tile[2][3];
				tiles[0][1] = t;
				tiles[0][2] = t;
				tiles[1][0] = t;
				tiles[1][1] = t;
			}

			else if (rotation == 1) {
				tiles = new Tile[3][2];
				tiles[0][0] = t;
				tiles[1][0] = t;
				tiles[1][1] = t;
				tiles[2][1] = t;
			}

			break;

		case 5:
			if (rotation == 0) {
				tiles = new Tile[3][2];
				tiles[0][0] = t;
				tiles[0][1] = t;
				tiles[1][1] = t;
				tiles[2][1] = t;
			}

			else if (rotation == 1) {
				tiles = new Tile[2][3];
				tiles[0][2] = t;
				tiles[1][0] = t;
				tiles[1][1] = t;
				tiles[1][2] = t;
			}

			else if (rotation == 2) {
				tiles = new Tile[3][2];
				tiles[0][0] = t;
				tiles[1][0] = t;
				tiles[2][0] = t;
				tiles[2][1] = t;
			}

			else if (rotation == 3) {
				tiles = new Tile[2][3];
				tiles[0][0] = t;
				tiles[0][1] = t;
				tiles[0][2] = t;
				tiles[1][0] = t;
			}

			break;

		case 6:
			if (rotation == 0) {
				tiles = new Tile[3][2];
				tiles[0][0] = t;
				tiles[0][1] = t;
				tiles[1][0] = t;
				tiles[2][0] = t;
			}

			else if (rotation == 1) {
				tiles = new Tile[2][3];
				tiles[0][0] = t;
				tiles[0][1] = t;
				tiles[0][2] = t;
				tiles[1][2] = t;
			}

			else if (rotation == 2) {
				tiles = new Tile[3][2];
				tiles[0][1] = t;
				tiles[1][1] = t;
				tiles[2][0] = t;
				tiles[2][1] = t;
			}

			else if (rotation == 3) {
				tiles = new Tile[2][3];
				tiles[0][0] = t;
				tiles[1][0] = t;
				tiles[1][1] = t;
				tiles[1][2] = t;
			}

			break;

		case 7:
			// Type 7 is a 2x2 block with every cell filled, whatever the rotation.
			tiles = new Tile[2][2];
			tiles[0][0] = t;
			tiles[0][1] = t;
			tiles[1][0] = t;
			tiles[1][1] = t;

			break;

		default:
			throw new RuntimeException("Unsupported piece type: " + type);
		}

		return tiles;
	}

	/**
	 * Cells are square with side t.width, so 2 rows by 3 columns of 10px tiles give a 30x20 image.
	 */
	private static Image renderShape(Image[] images, Tile[][] tiles, Tile t, int rows, int columns) {
		int tW = t.width;
		int tH = tW;
		Image r = Image.createImage(columns * tW, rows * t.height);
		Graphics g = r.getGraphics();

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				Tile tile = tiles[i][j];
				// The cell only decides whether to draw; every drawn cell uses the image for the
				// piece's color.
				if (tile != null) {
					g.drawImage(images[t.color], j * tW, i * tH, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// opaque white background of the rendered shape becomes transparent
		return GameUtil.recolor(r, -1, 0xFFFFFF, true);
	}

	/**
	 * Fields come out in the order parse reads them: x, y, type, rotation, offsetX, offsetY,
	 * color, tile index.
	 */
	public final String serialize() {
		/* Serialize piece data into string */

		return posX + "," + posY + "," + type + "," + rotation + "," + offsetX + "," + offsetY + "," + tile.color + "," + tile.index;
	}

	/**
	 * This counts the bounding grid, not the filled cells: a 2x3 shape with four cells gives 6.
	 */
	public final int getArea() {
		return columns * rows;
	}

	public final void draw(Graphics g) {
		g.drawImage(image, posX, posY, Graphics.TOP | Graphics.LEFT);
	}

	private Piece(Image[] images, Tile tile, Image image, Tile[][] tiles, int posX, int posY, int columns, int rows, int type, int variants) {
		this.tile = tile;
		this.image = image;
		this.tiles = tiles;
		this.type = type;
		this.posX = posX;
		this.posY = posY;
		this.columns = columns;
		this.rows = rows;
		this.images = images;
		this.variants = variants;
	}

	/**
	 * Types 0, 1, 3, 4 and 7 wrap after 1, types 2, 5 and 6 after 3; type 3 at rotation 1 goes to
	 * 2 and wraps to 0.
	 */
	private int nextRotation() {
		rotation++;

		switch (type) {
		case 0:
			if (rotation > 1) {
				rotation = 0;
			}
			break;

		case 1:
			if (rotation > 1) {
				rotation = 0;
			}
			break;

		case 2:
			if (rotation > 3) {
				rotation = 0;
			}
			break;

		case 3:
			if (rotation > 1) {
				rotation = 0;
			}
			break;

		case 4:
			if (rotation > 1) {
				rotation = 0;
			}
			break;

		case 5:
			if (rotation > 3) {
				rotation = 0;
			}
			break;

		case 6:
			if (rotation > 3) {
				rotation = 0;
			}
			break;

		case 7:
			if (rotation > 1) {
				rotation = 0;
			}
			break;

		default:
			throw new RuntimeException("Unsupported piece type: " + type);
		}

		return rotation;
	}

	public final int rotate() {
		// The rotation, grid, size and image change before the listener is asked, and nothing here
		// puts them back on a non-zero result.
		tiles = buildShape(type, nextRotation(), tile);
		columns = tiles[0].length;
		rows = tiles.length;
		image = renderShape(images, tiles, tile, rows, columns);

		if (listener != null) {
			int state = 0;
			if ((state = listener.fitPiece(this)) != 0) {
				return state;
			}
		}

		return 0;
	}

	/**
	 * Only moves where draw paints the image; the listener is not consulted.
	 */
	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}
}
