/*
 * Holds a board of tile cells indexed [column][row], with a count of filled cells per row, and
 * draws it through two off-screen images. The back buffer holds the background and grid lines. On
 * each draw, the back buffer and then the tiles are copied into the composite buffer, which is
 * blitted at the grid offset. Pieces join through addPiece, which ties them to the grid via their
 * listener field, and are later moved by movePiece or fitPiece, both going through checkPlacement.
 * clearFullRows empties rows whose count equals the column count and lets the rows above drop,
 * relying on rowCounts matching cells. Settings and cell contents round-trip as comma- and
 * semicolon-separated strings parsed by splitString.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Grid
{
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	public int cellSize;
	public int gridColor;
	public int fillColor;

	public int columns;
	public int rows;

	/**
	 * Number of full rows removed by the last clearFullRows call; reset to zero at its start.
	 */
	public int clearedRowCount;
	/**
	 * Set by checkPlacement to whether the requested offset differs from the piece's current one
	 * on each axis; they select return codes 3 and 4.
	 */
	public boolean xChanged;
	public boolean yChanged;

	/**
	 * Sets the size of both buffers and is read even when it is not used as background, so it must
	 * be non-null before rebuild.
	 */
	public Image sourceImage;
	/**
	 * Holds the background plus grid lines and is redrawn only when settings or the source image
	 * change, whereas compositeBuffer is overwritten on every draw.
	 */
	public Image backBuffer;
	public Image compositeBuffer;

	public boolean showGrid;
	public boolean useImageBackground;

	/**
	 * Indexed [column][row], unlike piece tile arrays, which are [row][column]; a null entry is an
	 * empty cell.
	 */
	public Tile[][] cells;
	/**
	 * Number of non-null cells in each row; a row is full when its count equals columns.
	 */
	public int[] rowCounts;
	/**
	 * Set on a failed placement to the piece being checked, with the row and column inside its
	 * tile array where the overlap was found; cleared at the start of each checkPlacement and
	 * addPiece.
	 */
	public Piece collidingPiece = null;
	public int collisionRowOffset = 0;
	public int collisionColOffset = 0;

	/**
	 * Drawing picks a tile's image from here by the tile's color field, and setCellData builds
	 * tiles from it the same way.
	 */
	public Image[] tileImages;


	//==========================================================================
	//
	// METHODS
	//
	//==========================================================================

	public Grid(int x, int y, int width, int height, int cellSize, Image sourceImage, boolean showGrid, boolean useImageAsBackground, int gridColor, int bgColor, Image[] tileImages)
	{
		this.offsetX = x;
		this.offsetY = y;
		this.width = width;
		this.height = height;
		this.cellSize = cellSize;
		this.sourceImage = sourceImage;
		this.showGrid = showGrid;
		this.useImageBackground = useImageAsBackground;
		this.gridColor = gridColor;
		this.fillColor = bgColor;
		this.tileImages = tileImages;

		// Integer division drops partial cells: width 100 with cellSize 12 gives 8 columns,
		// leaving 4 pixels unused.
		this.columns = width / cellSize;
		this.rows = height / cellSize;
		this.cells = new Tile[columns][rows];
		this.rowCounts = new int[rows];

		rebuild();
	}

	/**
	 * Writes showGrid, useImageBackground, gridColor and fillColor in the order setSettings reads
	 * them; the booleans come out as true or false, which parseBoolean accepts.
	 */
	public final String getSettings()
	{
		return showGrid + ","
				+ useImageBackground + ","
				+ gridColor + ","
				+ fillColor;
	}

	public final void setSettings(String settings)
	{
		Vector data = splitString(settings, ',', -1, true);
		if (data.size() < 4) { throw new RuntimeException("Wrong grid settings data"); }
		// The colours are stored before the two setters run, because those setters redraw the back
		// buffer with fillColor and gridColor.
		this.gridColor = Integer.parseInt((String)data.elementAt(2));
		this.fillColor = Integer.parseInt((String)data.elementAt(3));
		//NOTE: These methods recreate the background buffers
		setShowGrid(parseBoolean((String)data.elementAt(0)));
		setUseImageBackground(parseBoolean((String)data.elementAt(1)));
	}

	/**
	 * After trimming and lowering case, accepts empty, 0 or false as false and 1 or true as true;
	 * anything else throws.
	 */
	private static boolean parseBoolean(String data)
	{
		boolean returnData;

		data = data.trim().toLowerCase();
		if (data.length() == 0 || data.equals("0") || data.equals("false"))
		{
			returnData = false;
		}
		else if (data.equals("1") || data.equals("true"))
		{
			returnData = true;
		}
		else
		{
			throw new RuntimeException("Wrong boolean string data");
		}
		return returnData;
	}

	/**
	 * Emits one column,row,index,color record per filled cell, column by column, joined with
	 * semicolons; for example, two tiles give 0,5,3,1;1,5,3,1. An empty board gives an empty
	 * string.
	 */
	public final String getCellData()
	{
		String cellData = "";

		int rows;
		int columns = cells.length;

		for (int column=0; column<columns; column++)
		{
			rows = cells[column].length;
			for (int row=0; row<rows; row++)
			{
				if (cells[column][row] != null)
				{
					cellData +=
						column + "," + //offsetX
						row + "," + //offsetY
						cells[column][row].index + "," + //Tile index
						cells[column][row].color + //Color index
						";";
				}
			}
		}

		if (cellData.length() > 0)
		{
			cellData = cellData.substring(0, cellData.length() - 1);
			//Remove last ";"
		}

		return cellData;
	}

	/**
	 * Reverses getCellData. The board is emptied first, so cells missing from the string end up
	 * empty, and rowCounts is recomputed once after all tiles are set. An empty string yields null
	 * from splitString and is treated as no tiles.
	 */
	public final void setCellData(String cellData)
	{
		//Split data
		Vector data = splitString(cellData, ';', -1, true);

		//Create cells
		int total = data == null ? 0 : data.size();
		rebuild();
		for (int i = 0; i < total; i++)
		{
			Vector fields = splitString((String)data.elementAt(i), ',', -1, true);
			if (fields.size() < 4) { throw new RuntimeException("Wrong grid data"); }
			int column = Integer.parseInt((String)fields.elementAt(0));
			int row = Integer.parseInt((String)fields.elementAt(1));
			int index = Integer.parseInt((String)fields.elementAt(2));
			int color = Integer.parseInt((String)fields.elementAt(3));
			// The color field picks both the tile image and the stored colour; column and row
			// index cells directly, so out-of-range values throw.
			cells[column][row] = Tile.createWithId(tileImages[color], index, color);
		}
		updateRowCounts();
	}

	/**
	 * Outlines each cell on the back buffer when showGrid is set, then restores the previous
	 * colour; the lines go away only when the buffer is recreated.
	 */
	private void drawGridLines()
	{
		int column;
		int row;
		int columns = cells.length;

		if (!showGrid) { return; }

		Graphics g = backBuffer.getGraphics();
		int previousColor = g.getColor();
		g.setColor(gridColor);

		for (column=0; column<columns; column++)
		{
			row = cells[column].length;
			while (--row >= 0)
			{
				g.drawRect(column * cellSize, row * cellSize, cellSize, cellSize);
			}
		}

		g.setColor(previousColor);
	}

	private void drawTiles(Graphics g)
	{
		int column;
		int row;
		int rows;
		int columns = cells.length;

		for (column=0; column<columns; column++)
		{
			rows = cells[column].length;
			for (row=0; row<rows; row++)
			{
				if (cells[column][row] != null)
				{
					// The image comes from tileImages by the tile's color, not from the tile
					// itself, and is placed at column*cellSize, row*cellSize inside the buffer.
					g.drawImage(tileImages[cells[column][row].color], column * cellSize, row * cellSize, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Starting from a fresh copy of the back buffer erases the previous frame's tiles before the
	 * current ones are painted.
	 */
	public final void draw(Graphics g)
	{
		Graphics bufferGraphics = compositeBuffer.getGraphics();
		bufferGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawTiles(bufferGraphics);
		g.drawImage(compositeBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Unlike the setters below, this also empties every cell and zeroes rowCounts.
	 */
	public final void rebuild()
	{
		createBuffers();
		clearCells();
		drawGridLines();
	}

	private void createBuffers()
	{
		// The buffers take the source image's size, while the plain fill covers only width by
		// height of the grid.
		backBuffer = Image.createImage(sourceImage.getWidth(), sourceImage.getHeight());
		compositeBuffer = Image.createImage(sourceImage.getWidth(), sourceImage.getHeight());
		if (useImageBackground)
		{
			backBuffer.getGraphics().drawImage(sourceImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			Graphics g = backBuffer.getGraphics();
			int previousColor = g.getColor();
			g.setColor(fillColor);
			g.fillRect(0, 0, width, height);
			g.setColor(previousColor);
		}
	}

	/**
	 * This and the two setters below redraw the background without touching cells, so tiles stay
	 * in place.
	 */
	public final void setSourceImage(Image sourceImage)
	{
		this.sourceImage = sourceImage;
		createBuffers();
		drawGridLines();
	}

	public final void setShowGrid(boolean showGrid)
	{
		this.showGrid = showGrid;
		createBuffers();
		drawGridLines();
	}

	public final void setUseImageBackground(boolean useImageAsBackground)
	{
		this.useImageBackground = useImageAsBackground;
		createBuffers();
		drawGridLines();
	}

	private void clearCells()
	{
		int column;
		int row;
		int columns = cells.length;

		for (column=0; column<columns; column++)
		{
			row = cells[column].length;
			while (--row >= 0)
			{
				cells[column][row] = null;
				rowCounts[row] = 0;
			}
		}
	}

	/**
	 * Runs in two passes. First, each row whose count equals columns is emptied and counted in
	 * clearedRowCount. Then each column is copied bottom-up into a new array, skipping rows whose
	 * count is zero, so the surviving rows fall to fill the gaps.
	 */
	public final void clearFullRows()
	{
		int cellCount = 0;
		int fullRow;
		int fullColumn;
		clearedRowCount = 0;
		fullRow = this.rowCounts.length;
		while (--fullRow >= 0)
		{
			if (this.rowCounts[fullRow] == this.columns)
			{
				// Decrementing once per cell leaves the row's count at zero, which the second pass
				// reads as a removed row.
				for (fullColumn=0; fullColumn<this.columns; fullColumn++)
				{
					cells[fullColumn][fullRow] = null;
					rowCounts[fullRow]--;
					cellCount++;
				}
				if (cellCount > 0)
				{
					clearedRowCount++;
				}
			}
		}

		if (clearedRowCount == 0) { return; }

		Tile[][] newCells = new Tile[this.columns][this.rows];
		int column;
		int row;
		int emptyRows;
		int cellColumns = cells.length;

		for (column=0; column<cellColumns; column++)
		{
			//Move the non-empty rows down, bottom to top
			row = emptyRows = cells[column].length - 1;
			// emptyRows is the write position. For a kept row it moves up along with row; on a
			// skipped row the increment cancels the decrement, so it stays put. With 4 rows, where
			// row 3 was cleared and row 2 kept, row 3 is skipped and row 2's tile lands at index
			// 3.
			while (row >= 0)
			{
				if (rowCounts[row] > 0)
				{
					newCells[column][emptyRows] = cells[column][row];
				}
				else
				{
					emptyRows++;
				}
				row--;
				emptyRows--;
			}
		}

		cells = newCells;
		updateRowCounts();
	}

	/**
	 * Works only on a piece already added to this grid. Any nonzero code from checkPlacement is
	 * returned with the cells and piece untouched. Otherwise the old tiles are removed, the
	 * piece's tiles are written at the new offset, and that offset is stored on the piece.
	 * setStamp records the current time on the piece.
	 */
	public final int movePiece(Piece piece, int offsetX, int offsetY, boolean setStamp)
	{
		int totalItems;
		int numItemsFound;
		int row;
		int column;
		int pieceRows;
		int pieceColumns;
		int cellColumns;
		int cellRows;
		int pieceIndex;
		Tile[][] pieceTiles;
		int returnData;

		totalItems = piece.variants;
		numItemsFound = 0;

		if (piece.listener != this)
		{
			throw new IllegalArgumentException("Piece not assigned to this grid: " + this + " (" + piece.type + ", " + piece + ")");
		}

		returnData = checkPlacement(piece, offsetX, offsetY);
		if (returnData != 0) { return returnData; }
		pieceTiles = piece.tiles;
		pieceIndex = piece.tile.index;

		//Remove current position
		cellColumns = cells.length;
		// The piece's old cells are found by matching tile index, scanning from its previous
		// offset; removing them before writing lets the old and new positions overlap.
		for (column=piece.offsetX; column<cellColumns; column++)
		{
			cellRows = cells[column].length;
			for (row=piece.offsetY; row<cellRows; row++)
			{
				if (cells[column][row] != null && cells[column][row].index == pieceIndex)
				{
					cells[column][row] = null;
					rowCounts[row]--;
					numItemsFound++;
					if (numItemsFound == totalItems) { break; }
				}
			}
		}

		//Add to new position
		pieceRows = pieceTiles.length;
		numItemsFound = 0;
		for (row=0; row<pieceRows; row++)
		{
			pieceColumns = pieceTiles[row].length;
			for (column=0; column<pieceColumns; column++)
			{
				if (pieceTiles[row][column] != null)
				{
					// Piece tiles are [row][column] while cells are [column][row], hence the
					// swapped indices.
					cells[column + offsetX][row + offsetY] = pieceTiles[row][column];
					rowCounts[row + offsetY]++;
					numItemsFound++;
					if (numItemsFound == totalItems) { break; }
				}
			}
		}

		piece.offsetX = offsetX;
		piece.offsetY = offsetY;
		if (setStamp)
		{
			piece.stamp = System.currentTimeMillis();
		}
		return 0;
	}
	
	// Returns 0 if the piece fits, 1/2 if out of bounds horizontally/vertically,
	// 3/4 on a collision after an x/y change, -1 on a collision without a change
	private int checkPlacement(Piece piece, int offsetX, int offsetY)
	{
		// With 10 columns, a 3-column piece at offsetX 8 would need columns 8 to 10, so the bounds
		// check returns 1. Cells holding the piece's own tile index don't count as a collision, so
		// a piece can be checked while it still occupies the board. Checking stops with 0 once
		// piece.variants non-null tiles have been seen.
		int itemsFound = 0;
		int itemsTotal = piece.variants;
		xChanged = piece.offsetX != offsetX;
		yChanged = piece.offsetY != offsetY;
		this.collidingPiece = null;
		collisionColOffset = 0;
		collisionRowOffset = 0;

		if (offsetX + piece.columns > columns || offsetX < 0) { return 1; }
		if (offsetY + piece.rows > rows || offsetY < 0) { return 2; }

		int numRows;

		Tile[][] pieceTiles = piece.tiles;
		numRows = pieceTiles.length;

		int columnOffset;
		int rowOffset;
		int tile = piece.tile.index;
		for (rowOffset = 0; rowOffset<numRows; rowOffset++)
		{
			int numCols = pieceTiles[rowOffset].length;
			for (columnOffset = 0; columnOffset<numCols; columnOffset++)
			{
				//Check collision
				if (pieceTiles[rowOffset][columnOffset] != null
						&& cells[offsetX + columnOffset][offsetY + rowOffset] != null
						&& tile != cells[offsetX + columnOffset][offsetY + rowOffset].index)
				{
					this.collidingPiece = piece;
					collisionRowOffset = rowOffset;
					collisionColOffset = columnOffset;
					if (xChanged) { return 3; }
					if (yChanged) { return 4; }
					return -1;
				}
				if (pieceTiles[rowOffset][columnOffset] != null)
				{
					itemsFound++;
					if (itemsFound == itemsTotal) { return 0; }
				}
			}
		}
		return 0;
	}
	
	/**
	 * Calls movePiece without stamping. An out-of-bounds result clamps that axis to the nearest
	 * edge and retries, so a piece outside on both axes takes up to three tries. With 10 columns,
	 * a 3-column piece at offsetX 9 moves to 7. Collision codes and success are returned as they
	 * are.
	 */
	public final int fitPiece(Piece piece)
	{
		int offsetX = piece.offsetX;
		int offsetY = piece.offsetY;
		int result = 1;
		
		//Try to fit the piece into current cells (also to edges)
		while (true)
		{
			result = movePiece(piece, offsetX, offsetY, false);
			if (result == 1)
			{
				if (offsetX + piece.columns > columns)
				{
					offsetX = columns - piece.columns;
				}
				else if (offsetX < 0) { offsetX = 0; }
			}
			else if (result == 2)
			{
				if (offsetY + piece.rows > rows)
				{
					offsetY = rows - piece.rows;
				}
				else if (offsetY < 0) { offsetY = 0; }
			}
			else if (result != 0) { return result; }
			else { return 0; }
		}
	}
	
	// Returns 0 when placed, 1/2 if out of bounds horizontally/vertically, 5 on a collision
	public final int addPiece(Piece piece, int offsetX, int offsetY, boolean setStamp)
	{
		// Unlike movePiece, this requires a piece with no listener, and tiles are written during
		// the scan rather than after a separate check. On success, listener becomes this grid,
		// which movePiece then requires.
		int numRows = 0;
		int numCols = 0;
		int itemsFound = 0;
		int itemsTotal = piece.variants;

		this.collidingPiece = null;
		collisionRowOffset = 0;
		collisionColOffset = 0;

		if (piece.listener == this)
		{
			throw new IllegalArgumentException("Piece already placed on this grid: " + this + " (" + piece.type + ", " + piece + ")");
		}
		else if (piece.listener != null)
		{
			throw new IllegalArgumentException("Piece already placed on another grid: " + this + " (" + piece.type + ", " + piece + ")");
		}

		if (offsetX + piece.columns > columns || offsetX < 0) { return 1; }
		if (offsetY + piece.rows > rows || offsetY < 0) { return 2; }

		Tile[][] pieceTiles = piece.tiles;
		numRows = pieceTiles.length;

		int columnOffset;
		int rowOffset;
		int tile = piece.tile.index;
		for (rowOffset = 0; rowOffset<numRows; rowOffset++)
		{
			numCols = pieceTiles[rowOffset].length;
			for (columnOffset = 0; columnOffset<numCols; columnOffset++)
			{
				//Check collision, place tile in cell
				if (pieceTiles[rowOffset][columnOffset] != null
						&& cells[offsetX + columnOffset][offsetY + rowOffset] != null
						&& tile != cells[offsetX + columnOffset][offsetY + rowOffset].index)
				{
					this.collidingPiece = piece;
					collisionRowOffset = rowOffset;
					collisionColOffset = columnOffset;
					//Take back the tiles already placed, so a failed add leaves the cells as they were
					for (rowOffset = 0; rowOffset<numRows; rowOffset++)
					{
						for (columnOffset = 0; columnOffset<pieceTiles[rowOffset].length; columnOffset++)
						{
							if (cells[offsetX + columnOffset][offsetY + rowOffset] != null
									&& tile == cells[offsetX + columnOffset][offsetY + rowOffset].index)
							{
								cells[offsetX + columnOffset][offsetY + rowOffset] = null;
							}
						}
					}
					// A full recount is needed because rowCounts was already incremented for the
					// tiles written before the overlap.
					updateRowCounts();
					return 5;
				}
				else if (pieceTiles[rowOffset][columnOffset] != null)
				{
					cells[offsetX + columnOffset][offsetY + rowOffset] = pieceTiles[rowOffset][columnOffset];
					rowCounts[offsetY + rowOffset]++;
					itemsFound++;
					if (itemsFound == itemsTotal) { break; }
				}
			}
		}

		piece.offsetX = offsetX;
		piece.offsetY = offsetY;
		if (setStamp)
		{
			piece.stamp = System.currentTimeMillis();
		}
		piece.listener = this;
		return 0;
	}

	/**
	 * Appends one separator so the last field is terminated. A limit of -1 never equals the
	 * counter, so splitting is unlimited; with limit n, everything after n fields is added as one
	 * element, e.g. a,b,c with limit 1 gives a and b,c. With removeEmpty, a,,b gives a and b
	 * instead of a, empty, b. Returns null rather than an empty Vector for an empty source, a zero
	 * separator or limit, or when nothing was kept.
	 */
	public static Vector splitString(String source, char separator, int limit, boolean removeEmpty)
	{
		int from;
		int pos;
		int limitReal;
		int limitCounter;
		Vector elements;
		String str;

		elements = new Vector();
		from = 0;
		pos = 0;
		limitReal = limit;
		limitCounter = 0;

		if (source.length() == 0 || separator == 0 || limit == 0)
		{
			return null;
		}

		str = new StringBuffer().append(source).append(separator).toString();

		while ((pos = str.indexOf(separator, pos)) != -1)
		{
			if (limitCounter == limitReal)
			{
				//Rest
				if (from < str.length())
				{
					elements.addElement(str.substring(from, str.length() - 1));
				}
				break;
			}
			source = str.substring(from, pos);
			pos++;
			from = pos;
			limitCounter++;
			if (removeEmpty)
			{
				if (source.length() == 0)
				{
					continue;
				}
				else
				{
					elements.addElement(source);
				}
			}
			else
			{
				elements.addElement(source);
			}
		}
		if (!elements.isEmpty())
		{
			return elements;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Zeroes every count and then tallies non-null cells per row, so the result depends only on
	 * cells.
	 */
	private void updateRowCounts()
	{
		//Clear
		int rows = this.rowCounts.length;
		while (--rows >= 0)
		{
			this.rowCounts[rows] = 0;
		}

		//Rebuild
		int column;
		int cellRows;
		int row;
		int columns = this.cells.length;

		for (column=0; column<columns; column++)
		{
			cellRows = this.cells[column].length;
			for (row=0; row<cellRows; row++)
			{
				if (this.cells[column][row] != null)
				{
					this.rowCounts[row]++;
				}
			}
		}
	}
}
