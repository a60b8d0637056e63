/*
 * Runs a single-player tic-tac-toe board of getEdge() by getEdge() cells, where the user places X
 * and the device answers with 0. Each cell's state lives in its button tag ("", "X" or "0").
 * onResume rebuilds the board from those tags or clears it, onClick takes a user move and calls
 * answer, and checkGameEnd checks the row, column and diagonal Line objects to score a finished
 * game. A finished game leaves every button enabled, so the next click starts a new round with the
 * other side moving first. Tags and scores survive recreation through the saved-state bundle, and
 * the restoring flag keeps restored results from being counted again.
 */
package com.lanrevo.android.tictactoe4;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public abstract class Base extends Activity implements View.OnClickListener {

	public static final String LEVEL_VALUE = "level_value";

	public static final int LEVEL_EASY = 0;
	public static final int LEVEL_NORMAL = 1;
	public static final int LEVEL_HARD = 2;
	
	private static final String TAG_0 = "0";
	private static final String TAG_X = "X";

	private static final int COLOR_DRAW = 0xFF888888;
	private static final int COLOR_X = 0xFF00FF00;
	private static final int COLOR_0 = 0xFFFF0000;

	private static final int STATUS_GAME = 0;
	private static final int STATUS_END = 1;
	
	private static final Random RANDOM = new Random();
	
	protected abstract int getBitmapId();

	protected abstract int getEdge();

	protected abstract int getLayoutId();

	/**
	 * getEdge is called from field initializers while Base is being constructed, before subclass
	 * fields are set, so it must not depend on subclass instance state; SPACE is the cell count, 9
	 * for an edge of 3.
	 */
	private final int SPACE = getEdge() * getEdge();

	private final Button[] buttons = new Button[SPACE];
	/**
	 * An edge of 3 gives 3 rows, 3 columns and 2 diagonals, so 8 lines.
	 */
	private final Line[] lines = new Line[(getEdge() + 1) * 2]; // rows + columns + diagonals

	private TableLayout table;
	private TextView resultText, countText, levelText;
	private Bitmap bitmap;

	private int countX;
	private int count0;
	
	private boolean isGamerFirst = RANDOM.nextBoolean();
	private SharedPreferences prefs;
	private int level;
	
	/**
	 * True from saving or restoring state until the next onResume; onResume then redraws cells
	 * from their tags instead of clearing them, and checkGameEnd does not add a restored result to
	 * the score again.
	 */
	private boolean restoring = false;
	private int status;
	
	private final Paint paint = new Paint();
	/**
	 * One Result is reused by every checkEndLine call, so its fields are only valid until the next
	 * check.
	 */
	private final Result result = new Result(null, "");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		Main.showAdXml(this);
		// Buttons and lines must exist before onResume, which reads both.
		fillTableButtons();
		initLines();
		table = (TableLayout) findViewById(R.id.tablelayout);
		resultText = (TextView) findViewById(R.id.resultText);
		countText = (TextView) findViewById(R.id.count);
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(6);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		bitmap = BitmapFactory.decodeResource(getResources(), getBitmapId());
		levelText =  (TextView) findViewById(R.id.level);
		
		status = STATUS_GAME;
		
		// show home as up
		if(getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("countX", countX);
		outState.putInt("count0", count0);
		outState.putBoolean("isGamerFirst", isGamerFirst);
		outState.putInt("level", level);
		outState.putInt("status", status);
		String[] strArray = new String[SPACE];
		for(int i = 0; i < SPACE; i++) {
			strArray[i] = buttons[i].getTag().toString();
		}
		outState.putStringArray("strArray", strArray);
		// Also set here so that, if this same instance resumes without being recreated, the board
		// is kept rather than cleared.
		restoring = true;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		countX = savedInstanceState.getInt("countX");
		count0 = savedInstanceState.getInt("count0");
		isGamerFirst = savedInstanceState.getBoolean("isGamerFirst");
		level = savedInstanceState.getInt("level");
		status = savedInstanceState.getInt("status");
		String[] strArray = savedInstanceState.getStringArray("strArray");
		for(int i = 0; i < SPACE; i++) {
			buttons[i].setTag(strArray[i]);
		}
		restoring = true;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		table.setBackgroundResource(getBitmapId());
		resultText.setText("");
		countText.setText(countX + "   :   " + count0);
		for(int i = 0; i < SPACE; i++) {
			Button button = buttons[i];
			int resourceId =  R.drawable.empty;
			Object tag = "";
			// Without restoring, every tag becomes "" and every cell empty, which is how each new
			// game starts.
			if(restoring) {
				tag = button.getTag();
				if(TAG_X.equals(tag)) {
					resourceId = R.drawable.cross;
				} else if(TAG_0.equals(tag)) {
					resourceId = R.drawable.zero;
				}
			}
			button.setTag(tag);
			// The number of lines through a cell is kept in its content description and read back
			// by searchAnswerPosition as the cell's weight; on 3x3 the centre gets 4, corners 3
			// and sides 2.
			int countLine = 0;
			for(Line line : lines) {
				if(line.hasPosition(i)) {
					countLine++;
				}
			}			
			button.setContentDescription("" + countLine);
			button.setBackgroundResource(resourceId);
			// During play, enabled means empty; answer, checkEndLine and searchAnswerPosition rely
			// on that.
			button.setEnabled("".equals(tag));
		}
		// The level is reread from preferences on every resume, replacing the restored value; it
		// must be 0 to 2 because it indexes levelTexts.
		level = prefs.getInt(LEVEL_VALUE, LEVEL_NORMAL);
		// The computer opens only on a fresh, unfinished board when the user is not first.
		if(!checkGameEnd()) {
			if(!restoring) {
				if(!isGamerFirst) {
					answer();			
				}
			}
		}
		levelText.setText(levelTexts[level]);
		
		restoring = false;
	}
	
	
	@Override
	public void onClick(View v) {
		// After a game ends all buttons are enabled, so a click on any cell starts the next round.
		if(status == STATUS_END) {
			isGamerFirst = !isGamerFirst;
			status = STATUS_GAME;
			onResume();
		} else {
			Button button = (Button) v;
			if(button.isEnabled()) {
				// you
				button.setBackgroundResource(R.drawable.cross);
				button.setTag(TAG_X);
				button.setEnabled(false);
				if(!checkGameEnd()) {
					answer();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_game:
			isGamerFirst = !isGamerFirst;
			status = STATUS_GAME;
			onResume();
			break;
		case R.id.menu_about:
			about();
			break;

		case R.id.menu_finish:
			onBackPressed();
			break;

		case android.R.id.home:
			finish();			 
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	private void about() {
		Intent intent = new Intent(this, About.class);
		startActivity(intent);
	}
	
	private void fillTableButtons() {

		try {
			for (int i = 0; i < SPACE; i++) {
				String id = "button_" + i;
				// Buttons are looked up by reflection on R.id fields named button_0 to
				// button_(SPACE-1); a missing one ends in a RuntimeException.
				Field field = R.id.class.getField(id);
				int buttonId = field.getInt(null);
				buttons[i] = (Button) findViewById(buttonId);
				buttons[i].setOnClickListener(this);
				buttons[i].setTag("");
			}			
		} catch(Exception ex) {
			throw new RuntimeException("Internal error", ex);
		}
	}

	private void answer() {
		int position = searchAnswerPosition();
		
		// if no situation - random position
		if(position < 0) {
			// Random cells are drawn only if some cell is enabled, so the retry loop below always
			// finds one.
			boolean randomPosition = false;
			for(Button button : buttons) {
				if(!randomPosition) {
					randomPosition = button.isEnabled();
				}
			}
			if(randomPosition) {
				position = RANDOM.nextInt(SPACE);
				while(!buttons[position].isEnabled()) {
					position = RANDOM.nextInt(SPACE);
				}
			}
		}
		if(position >= 0) {
			// computer put zero to position
			Button button = buttons[position];
			button.setBackgroundResource(R.drawable.zero);
			button.setTag(TAG_0);
			button.setEnabled(false);
			checkGameEnd();
		}
	}

	private void playAnimation(Button button, int resourceId) {
		button.setBackgroundResource(resourceId);
		AnimationDrawable ad = (AnimationDrawable) button.getBackground();
		ad.start();
	}
	
	/**
	 * Returns the shared result holding the complete line and its tag on a win, the same object
	 * with an empty tag and null line for a draw when no cell is enabled, or null while play
	 * continues. A line is complete when every cell from start to end by step matches the start
	 * cell's non-empty tag.
	 */
	private Result checkEndLine() {
		
		result.line = null;
		result.tag = "";

		for(Line line : lines) {
			String tag = (String) buttons[line.startPosition].getTag();
			if(tag.length() > 0) {
				int i = line.startPosition;
				for(; i <= line.endPosition; i += line.step) {
					if(!buttons[i].getTag().equals(tag)) {
						break;
					}
				}
				if(i > line.endPosition) {
					result.line = line;
					result.tag = tag;
					return result;
				}
			}
		}
		boolean remis = true;
		for(Button button : buttons) {
			if(button.isEnabled()) {
				remis = false;
			}
		}
		if(remis) {
			return result;
		}
		return null;
	}

	private int searchAnswerPosition() {
		
		// Easy returns -1, leaving answer to choose a random empty cell.
		if(level <= LEVEL_EASY) {
			return -1;
		}
		
		Set<Integer> answerPositions = null;
		SparseIntArray answerPositionWeight = new SparseIntArray(SPACE); // position - count lines
		int maxWeight = -1;
		for(Line line : lines) {
			
			int countX = 0;
			int count0 = 0;
			int emptyPosition = -1;
			for(int i = line.startPosition; i <= line.endPosition; i += line.step) {
				String tag = (String) buttons[i].getTag();
				if(tag.equals("")) {
					emptyPosition = i;
					int weight = Integer.parseInt((String) buttons[i].getContentDescription());
					if(weight > maxWeight){
						maxWeight = weight;
					}
					answerPositionWeight.put(i, weight);					
				} else if(tag.equals(TAG_0)) {
					count0++;
				} else if(tag.equals(TAG_X)) {
					countX++;
				}
			}
			if(emptyPosition >= 0) {
				// With edge-1 zeros and an empty cell, that cell finishes a 0 line, so it is
				// returned at once, even if a block was found on an earlier line.
				if(count0 == getEdge() - 1) {
					return emptyPosition;
				}
				// A block is only remembered; a later line can still yield a win, and the last
				// blocking line scanned wins.
				if(countX == getEdge() - 1) {
					// protection line
					answerPositions = new HashSet<Integer>(1);
					answerPositions.add(emptyPosition);
				}
			}
		}
		if(answerPositions != null) {
			return answerPositions.iterator().next();
		}

		// Fixed 3x3 rules for hard, indexed row by row from 0 to 8, used when no win or block
		// exists.
		if(level == LEVEL_HARD && getEdge() == 3) {
			if(buttons[4].getTag().equals("")) {
				return 4; // must have
			}
			int[] courners = {0, 2, 6, 8};
			int[] sides = {1, 3, 5, 7};
			int countCourners = 0;
			int poss = 0, side = 0;
			if(TAG_0.equals(buttons[4].getTag())) {
				countCourners = 0;
				for(int c : courners) {
					if(TAG_X.equals(buttons[c].getTag())) {
						countCourners++;
					}
				}				
				// With 0 in the centre and X on two corners, side cell 1 is taken if empty.
				if(countCourners == 2) {
					if(buttons[1].getTag().equals("")) {
						return 1; // can help
					}
				}
			}
			if(TAG_0.equals(buttons[4].getTag())) {
				for(int s : sides) {
					if(TAG_X.equals(buttons[s].getTag())) {
						side++;
						poss += s;
					}
				}
				// poss sums the X side cells; two adjacent sides sum to their shared corner plus
				// 4, e.g. 1+3 gives 0, 1+5 gives 2, 3+7 gives 6 and 5+7 gives 8.
				if(poss >= 4) {
					if(buttons[poss - 4].getTag().equals("")) {
						return poss - 4; // can help
					}
				}
			}
			if(TAG_0.equals(buttons[4].getTag())) {
				// countCourners is only counted in the first block above. With one X corner and
				// one X side, the candidates shrink to the two corners next to that side, e.g.
				// side 3 with step 3 keeps 0 and 6.
				if(countCourners == 1) {
					if(side == 1) {
						// one side
						int step = 1;
						if(poss == 3 || poss == 5) {
							step = 3;
						}
						int[] forCourners = new int[2];
						int pos = 0;
						for(int c : courners) {
							if(c - poss == step || c - poss == -step) {
								forCourners[pos++] = c;
							}
						}
						courners = forCourners;
					}
				}
			}

			// any courner empty
			int n = RANDOM.nextInt(courners.length);
			// Starting at a random index and wrapping modulo the length checks each candidate
			// corner once.
			for(int i = n; i < courners.length + n; i++) {
				int courner = courners[i % courners.length];
				if(buttons[courner].getTag().equals("")) {
					return courner;
				}
			}
		}

		// select position for maximum weight
		List<Integer> maxPositions = new ArrayList<Integer>();
		// Hard picks randomly among empty cells of highest weight, normal among all empty cells;
		// -1 is returned only when none is empty.
		for(int i = 0; i < SPACE; i++) {
			if(buttons[i].isEnabled()) {
				if(level == LEVEL_HARD) {
					if(answerPositionWeight.get(i) == maxWeight) {
						maxPositions.add(i);
					}
				} else {
					maxPositions.add(i);					
				}
			}
		}
		if(maxPositions.size() > 0) {
			return maxPositions.get(RANDOM.nextInt(maxPositions.size()));
		}
		return -1;
	}

	private boolean checkGameEnd() {
		Result result = checkEndLine();
		if(result != null) {
			String tag = result.tag;
			int strId;
			int color;
			if(tag.equals(TAG_X)) {
				// A result reached while restoring was already counted before the state was saved.
				if(!restoring) {
					countX++;
				}
				strId = R.string.text_you_win;
				color = COLOR_X;
			} else if(tag.equals(TAG_0)) {
				if(!restoring) {
					count0++;
				}
				strId = R.string.text_i_win;
				color = COLOR_0;
			} else {
				strId = R.string.text_remis;
				color = COLOR_DRAW;
			}
			countText.setText(countX + "   :   " +  count0);
			resultText.setText(strId);
			resultText.setTextColor(color);
			
			// The score text takes the colour of whoever leads, or the draw colour when level.
			if(countX > count0) {
				color = COLOR_X;
			} else if(count0 > countX) {
				color = COLOR_0;
			} else {
				color = COLOR_DRAW;
			}
			countText.setTextColor(color);
			

			if(tag.length() > 0) {
				drawLine(result.line);
			}
			status = STATUS_END;
			
			// Enabling every cell makes the next onClick start a new game instead of placing a
			// move.
			for(Button button : buttons) {
				button.setEnabled(true);
			}
			return true;
		} else {
			status = STATUS_GAME;
			return false;
		}
	}

	private void drawLine(Line line) {
		
		// Cell size in bitmap pixels, divided as integers before conversion; a 300-pixel-wide
		// bitmap with edge 3 gives 100.
		float cell = bitmap.getWidth() / getEdge();
		float[] coord = new float[4];
		for(int i = 0; i < 4; i++) {
			coord[i] = line.coord[i] * cell;
		}
		
		// The line is drawn on a copy so the decoded bitmap stays unmarked; onResume puts back the
		// plain resource background.
		Bitmap bitcopy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitcopy);
		c.drawBitmap(bitmap, 0, 0, null);
		c.drawLines(coord, paint);
		table.setBackground(new BitmapDrawable(getResources(), bitcopy));		
	}

	private void initLines() {
		final int edge = getEdge();
		int count = 0;
		// rows
		for(int i = 0; i < edge; i++) {
			// For edge 3 rows are (0,2,1), (3,5,1) and (6,8,1), as start, end and step.
			lines[count++] = new Line(edge, i * edge, (i + 1) * edge - 1, 1);
		}
		// columns
		for(int i = 0; i < edge; i++) {
			// For edge 3 columns are (0,6,3), (1,7,3) and (2,8,3); the diagonals then are (0,8,4)
			// and (2,6,2).
			lines[count++] = new Line(edge, i, (edge - 1) * edge + i, edge);
		}
		// diagonals 1
		lines[count++] = new Line(edge, 0, SPACE - 1, edge + 1);
		// diagonals 2
		lines[count++] = new Line(edge, edge - 1, (edge - 1) * edge, edge - 1);
	}

	/**
	 * support classes
	 */
	
	private static class Line {

		final int startPosition, endPosition;
		final int step;
		/**
		 * x1, y1, x2, y2 in cell units, each end pulled SHIFT into its cell; drawLine scales them
		 * to pixels.
		 */
		final float[] coord = new float[4];
		static final float SHIFT = 0.2f;

		Line(int edge, int startPosition, int endPosition, int step) {
			this.startPosition = startPosition;
			this.endPosition = endPosition;
			this.step = step;

			int startRow = startPosition / edge;
			int startColumn = startPosition % edge;
			coord[0] = startColumn + SHIFT;
			coord[1] = startRow + SHIFT;

			int endRow = endPosition / edge;
			int endColumn = endPosition % edge;
			coord[2] = endColumn + 1 - SHIFT;
			coord[3] = endRow + 1 - SHIFT;
			
			// The anti-diagonal runs from the top-right to the bottom-left, so its x insets are
			// swapped; for edge 3 this gives (2.8, 0.2) to (0.2, 2.8).
			if(startPosition == edge - 1 && endPosition == (edge - 1) * edge) {
				coord[0] = startColumn + 1 - SHIFT;
				coord[2] = endColumn + SHIFT;
			}
		}

		/**
		 * Walks the same start, end and step as the scoring loops.
		 */
		boolean hasPosition(int position) {
			for(int i = startPosition; i <= endPosition; i+=step) {
				if(i == position) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public String toString() {
			return "Line"
					+ " [startPosition=" + startPosition + ", stopPosition="
					+ endPosition + ", step=" + step + ", coord = ("
					+ coord[0] + ", " + coord[1] + ", " + coord[2] + ", " + coord[3] + ")]";
		}
	}
	
	private static class Result {

		Line line;
		String tag;

		public Result(Line line, String tag) {
			super();
			this.line = line;
			this.tag = tag;
		}
		
	}

	private static final int[] levelTexts = new int[] {R.string.level_easy, R.string.level_normal, R.string.level_hard};
}
