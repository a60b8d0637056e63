/*
 * Robolectric tests that drive the game screen through restored state, cell taps and menu clicks.
 * The board is read back from each cell's tag, and the outcome from the result and score texts.
 * start turns a nine-character board into a saved-instance bundle, so each test begins from a
 * chosen position. board returns the position in the same form, so expected positions are plain
 * strings such as "XX-00----".
 */
package com.lanrevo.android.tictactoe4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * Row-major order from top-left 0 to bottom-right 8, matching the character positions in the
	 * board strings; for example, 0, 3 and 6 form the left column.
	 */
	private static final int[] CELLS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3,
			R.id.button_4, R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8};

	/**
	 * A game screen restored with the board given as nine of "X", "0" and "-" for a free cell.
	 */
	private static ActivityController<Game> start(boolean isGamerFirst, String board) {
		Bundle state = new Bundle();
		state.putBoolean("isGamerFirst", isGamerFirst);
		String[] strArray = new String[CELLS.length];
		for(int i = 0; i < CELLS.length; i++) {
			// A "-" becomes the empty string, so a free cell is restored as empty; board() maps it
			// back.
			strArray[i] = board.substring(i, i + 1).replace("-", "");
		}
		state.putStringArray("strArray", strArray);
		// setup passes the bundle as saved instance state, so the activity restores this position
		// rather than starting a fresh game.
		return Robolectric.buildActivity(Game.class).setup(state);
	}

	private static String board(Activity game) {
		String board = "";
		for(int id : CELLS) {
			String tag = (String) game.findViewById(id).getTag();
			board += tag.isEmpty() ? "-" : tag;
		}
		return board;
	}

	private static void tap(Activity game, int cell) {
		game.findViewById(CELLS[cell]).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertEnd(String board, int cell, int resultId, String score) {
		Game game = start(true, board).get();
		tap(game, cell);
		assertEquals(game.getString(resultId), text(game, R.id.resultText));
		assertEquals(score, text(game, R.id.count));
	}

	@Test
	public void gameIsPlayedByTapsToItsEnd() {
		Game game = start(true, "---------").get();
		tap(game, 4);
		assertEquals('X', board(game).charAt(4));
		// Stripping X and "-" leaves only the computer's marks; a length of 1 shows it answered
		// with exactly one move.
		assertEquals(1, board(game).replaceAll("[X-]", "").length());

		// The first free cell is tapped, or cell 0 when the board is full, until the score
		// changes. A draw keeps "0   :   0" and the next tap starts a new game, so the 200-tap cap
		// bounds a run of draws.
		for(int taps = 0; taps < 200 && "0   :   0".equals(text(game, R.id.count)); taps++) {
			tap(game, Math.max(0, board(game).indexOf('-')));
		}
		if("1   :   0".equals(text(game, R.id.count))) {
			assertEquals("You win!", text(game, R.id.resultText));
		} else {
			assertEquals("0   :   1", text(game, R.id.count));
			assertEquals("I win!", text(game, R.id.resultText));
		}
	}

	@Test
	public void rowColumnDiagonalAndDrawAreToldApart() {
		// Row 0-1-2, column 0-3-6 and diagonal 0-4-8 each give a win. X at 8 fills "X0XX000X-"
		// with no line, so it is a draw and the score stays unchanged.
		assertEnd("XX-00----", 2, R.string.text_you_win, "1   :   0");
		assertEnd("X0-X0----", 6, R.string.text_you_win, "1   :   0");
		assertEnd("X0-0X----", 8, R.string.text_you_win, "1   :   0");
		assertEnd("X0XX000X-", 8, R.string.text_remis, "0   :   0");
	}

	@Test
	public void tapAfterTheEndStartsNextGameOpenedByTheOtherSide() {
		Game game = start(true, "XX-00----").get();
		tap(game, 2);
		// This tap lands after the end, so it places no X and only starts the next game.
		tap(game, 0);

		assertEquals("", text(game, R.id.resultText));
		// With the 0s removed, eight free cells remain: the computer made exactly the one opening
		// move.
		assertEquals("--------", board(game).replace("0", ""));
	}

	@Test
	public void normalTakesItsWinBeforeItBlocks() {
		Game game = start(true, "XX-00----").get();
		// Both sides threaten a row. The computer completes 3-4-5 at cell 5 and leaves X's cell 2
		// open.
		tap(game, 8);

		assertEquals("XX-000--X", board(game));
		assertEquals("I win!", text(game, R.id.resultText));
	}

	@Test
	public void optionsMenuStartsNewGameShowsAboutAndFinishes() {
		Game game = start(false, "X0-------").get();
		shadowOf(game).clickMenuItem(R.id.menu_new_game);
		// The restored board had moves on it, so an all-free board shows that the menu item reset
		// it.
		assertEquals("---------", board(game));

		shadowOf(game).clickMenuItem(R.id.menu_about);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		// About is built from the captured intent, which ties the menu item to the version text.
		assertEquals("2.0", text(Robolectric.buildActivity(About.class, intent).setup().get(), R.id.version));

		shadowOf(game).clickMenuItem(R.id.menu_finish);
		assertTrue(game.isFinishing());
	}

	@Test
	public void rotationKeepsBoardScoreAndStatus() {
		ActivityController<Game> controller = start(true, "XX-00----");
		tap(controller.get(), 2);
		// recreate destroys and rebuilds the activity through saved state, so get() now returns
		// the new instance.
		controller.recreate();
		Game game = controller.get();

		assertEquals("XXX00----", board(game));
		assertEquals("1   :   0", text(game, R.id.count));
		assertEquals("You win!", text(game, R.id.resultText));
		// A tap after the restored end still starts the next game, which shows the ended status
		// survived as well.
		tap(game, 5);
		assertEquals("", text(game, R.id.resultText));
	}

	@Test
	public void hardOpensInTheCentre() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(Base.LEVEL_VALUE, Base.LEVEL_HARD).commit();
		int opened = 0;
		// Only fresh games where the computer moved first contain a 0. Up to 64 builds are tried
		// until three such openings are seen, and each must be the centre.
		for(int tries = 0; tries < 64 && opened < 3; tries++) {
			String board = board(Robolectric.buildActivity(Game.class).setup().get());
			if(board.contains("0")) {
				assertEquals("----0----", board);
				opened++;
			}
		}
		assertEquals(3, opened);
	}
}
