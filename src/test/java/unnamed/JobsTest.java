/*
 * Plays the game end to end on the emulated phone: each test first restarts it through Phone, then
 * sends key codes, waits on the canvas's state number and checks its fields, screen pixels and
 * record stores. As these tests reach them, state 1 is the menu and also the pause screen, 2 is
 * play, 3 the score table, 4 game over, 5 initials entry, 6 the new-game confirmation and 7 help.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.hold;
import static unnamed.Phone.press;
import static unnamed.Phone.record;
import static unnamed.Phone.release;
import static unnamed.Phone.until;
import static unnamed.Phone.untilState;

import org.junit.Test;

/** One test a job of the game, driven by keys on the emulated phone. */
public class JobsTest {
	/**
	 * Negative values are raw key codes handed to keyPressed; digits, '*' and '#' are sent as
	 * their character values instead.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT = -7;

	/**
	 * Pausing lands in state 1, the menu's number, with the game still marked in progress.
	 */
	static void pause() throws Exception {
		press(SOFT);
		untilState(1);
	}

	/** Picks Exit from the menu's first item and waits until the MIDlet has ended. */
	static void exit() throws Exception {
		// UP from the first item wraps to the last, index 3, which is Exit.
		press(UP);
		press(SELECT);
		until(() -> Phone.midlet.canvas == null);
	}

	@Test
	public void startShowsMenu() throws Exception {
		TetrisCanvas c = Phone.restart();
		assertEquals(1, c.state);
		assertEquals(7, c.gridImages.length);
		assertEquals(3, c.backgroundImages.length);
		assertEquals(10, c.digitImages.length);
		assertNotNull(c.grid);
		assertTrue(c.scores.isEmpty());
		assertTrue(c.mainThread.isAlive());
		// Menu rows lie 22 pixels apart, and only the selected row is drawn in the highlight
		// colour.
		assertEquals(0xFF0000, Phone.pixel(50, 66));
		assertEquals(0x000000, Phone.pixel(50, 88));
	}

	@Test
	public void menuSelectionWraps() throws Exception {
		TetrisCanvas c = Phone.restart();
		// UP from index 0 wraps to 3 and DOWN from 3 wraps back to 0, so the menu has four items;
		// one more DOWN picks index 1, the score table.
		press(UP);
		assertEquals(3, c.menuIndex);
		press(DOWN);
		assertEquals(0, c.menuIndex);
		press(DOWN);
		assertEquals(0x000000, Phone.pixel(50, 66));
		assertEquals(0xFF0000, Phone.pixel(50, 88));
		press(SELECT);
		untilState(3);
	}

	@Test
	public void newGamePlacesFirstPiece() throws Exception {
		TetrisCanvas c = Phone.restart();
		Object background = c.grid.sourceImage;
		press(SELECT);
		untilState(2);
		assertNotSame(background, c.grid.sourceImage);
		assertEquals(4, c.currentPiece.offsetX);
		assertEquals(0, c.currentPiece.offsetY);
		assertSame(c.grid, c.currentPiece.listener);
		assertEquals(c.offsetX + 138, c.nextPiece.posX + c.nextPiece.getWidth() / 2);
		assertEquals(0, c.score);
		assertEquals(1, c.level);
	}

	@Test
	public void playMovesRotatesAndDrops() throws Exception {
		TetrisCanvas c = Phone.newGame();
		Piece first = c.currentPiece;
		until(() -> c.yOffset == 1);
		// Six presses exceed the four columns from the spawn column, so the piece stops at the
		// wall; twelve RIGHT presses likewise reach 10 minus its width.
		for (int i = 0; i < 6; i++) {
			press(LEFT);
		}
		assertEquals(0, c.xOffset);
		for (int i = 0; i < 12; i++) {
			press(RIGHT);
		}
		assertEquals(10 - first.columns, c.xOffset);
		int rotation = first.rotation;
		press(UP);
		assertNotEquals(rotation, first.rotation);
		assertTrue(c.xOffset + first.columns <= 10);
		// While DOWN is held the piece drops every 15 ms; releasing it restores level 1's 1000 ms.
		hold(DOWN);
		assertEquals(15, c.dropDelay);
		until(() -> c.currentPiece != first);
		release(DOWN);
		assertEquals(1000, c.dropDelay);
		assertEquals(20, first.offsetY + first.rows);
		assertTrue(c.grid.getCellData().contains(",19," + first.tile.index + ","));
	}

	@Test
	public void fullRowsClearAndScore() throws Exception {
		TetrisCanvas c = Phone.newGame();
		pause();
		// Entries read col,row,index,...: single cells at column 0 rows 0 and 18, and a full row
		// 19.
		StringBuilder cells = new StringBuilder("0,0,900,1;0,18,901,1");
		for (int col = 0; col < 10; col++) {
			cells.append(";").append(col).append(",19,902,2");
		}
		c.grid.setCellData(cells.toString());
		// The one cleared row takes the count from 15 to 16 and the level to 2, whose delay is 900
		// ms.
		c.linesCleared = 15;
		c.score = 10;
		int area = c.currentPiece.getArea();
		Phone.call("onPieceLanded");
		// Expected: 10 before, plus the current piece's area plus one at level 1, plus 15 for the
		// cleared row.
		assertEquals(10 + (area + 1) * 1 + 15, c.score);
		assertEquals(16, c.linesCleared);
		assertEquals(2, c.level);
		assertEquals(900, c.dropDelay);
		// After the clear, the two leftover column-0 cells end on rows 19 and 18.
		assertEquals(901, c.grid.cells[0][19].index);
		assertEquals(900, c.grid.cells[0][18].index);
		assertEquals(1, c.grid.rowCounts[19]);
		press(SOFT);
		untilState(2);
		// Lets a frame be painted after resuming before the pixel is read.
		Thread.sleep(100);
		assertEquals(0x202020, Phone.pixel(165, 80));
	}

	@Test
	public void gameOverWhenPieceCannotEnter() throws Exception {
		TetrisCanvas c = Phone.newGame();
		pause();
		StringBuilder cells = new StringBuilder();
		// Columns 0 to 8 of rows 2 to 19 are filled, so no row can clear and pieces pile up until
		// a new one cannot enter.
		for (int row = 2; row < 20; row++) {
			for (int col = 0; col < 9; col++) {
				cells.append(cells.length() == 0 ? "" : ";").append(col).append(",").append(row).append(",900,1");
			}
		}
		c.grid.setCellData(cells.toString());
		press(SOFT);
		hold(DOWN);
		untilState(4);
		release(DOWN);
		assertFalse(c.gameInProgress);
		// Landed pieces have scored, and on the empty table any positive score qualifies, so
		// SELECT goes to initials entry.
		assertTrue(c.score > 0);
		press(SELECT);
		untilState(5);
	}

	@Test
	public void highScoreEntryByKeypadLetters() throws Exception {
		TetrisCanvas c = Phone.restart();
		c.score = 42;
		Phone.call("goToEnterInitials");
		untilState(5);
		press('2');
		press('2');
		assertEquals("b  ", c.initials.toString());
		// Without another key the slot moves on only after more than 900 ms.
		long typed = System.currentTimeMillis();
		until(() -> c.initialPosition == 1);
		assertTrue(System.currentTimeMillis() - typed > 900);
		press('3');
		// A start time of 1 lies long past, so the slot advances without that wait.
		c.nameTypingStart = 1;
		until(() -> c.initialPosition == 2);
		press('9');
		c.nameTypingStart = 1;
		untilState(3);
		assertEquals("bdw,42", record("mt_scores"));

		Phone.call("goToEnterInitials");
		untilState(5);
		// One letter then SELECT returns to the menu, leaving the stored table unchanged.
		press('5');
		press(SELECT);
		untilState(1);
		assertEquals("bdw,42", record("mt_scores"));
	}

	@Test
	public void bestScoresKeptAcrossRestarts() throws Exception {
		TetrisCanvas c = Phone.restart("mt_scores=abc,50;xyz,20");
		assertEquals("[abc,50, xyz,20]", c.scores.toString());
		press(DOWN);
		press(SELECT);
		untilState(3);
		press(SELECT);
		untilState(1);
	}

	@Test
	public void helpAndBack() throws Exception {
		Phone.restart();
		press(DOWN);
		press(DOWN);
		press(SELECT);
		untilState(7);
		press(SELECT);
		untilState(1);
	}

	@Test
	public void pauseResumeAndConfirmNewGame() throws Exception {
		TetrisCanvas c = Phone.newGame();
		Piece piece = c.currentPiece;
		// While paused the game counts as in progress; once resumed the flag is false again and
		// the same piece is kept.
		pause();
		assertTrue(c.gameInProgress);
		assertEquals(0x404080, Phone.pixel(124, 190));
		press(SOFT);
		untilState(2);
		assertSame(piece, c.currentPiece);
		assertFalse(c.gameInProgress);

		// Hiding the canvas during play returns to state 1; SELECT on item 0 then asks for
		// confirmation, where the default index 1 keeps the game and index 0 starts a new one.
		c.hideNotify();
		untilState(1);
		press(SELECT);
		untilState(6);
		assertEquals(1, c.confirmIndex);
		press(SELECT);
		untilState(1);
		assertTrue(c.gameInProgress);
		press(SELECT);
		untilState(6);
		press(UP);
		press(SELECT);
		untilState(2);
		assertFalse(c.gameInProgress);
		assertNotEquals(piece, c.currentPiece);
	}

	@Test
	public void boardOptionsSavedAndRestored() throws Exception {
		TetrisCanvas c = Phone.newGame();
		assertFalse(c.grid.showGrid);
		assertTrue(c.grid.useImageBackground);
		// '0' toggles grid lines and '*' the image background; Exit saves both as the first two
		// fields of mt_gridSettings.
		press('0');
		press('*');
		assertTrue(c.grid.showGrid);
		assertFalse(c.grid.useImageBackground);
		pause();
		exit();
		assertTrue(record("mt_gridSettings").startsWith("true,false,"));
		TetrisCanvas next = Phone.launch();
		assertTrue(next.grid.showGrid);
		assertFalse(next.grid.useImageBackground);
	}

	@Test
	public void frameCounterToggles() throws Exception {
		TetrisCanvas c = Phone.newGame();
		press('#');
		assertTrue(c.fpsEnabled);
		until(() -> c.fpsText.length() > 0);
		press('#');
		assertFalse(c.fpsEnabled);
		assertEquals("", c.fpsText);
	}

	@Test
	public void exitSavesAndEnds() throws Exception {
		Phone.newGame();
		pause();
		exit();
		assertNotNull(record("mt_gridSettings"));
		// Exit and a phone-side destroyApp each leave four records in the saved-game store.
		assertEquals(4, Phone.recordCount("mt_sg"));

		TetrisCanvas c = Phone.newGame();
		pause();
		org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
		assertEquals(4, Phone.recordCount("mt_sg"));
		// The loop is then asked to stop and waited on before the next restart.
		c.stopRequested = true;
		until(() -> !c.running);
	}

	@Test
	public void savedGameComesBack() throws Exception {
		TetrisCanvas c = Phone.newGame();
		press(UP);
		c.score = 77;
		c.linesCleared = 3;
		pause();
		String cells = c.grid.getCellData();
		String current = c.currentPiece.serialize();
		String next = c.nextPiece.serialize();
		exit();

		// The saved game returns at the menu in progress, with board, both pieces, score and lines
		// intact; SOFT resumes it and drops continue.
		TetrisCanvas back = Phone.launch();
		assertEquals(1, back.state);
		assertTrue(back.gameInProgress);
		assertEquals(cells, back.grid.getCellData());
		assertEquals(current, back.currentPiece.serialize());
		assertEquals(next, back.nextPiece.serialize());
		assertEquals(77, back.score);
		assertEquals(3, back.linesCleared);
		press(SOFT);
		untilState(2);
		int y = back.yOffset;
		until(() -> back.yOffset == y + 1);
	}
}
