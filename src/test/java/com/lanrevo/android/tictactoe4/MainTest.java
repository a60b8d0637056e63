/*
 * Checks the path from launcher to game. A tap on the hard button must store LEVEL_HARD in the
 * default preferences and start Game. A Game built from that intent must then show "Hard", proving
 * the level reaches the game through the preference.
 */
package com.lanrevo.android.tictactoe4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void tappedLevelIsStoredAndShownByTheGame() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.button_hard).performClick();

		// A default of -1 makes a missing value fail this check instead of matching a real level.
		assertEquals(Base.LEVEL_HARD, PreferenceManager.getDefaultSharedPreferences(main).getInt(Base.LEVEL_VALUE, -1));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Game.class.getName(), intent.getComponent().getClassName());
		Game game = Robolectric.buildActivity(Game.class, intent).setup().get();
		assertEquals("Hard", ((TextView) game.findViewById(R.id.level)).getText().toString());
	}
}
