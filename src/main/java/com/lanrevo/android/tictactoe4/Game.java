/*
 * Supplies the board drawable, the edge length of three and the game layout from which Base builds
 * the board screen.
 */
package com.lanrevo.android.tictactoe4;

/**
 * The game screen: a 3 x 3 board.
 */
public class Game extends Base {

	/**
	 * A constant, since Base reads the edge while its constructor runs.
	 */
	private static final int EDGE = 3;

	@Override
	protected int getBitmapId() {
		return R.drawable.board;
	}

	@Override
	protected int getEdge() {
		return EDGE;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.game;
	}
}
