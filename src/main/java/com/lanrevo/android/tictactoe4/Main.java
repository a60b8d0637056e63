/*
 * Shows three level buttons. A tap on one writes that level to the default shared preferences
 * under Base.LEVEL_VALUE and then opens the game screen. The preference is the only link between
 * the two screens.
 */
package com.lanrevo.android.tictactoe4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * The launcher: a tap on a level stores it and starts the game.
 */
public class Main extends Activity implements View.OnClickListener {

	/**
	 * Indexed by the level, so it must stay in order from LEVEL_EASY to LEVEL_HARD.
	 */
	private static final int[] levelButtons = new int[] {R.id.button_easy, R.id.button_normal, R.id.button_hard};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		for(int id : levelButtons) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// The level doubles as the array index, so LEVEL_EASY must be 0 and the levels
		// consecutive. A view whose id is not in the array stores nothing but still starts the
		// game.
		for(int level = Base.LEVEL_EASY; level <= Base.LEVEL_HARD; level++) {
			if(levelButtons[level] == v.getId()) {
				// commit writes synchronously, so the level is already stored when the game screen
				// reads it.
				PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(Base.LEVEL_VALUE, level).commit();
			}
		}
		startActivity(new Intent(this, Game.class));
	}

	/**
	 * Stand-in for the ad network, which is not rebuilt here: it shows no ad.
	 */
	public static void showAdXml(Activity activity) {
	}
}
