/*
 * Displays the build's version name in the about layout's version text, filled once when the
 * activity is created.
 */
package com.lanrevo.android.tictactoe4;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and its version.
 */
public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView versionText = (TextView) findViewById(R.id.version);
		// The version name comes from the build configuration, so no string here needs updating.
		versionText.setText(BuildConfig.VERSION_NAME);
	}
}
