/*
 * Checks the game's building blocks directly: a separate Grid made from the running canvas's tiles
 * and background, Piece creation, rotation and text form, the two split helpers, recolouring, and
 * private canvas methods reached through Phone.call. Each test starts from a freshly restarted
 * game at the menu, so the stores are empty and canvas fields can be set right before a call reads
 * them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: the board, the pieces, the helpers and the canvas's own checks. */
public class RulesTest {
	TetrisCanvas c;
	Image[] tiles;

	@Before
	public void menu() throws Exception {
		c = Phone.restart();
		tiles = c.gridImages;
	}

	/**
	 * A 10-column board apart from the running game's, so nothing done here touches play.
	 */
	Grid grid() {
		return new Grid(0, 0, 100, 206, 10, c.grid.sourceImage, false, true, 0, 0xFFFFFF, tiles);
	}

	/**
	 * The thrown class must match exactly: a subclass such as NumberFormatException does not
	 * satisfy RuntimeException, and Errors are not caught.
	 */
	static void fails(Class<?> error, Runnable action) {
		try {
			action.run();
		} catch (RuntimeException e) {
			assertSame(error, e.getClass());
			return;
		}
		fail("no " + error.getName());
	}

	@Test
	public void addAndMoveReturnCodes() {
		Grid g = grid();
		Piece p = Piece.create(tiles, 0, 0, 0, 7, 0);
		// Codes seen here: 0 placed, 1 off either side, 2 past the bottom, 5 overlapping cells on
		// add, and 3 or 4 for moves blocked by other pieces.
		assertEquals(1, g.addPiece(p, 9, 0, false));
		assertEquals(1, g.addPiece(p, -1, 0, false));
		assertEquals(2, g.addPiece(p, 0, 19, false));
		// Moving a piece that is not on this board throws, as does adding one that is already on a
		// board.
		fails(IllegalArgumentException.class, () -> g.movePiece(p, 0, 0, false));
		assertEquals(0, g.addPiece(p, 0, 0, false));
		assertSame(g, p.listener);
		fails(IllegalArgumentException.class, () -> g.addPiece(p, 4, 4, false));
		fails(IllegalArgumentException.class, () -> grid().addPiece(p, 4, 4, false));
		fails(IllegalArgumentException.class, () -> grid().movePiece(p, 0, 1, false));

		assertEquals(5, g.addPiece(Piece.create(tiles, 1, 0, 0, 7, 0), 1, 1, false));
		assertEquals(0, g.addPiece(Piece.create(tiles, 1, 0, 0, 7, 0), 2, 0, false));
		assertEquals(0, g.addPiece(Piece.create(tiles, 1, 0, 0, 7, 0), 0, 4, false));
		assertEquals(1, g.movePiece(p, 9, 0, false));
		assertEquals(2, g.movePiece(p, 0, 19, false));
		assertEquals(3, g.movePiece(p, 1, 0, false));
		assertEquals(4, g.movePiece(p, 0, 3, false));
		// With the last flag true the piece is written into the cells: its tile appears at column
		// 1 row 3 and it gets a stamp.
		assertEquals(0, g.movePiece(p, 0, 2, true));
		assertEquals(5, g.addPiece(Piece.create(tiles, 1, 0, 0, 7, 0), 0, 1, false));
		assertNull(g.cells[0][1]);
		// Row counts include the cells of pieces still on the board.
		assertEquals(2, g.rowCounts[1]);
		assertNull(g.cells[0][0]);
		assertSame(p.tile, g.cells[1][3]);
		assertEquals(2, g.rowCounts[2]);
		assertTrue(p.stamp > 0);
	}

	@Test
	public void rotationIsPushedFromWallsAndStopsAtBlocks() {
		Grid g = grid();
		Piece p = Piece.create(tiles, 0, 0, 0, 1, 0);
		g.addPiece(p, 9, 0, false);
		// Rotating at column 9 pushes the piece left to column 6 so its four columns fit; rotate
		// returns 0 on success and -1 when cells block it.
		assertEquals(0, p.rotate());
		assertEquals(1, p.rotation);
		assertEquals(6, p.offsetX);
		assertEquals(4, g.rowCounts[0]);

		Piece q = Piece.create(tiles, 0, 0, 0, 1, 0);
		g.addPiece(q, 0, 1, false);
		g.addPiece(Piece.create(tiles, 1, 0, 0, 0, 0), 2, 1, false);
		assertEquals(-1, q.rotate());

		Piece t = Piece.create(tiles, 0, 0, 0, 2, 0);
		t.rotate();
		int[] rgb = new int[1];
		// The rotated image keeps its transparent pixels, alpha 0.
		t.image.getRGB(rgb, 0, 1, 15, 5, 1, 1);
		assertEquals(0, rgb[0] >>> 24);
	}

	@Test
	public void fullRowsClearAndTheTopRowMovesDown() {
		Grid g = grid();
		// Column 0 is filled on every row and columns 1 to 9 on row 19, so only row 19 is full;
		// the cell at column 9 row 18 rides down with its row.
		StringBuffer cells = new StringBuffer("9,18,5,1");
		for (int i = 0; i < 20; i++) {
			cells.append(";0,").append(i).append(",7,2");
		}
		for (int i = 1; i < 10; i++) {
			cells.append(";").append(i).append(",19,8,3");
		}
		g.setCellData(cells.toString());
		g.clearFullRows();
		assertEquals(1, g.clearedRowCount);
		assertNull(g.cells[0][0]);
		for (int i = 1; i < 20; i++) {
			assertNotNull(g.cells[0][i]);
		}
		// Row 19 now holds what row 18 had, column 0 and column 9; a second pass finds nothing to
		// clear.
		assertEquals(2, g.rowCounts[19]);

		g.clearFullRows();
		assertEquals(0, g.clearedRowCount);
	}

	@Test
	public void cellDataAndSettingsRoundTripAndRefuseBadData() {
		Grid g = grid();
		g.setCellData("2,5,3,1;0,7,3,6");
		// Cells come back in a different order than given; an empty string empties the board,
		// while three fields or a non-number throw.
		assertEquals("0,7,3,6;2,5,3,1", g.getCellData());
		assertEquals(1, g.rowCounts[5]);
		g.setCellData("");
		assertEquals("", g.getCellData());
		fails(RuntimeException.class, () -> g.setCellData("1,2,3"));
		fails(NumberFormatException.class, () -> g.setCellData("a,2,3,1"));

		// Settings trim spaces, read "1" and any case of "true" as true, and need exactly four
		// fields.
		g.setSettings("1, TRUE ,5,6");
		assertEquals("true,true,5,6", g.getSettings());
		fails(RuntimeException.class, () -> g.setSettings("true,false,5"));
		fails(RuntimeException.class, () -> g.setSettings("maybe,false,5,6"));
	}

	@Test
	public void pieceSerializeAndParse() {
		Piece p = Piece.create(tiles, 3, 12, 34, 1, 0);
		p.rotate();
		p.offsetX = 6;
		p.offsetY = 9;
		// The text form round-trips; this piece has two rotations, so one more rotate returns to
		// 0.
		Piece back = Piece.parse(tiles, p.serialize());
		assertEquals(p.serialize(), back.serialize());
		assertEquals(4, back.columns);
		assertEquals(0, back.rotate());
		assertEquals(0, back.rotation);

		// maxId follows the highest tile index seen, whether it comes from cell data or a parsed
		// piece's last field.
		Tile.maxId = 0;
		grid().setCellData("0,0,1,1;1,0,2,1;2,0,3,1;3,0,4,1");
		assertEquals(4, Tile.maxId);
		assertEquals(9, Piece.parse(tiles, "0,0,0,0,0,0,0,9").tile.index);
		assertEquals(9, Tile.maxId);

		fails(RuntimeException.class, () -> Piece.parse(tiles, "1,2,3"));
		fails(NumberFormatException.class, () -> Piece.parse(tiles, "a,0,1,1,0,0,0,5"));
		// A third field of 9 is refused.
		fails(RuntimeException.class, () -> Piece.parse(tiles, "0,0,9,0,0,0,0,5"));
	}

	@Test
	public void splitEdgeCases() {
		// Both splitters agree: empty input or a limit of 0 gives null, a limit of 1 splits once,
		// and the last flag drops empty parts, giving null when none remain.
		assertNull(GameUtil.split("", ',', -1, false));
		assertNull(Grid.splitString("", ',', -1, false));
		assertNull(GameUtil.split("a,b", ',', 0, false));
		assertNull(Grid.splitString("a,b", ',', 0, false));
		assertEquals("[a, b,c]", GameUtil.split("a,b,c", ',', 1, false).toString());
		assertEquals("[a, b,c]", Grid.splitString("a,b,c", ',', 1, false).toString());
		assertEquals("[a, , b]", GameUtil.split("a,,b", ',', -1, false).toString());
		assertEquals("[a, , b]", Grid.splitString("a,,b", ',', -1, false).toString());
		assertEquals("[a, b]", GameUtil.split("a,,b", ',', -1, true).toString());
		assertEquals("[a, b]", Grid.splitString("a,,b", ',', -1, true).toString());
		assertNull(GameUtil.split(",,", ',', -1, true));
		assertNull(Grid.splitString(",,", ',', -1, true));
	}

	@Test
	public void recolorReplacesOneColour() {
		Image i = Image.createRGBImage(new int[] { 0xFF000000, 0xFFFFFFFF, 0x80000000 }, 3, 1, true);
		int[] rgb = new int[3];
		// Pixels of the first colour take the second and keep their own alpha, so 0x80000000
		// becomes 0x80FF0000; with the last flag true, white ends transparent and black is
		// untouched.
		GameUtil.recolor(i, 0, 0xFF0000, false).getRGB(rgb, 0, 3, 0, 0, 3, 1);
		assertEquals(0xFFFF0000, rgb[0]);
		assertEquals(0xFFFFFFFF, rgb[1]);
		assertEquals(0x80FF0000, rgb[2]);
		GameUtil.recolor(i, -1, 0xFFFFFF, true).getRGB(rgb, 0, 3, 0, 0, 3, 1);
		assertEquals(0xFF000000, rgb[0]);
		assertEquals(0x00FFFFFF, rgb[1]);
	}

	private void scores(String... entries) {
		c.scores = new Vector();
		for (int i = 0; i < entries.length; i++) {
			c.scores.addElement(entries[i]);
		}
	}

	/**
	 * insertScore reads the initials and score from the canvas fields set here.
	 */
	private boolean insert(String initials, int score) throws Exception {
		c.initials = new StringBuffer(initials);
		c.score = score;
		return ((Boolean) Phone.call("insertScore")).booleanValue();
	}

	@Test
	public void scoreTable() throws Exception {
		scores("aaa,50", "bbb,30");
		// A tie goes above the existing equal score.
		assertTrue(insert("ccc", 30));
		assertEquals("[aaa,50, ccc,30, bbb,30]", c.scores.toString());
		// A score of 10 is refused here, as are initials starting with a blank.
		assertFalse(insert("ddd", 10));
		assertEquals(3, c.scores.size());
		assertFalse(insert(" ee", 90));
		assertEquals(3, c.scores.size());

		// In a six-entry table the new 4 lands above c,4 and the last entry drops out.
		scores("a,6", "b,5", "c,4", "d,3", "e,2", "f,1");
		assertTrue(insert("new", 4));
		assertEquals("[a,6, b,5, new,4, c,4, d,3, e,2]", c.scores.toString());
		// An empty table gains the entry even though the call returns false.
		scores();
		assertFalse(insert("abc", 1));
		assertEquals("[abc,1]", c.scores.toString());
	}

	@Test
	public void highScoreCheckDecidesWhereGameOverLeads() throws Exception {
		scores();
		c.score = 0;
		// On an empty table any score above 0 qualifies; otherwise it must reach the lowest stored
		// score, so 30 qualifies and 29 does not.
		assertEquals(Boolean.FALSE, Phone.call("isHighScore"));
		c.score = 1;
		assertEquals(Boolean.TRUE, Phone.call("isHighScore"));
		scores("aaa,50", "bbb,30");
		c.score = 30;
		assertEquals(Boolean.TRUE, Phone.call("isHighScore"));
		c.score = 29;
		assertEquals(Boolean.FALSE, Phone.call("isHighScore"));

		// With 29 not qualifying, SELECT on game over leads back to the menu.
		Phone.call("goToGameOver");
		Phone.untilState(4);
		Phone.press(-5);
		Phone.untilState(1);
	}

	private char tap(int key) throws Exception {
		// cycleInitialChar changes the slot at initialPosition, here 0.
		assertEquals(Boolean.TRUE, Phone.call("cycleInitialChar", key));
		return c.initials.charAt(0);
	}

	@Test
	public void multiTapLetters() throws Exception {
		c.initialPosition = 0;
		// Key 2 cycles a, b, c and back to a; key 9 cycles w to z and back to w.
		assertEquals('a', tap(Canvas.KEY_NUM2));
		assertEquals('b', tap(Canvas.KEY_NUM2));
		assertEquals('c', tap(Canvas.KEY_NUM2));
		assertEquals('a', tap(Canvas.KEY_NUM2));
		assertEquals('w', tap(Canvas.KEY_NUM9));
		assertEquals('x', tap(Canvas.KEY_NUM9));
		assertEquals('y', tap(Canvas.KEY_NUM9));
		assertEquals('z', tap(Canvas.KEY_NUM9));
		assertEquals('w', tap(Canvas.KEY_NUM9));
		// Keys 1 and 0 are refused and reset lastKey, so the next 9 starts again at w.
		assertEquals(Boolean.FALSE, Phone.call("cycleInitialChar", Canvas.KEY_NUM1));
		assertEquals(Boolean.FALSE, Phone.call("cycleInitialChar", Canvas.KEY_NUM0));
		assertEquals(0, c.lastKey);
		assertEquals('w', tap(Canvas.KEY_NUM9));
	}

	private long delay(int level) throws Exception {
		c.level = level;
		Phone.call("updateDropDelay");
		return c.dropDelay;
	}

	@Test
	public void dropDelayByLevel() throws Exception {
		// Level 0 is raised to 1 and gives 1000 ms; levels 10, 19 and 20 give 100, 20 and 10 ms.
		assertEquals(1000, delay(0));
		assertEquals(1, c.level);
		assertEquals(100, delay(10));
		assertEquals(20, delay(19));
		assertEquals(10, delay(20));
	}

	@Test
	public void badStoredDataIsIgnoredAtStart() throws Exception {
		// Each mt_sg record holds a key, a colon and its data.
		String grid = "mt_sg=mt_sg_gridData:1,1,5,1", next = "mt_sg=mt_sg_nextPiece:0,0,1,0,0,0,1,6";
		String vars = "mt_sg=mt_sg_gamePlayVars:1,0,0,4,0";
		// Bad grid settings are deleted at start, and a saved game lacking its play variables is
		// not resumed; with all four records it is, unless the current piece fails to parse.
		c = Phone.restart("mt_gridSettings=garbage", grid, "mt_sg=mt_sg_currentPiece:0,0,1,0,4,0,1,5", next);
		assertFalse(c.gameInProgress);
		assertNull(Phone.record("mt_gridSettings"));
		assertTrue(Phone.restart(grid, "mt_sg=mt_sg_currentPiece:0,0,1,0,4,0,1,5", next, vars).gameInProgress);
		assertFalse(Phone.restart(grid, "mt_sg=mt_sg_currentPiece:x", next, vars).gameInProgress);
	}
}
