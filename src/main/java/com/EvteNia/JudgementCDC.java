/*
 * Referees one game on a board of 8 rows by 4 columns whose squares hold piece ids: 0 is empty, 8
 * is face-down, 1 to 7 belong to "Red" and 9 to 15 to "Black". The caller loads a position with
 * setInitChessBoard and setRemainDarkChessCount, then passes each step to getJudgeResult.
 * getJudgeResult parses the step, classifies it with getActionName, applies it with setChessBoard,
 * then tests the draw, no-move and clock rules, and getWhoIsWinner turns that result into a winner
 * code. The board, the hidden-piece counts, the step and time history, the clocks and the
 * no-capture-or-flip counter are shared state updated on every call, so steps must arrive one per
 * call in play order.
 */
package com.EvteNia;

import com.PlayerInfoDLL.PlayerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

class JudgementCDC
{
	/**
	 * The index is the piece id: 0 prints '-', 8 prints 'X', 1 to 7 are upper-case and 9 to 15
	 * lower-case. The flip parser maps a letter back to its id by searching this array.
	 */
	static final char[] chessName = { '-', 'K', 'G', 'M', 'R', 'N', 'C', 'P',
										'X', 'k', 'g', 'm', 'r', 'n', 'c', 'p' };

	static final int[] chessId = {0, 1, 2, 3, 4, 5, 6, 7,
									8, 9, 10, 11, 12, 13, 14, 15};

	/**
	 * Letter form of chessIdLevel, row for row.
	 */
	static final char[][] chessNameLevel = {
										{},
										{ 'k', 'g', 'm', 'r', 'n', 'c' },
										{ 'g', 'm', 'r', 'n', 'c', 'p' },
										{ 'm', 'r', 'n', 'c', 'p' },
										{ 'r', 'n', 'c', 'p' },
										{ 'n', 'c', 'p' },
										{},
										{ 'k', 'p' },
										{},
										{ 'K', 'G', 'M', 'R', 'N', 'C' },
										{ 'G', 'M', 'R', 'N', 'C', 'P' },
										{ 'M', 'R', 'N', 'C', 'P' },
										{ 'R', 'N', 'C', 'P' },
										{ 'N', 'C', 'P' },
										{},
										{ 'K', 'P' },
									};

	/**
	 * Row k lists the ids that piece id k may capture on an adjacent square. Rows 6 and 14 are
	 * empty because those ids capture by jumping in getActionName. No row contains 8, so a
	 * face-down piece is never capturable. Example: id 7 may take only 9 or 15, while id 1 may
	 * take 9 to 14 but not 15.
	 */
	static final int[][] chessIdLevel = {
										{},
										{ 9, 10, 11, 12, 13, 14 },
										{ 10, 11, 12, 13, 14, 15 },
										{ 11, 12, 13, 14, 15 },
										{ 12, 13, 14, 15 },
										{ 13, 14, 15 },
										{},
										{ 9, 15 },
										{},
										{ 1, 2, 3, 4, 5, 6 },
										{ 2, 3, 4, 5, 6, 7 },
										{ 3, 4, 5, 6, 7 },
										{ 4, 5, 6, 7 },
										{ 5, 6, 7 },
										{},
										{ 1, 7 },
									};

	/**
	 * The first three names are what getActionName returns; the rest are result strings that
	 * getJudgeResult returns or getWhoIsWinner accepts.
	 */
	static final String MoveChess = "MoveChess";

	static final String OpenChess = "OpenChess";

	static final String CaptureChess = "CaptureChess";

	static final String IllegalAction = "IllegalAction";

	static final String NoMove = "NoMove";

	static final String PositionRepetitionDraw = "PositionRepetitionDraw";

	static final String NoEatFlipDraw = "NoEatFlipDraw";

	static final String TimeOut = "TimeOut";

	static final String SocketBroken = "SocketBroken";

	static final String Resign = "Resign";

	static final String DrawOffer = "DrawOffer";

	static final String Abort = "Abort";

	/**
	 * Base time per side in seconds; 0 switches the clock off in isTimeOut.
	 */
	private final int setSecond;

	/**
	 * Overtime seconds a side may run past setSecond before TimeOut, renewed every groupPly
	 * overtime plies.
	 */
	private final int plySecondLimit;

	private final int groupPly;

	private final int maxBoardRepetitionCount;

	/**
	 * Number of consecutive plain moves, with no capture and no flip, that ends the game as
	 * NoEatFlipDraw.
	 */
	private final int maxNoEatFlipCount;

	/**
	 * Milliseconds spent per side, indexed by whoseTurn 0 or 1.
	 */
	private long[] usedMilliSecond;

	private int[] accumulateStepCount;

	/**
	 * Every submitted step, legal or not, each followed by a comma, in play order.
	 */
	private String stepList;

	private String timeList;

	/**
	 * Consecutive plain moves since the last capture or flip, counting the current one.
	 */
	private int noEatFlipCount;

	/**
	 * Slot 0 counts empty squares, slot 8 the total of face-down pieces, and every other slot the
	 * hidden pieces of that id.
	 */
	private int[] remainDarkChessCount;

	/**
	 * Indexed [y][x]: y 0 is row '8', y 7 is row '1', and x 0 to 3 are columns 'a' to 'd'.
	 */
	private int[][] chessBoard;

	/**
	 * Needs at least five comma-separated integers in the order assigned below; fewer or
	 * non-numeric values throw. The board and hidden counts are not set here, so both setters must
	 * run before any step is judged.
	 */
	JudgementCDC(String gameData)
	{
		String[] gameDataArray = gameData.split(",");

		setSecond = Integer.parseInt(gameDataArray[0]);

		plySecondLimit = Integer.parseInt(gameDataArray[1]);

		groupPly = Integer.parseInt(gameDataArray[2]);

		maxBoardRepetitionCount = Integer.parseInt(gameDataArray[3]);

		maxNoEatFlipCount = Integer.parseInt(gameDataArray[4]);

		usedMilliSecond = new long[2];

		accumulateStepCount = new int[2];

		stepList = "";

		timeList = "";

		noEatFlipCount = 0;
	}

	private Random random = null;

	/**
	 * Picks a face-down id with probability proportional to how many of it remain. randNum falls
	 * in [0, total), and each id's count is subtracted from it until it goes negative. Example:
	 * counts of 1 for id 1 and 2 for id 2 with randNum 2 give 2-1=1, then 1-2=-1, so the result is
	 * id 2. Returns 0 if every count is 0, and leaves the counts unchanged.
	 */
	int getRandChessId(List<PlayerInfo> listPlayerInfo)
	{
		int randChessId = 0;

		// Created on the first draw and reused for later ones.
		if (random == null)
		{
			random = new SecureRandom();
		}

		int randNum = 0;

		if (remainDarkChessCount[8] > 0)
		{
			randNum = random.nextInt(remainDarkChessCount[8]);
		}

		for (int i = 0; i < 16; i++)
		{
			if (i > 0 && i != 8)
			{
				randNum = randNum - remainDarkChessCount[i];

				if (randNum < 0)
				{
					randChessId = chessId[i];
					break;
				}
			}
		}

		return randChessId;
	}

	/**
	 * Judges one step. nextStep is "a1-a2" for a move or capture and "a1(K)" for a flip. whoseTurn
	 * 0 or 1 picks the clock, and playerColor "Red" or "Black" must own the moved piece.
	 * isPositionRepetitionDraw reads this step as stepArray[stepCount], so stepCount must be its
	 * zero-based position in the history. Returns "" when play goes on; any exception is logged
	 * and yields IllegalAction.
	 */
	String getJudgeResult(String nextStep, int stepCount, int whoseTurn, String playerColor, long preTimeStamp, long timeStamp)
	{
		String judgeResult = "";

		try
		{
			//判斷下一步行動
			if (timeList.equals(""))
			{
				// On the first call the previous timestamp is stored as well, so timeList holds
				// one more entry than stepList.
				timeList += preTimeStamp + ",";
			}

			timeList += timeStamp + ",";

			stepList += nextStep + ",";

			// A negative elapsed time turns into a string with a '-' sign that parseUnsignedLong
			// rejects, so the catch returns IllegalAction.
			usedMilliSecond[whoseTurn] += Long.parseUnsignedLong(Long.toString(timeStamp - preTimeStamp));

			String actionName = "";

			int[] x = new int[2];

			int[] y = new int[2];

			if (nextStep.indexOf('-') != -1)
			{
				// The column letter becomes x and the row digit a y counted from the top: "a1-b1"
				// runs from x 0, y 7 to x 1, y 7.
				x[0] = nextStep.charAt(0) - 'a';

				y[0] = 7 - (nextStep.charAt(1) - '1');

				x[1] = nextStep.charAt(3) - 'a';

				y[1] = 7 - (nextStep.charAt(4) - '1');

				actionName = getActionName(x, y, stepCount, playerColor);

				// Only legal steps change the board, but an illegal step still stays in stepList
				// and on the clock.
				if (!actionName.equals(IllegalAction))
				{
					setChessBoard(x, y, whoseTurn);
				}
			}
			else if (nextStep.indexOf('(') != -1)
			{
				x[0] = nextStep.charAt(0) - 'a';

				y[0] = 7 - (nextStep.charAt(1) - '1');

				int newChessId = 0;

				// Searches chessName for the letter in parentheses. A letter not found runs past
				// index 15 and throws, which ends as IllegalAction. A step with neither '-' nor
				// '(' leaves actionName empty, which also falls through to IllegalAction.
				for (; chessName[newChessId] != nextStep.charAt(3) ; newChessId++);

				actionName = getActionName(x[0], y[0], newChessId, stepCount, playerColor);

				if (!actionName.equals(IllegalAction))
				{
					setChessBoard(x[0], y[0], newChessId);
				}
			}

			if (actionName.equals(MoveChess))
			{
				int[] positionRepetitionCountAndInPly = new int[2];

				// Incremented before the checks, so a limit of N draws on the Nth consecutive
				// plain move; the capture and flip branches reset it to 0.
				noEatFlipCount++;

				if (noEatFlipCount >= maxNoEatFlipCount)
				{
					judgeResult = NoEatFlipDraw;
				}
				else if (isPositionRepetitionDraw(nextStep, stepCount, playerColor, positionRepetitionCountAndInPly)) 
				{
					// For example "PositionRepetitionDraw,3,4" means three repeats of a 4-ply
					// cycle; getWhoIsWinner matches it through the substring "Draw".
					judgeResult = String.format("%s,%d,%d", PositionRepetitionDraw, positionRepetitionCountAndInPly[0], positionRepetitionCountAndInPly[1]);
				}
				else if (isNoMove(stepCount, playerColor) || isOneSideNoChess())
				{
					// isNoMove examines the side opposite playerColor, which is the side that
					// moves next.
					judgeResult = NoMove;
				}
			}
			else if (actionName.equals(OpenChess))
			{
				noEatFlipCount = 0;

				if (isNoMove(stepCount, playerColor) || isOneSideNoChess())
				{
					judgeResult = NoMove;
				}
			}
			else if (actionName.equals(CaptureChess))
			{
				noEatFlipCount = 0;

				if (isNoMove(stepCount, playerColor) || isOneSideNoChess())
				{
					judgeResult = NoMove;
				}
			}
			else
			{
				judgeResult = IllegalAction;
			}

			// The clock is checked after every step, legal or not, and TimeOut replaces any
			// earlier result, including a draw.
			if (isTimeOut(whoseTurn))
			{
				DEBUG(String.format("setSecond = %d", setSecond));

				judgeResult = TimeOut;
			}
		}
		catch (Exception exception)
		{
			//不明原因的錯誤
			judgeResult = IllegalAction;

			exception.printStackTrace();

			saveToErrorLog(exception);
		}

		return judgeResult;
	}

	/**
	 * A side is coded as whoseTurn + 1, so 2 - whoseTurn names the mover's opponent. Returns 0 for
	 * any draw or Abort, and -1 when the result is "" or a NoMove that no branch attributes.
	 * Example: a Resign with whoseTurn 1 returns 1.
	 */
	int getWhoIsWinner(String judgeResult, int stepCount, int whoseTurn, String playerColor)
	{
		if (judgeResult.contains(IllegalAction))
		{
			return 2 - whoseTurn;
		}
		else if (judgeResult.equals(NoMove))
		{
			String nextPlayerColor = playerColor.equals("Red") ? "Black" : "Red";

			// Either side running out of pieces credits the side that just moved.
			if (isOneSideNoChess())
			{
				return whoseTurn + 1;
			}
			else if (isNoMove(stepCount, playerColor))
			{
				// This branch tests the mover's opponent; the next one tests the mover, whose loss
				// gives the win to the opponent.
				return whoseTurn + 1;
			}
			else if (isNoMove(stepCount, nextPlayerColor))
			{
				return 2 - whoseTurn;
			}
		}
		else if (judgeResult.equals(TimeOut))
		{
			return 2 - whoseTurn;
		}
		else if (judgeResult.equals(SocketBroken))
		{
			return 2 - whoseTurn;
		}
		else if (judgeResult.equals(Resign))
		{
			return 2 - whoseTurn;
		}
		else if (judgeResult.contains("Draw") || judgeResult.contains(Abort))
		{
			// contains rather than equals is used so that the repetition result with appended
			// counts, and DrawOffer, both count as draws.
			return 0;
		}

		return -1;
	}

	/**
	 * Takes 32 comma-separated ids, four per row. The first four fill chessBoard[7], which is row
	 * '1', so the string lists rows from bottom to top. Fewer values throw and extra ones are
	 * ignored.
	 */
	void setInitChessBoard(String initChessBoard)
	{
		chessBoard = new int[][]{{8, 8, 8, 8},
								{8, 8, 8, 8},
								{8, 8, 8, 8},
								{8, 8, 8, 8},
								{8, 8, 8, 8},
								{8, 8, 8, 8},
								{8, 8, 8, 8},
								{8, 8, 8, 8},
								};

		String[] initChessBoardArray = initChessBoard.split(",");

		for (int i = 0; i < chessBoard.length; i++)
		{
			for (int j = 0; j < chessBoard[i].length; j++)
			{
				chessBoard[chessBoard.length - 1 - i][j] = Integer.parseInt(initChessBoardArray[i * 4 + j]);
			}
		}
	}

	/**
	 * The second string holds 14 counts, for ids 1 to 7 and then 9 to 15. shiftCount skips slots 0
	 * and 8, so i 1 reads index 0 and i 9 reads index 7. Slot 8 becomes their sum, and slot 0
	 * becomes the number of "0" entries in the board string.
	 */
	void setRemainDarkChessCount(String initChessBoard, String strDarkChessCount)
	{
		remainDarkChessCount = new int[] {0, 1, 2, 2, 2, 2, 2, 5, 32, 1, 2, 2, 2, 2, 2, 5};

		String[] initChessBoardArray = initChessBoard.split(",");

		for (int i = 0; i < initChessBoardArray.length; i++)
		{
			if (initChessBoardArray[i].equals("0"))
			{
				remainDarkChessCount[0]++;
			}
		}

		String[] strDarkChessCountArray = strDarkChessCount.split(",");

		int darkSum = 0;

		int shiftCount = 0;

		for (int i = 0; i < remainDarkChessCount.length; i++)
		{
			if (i == 0 || i == 8)
			{
				shiftCount++;

				continue;
			}

			remainDarkChessCount[i] = Integer.parseInt(strDarkChessCountArray[i - shiftCount]);

			darkSum += Integer.parseInt(strDarkChessCountArray[i - shiftCount]);
		}

		remainDarkChessCount[8] = darkSum;
	}

	/**
	 * Inverse of setInitChessBoard: emits rows starting at chessBoard[7], so its output can be
	 * read back by that method.
	 */
	String getStrChessBoard()
	{
		String strChessBoard = "";

		for (int i = 0; i < chessBoard.length; i++)
		{
			for (int j = 0; j < chessBoard[i].length; j++)
			{
				strChessBoard += chessBoard[chessBoard.length - 1 - i][j] + ",";
			}
		}

		return trimEnd(strChessBoard, ',');
	}

	/**
	 * Emits the 14 counts in the order setRemainDarkChessCount reads them.
	 */
	String getStrRemainDarkChessCount()
	{
		String strRemainDarkChessCount = "";

		for (int i = 0; i < remainDarkChessCount.length; i++)
		{
			if (i == 0 || i == 8)
			{
				continue;
			}

			strRemainDarkChessCount += remainDarkChessCount[i] + ",";
		}

		return trimEnd(strRemainDarkChessCount, ',');
	}

	/**
	 * Prints rows from index 0, row '8', downward, and returns the board array itself rather than
	 * a copy.
	 */
	int [][] showChessBoard()
	{
		for (int i = 0; i < chessBoard.length; i++)
		{
			String rowOfChessBoard = "";

			for (int j = 0; j < chessBoard[i].length; j++)
			{
				rowOfChessBoard += chessName[chessBoard[i][j]] + ",   ";
			}

			display(rowOfChessBoard);
		}

		return chessBoard;
	}

	/**
	 * Returns a copy, so a caller cannot alter the clocks.
	 */
	long[] getUsedMilliSecond()
	{
		long[] returnUsedMilliSecond = new long[usedMilliSecond.length];

		System.arraycopy(usedMilliSecond, 0, returnUsedMilliSecond, 0, usedMilliSecond.length);

		return returnUsedMilliSecond;
	}

	int getNoEatFlipCount()
	{
		return noEatFlipCount;
	}

	/**
	 * Classifies a from-to step without changing the board. The source must hold a face-up id of
	 * playerColor. An empty target needs a one-square orthogonal step. An occupied target must,
	 * for ids other than 6 and 14, be adjacent and listed in the attacker's chessIdLevel row. For
	 * 6 or 14, the target must be on the same line with exactly one occupied square between, and
	 * be a face-up piece of the other color. Example: id 6 at y 7, x 0 takes id 9 at y 5, x 0 when
	 * y 6 holds anything.
	 */
	private String getActionName(int[] x, int[] y, int stepCount, String playerColor)
	{
		String actionName = IllegalAction;

		int[] twoChessId = {chessBoard[y[0]][x[0]], chessBoard[y[1]][x[1]]};

		// Both 0 and 8 fail this test for either color, so a face-down square can be opened only
		// through the flip overload.
		if (!((playerColor.equals("Black") && twoChessId[0] >= 9 && twoChessId[0] <=15) || (playerColor.equals("Red") && twoChessId[0] >=1 && twoChessId[0] <= 7)))
		{
			return actionName;
		}

		boolean isMove = twoChessId[1] == 0;

		// Absolute displacements; a sum of 1 means orthogonally adjacent, while a diagonal step
		// sums to 2.
		int xDisplacement = x[0] < x[1] ? x[1] - x[0] : x[0] - x[1];

		int yDisplacement = y[0] < y[1] ? y[1] - y[0] : y[0] - y[1];

		if (isMove)
		{
			if (xDisplacement + yDisplacement == 1)
			{
				actionName = MoveChess;
			}
		}
		else if (!isMove)
		{
			if (twoChessId[0] != 6 && twoChessId[0] != 14)
			{
				for (int i = 0; i < chessIdLevel[twoChessId[0]].length; i++)
				{
					if (twoChessId[1] == chessIdLevel[twoChessId[0]][i] && (xDisplacement + yDisplacement == 1))
					{
						actionName = CaptureChess;

						break;
					}
				}
			}
			else if (twoChessId[0] == 6 || twoChessId[0] == 14)
			{
				//計算x, y之間有幾顆棋子
				int midPieceCount = 0;

				// Only 0 counts as empty, so face-down pieces serve as screens. Off-line or
				// adjacent targets leave the count at 0 and stay illegal.
				if (x[0] == x[1])
				{
					//垂直

					int startPosition = y[0] < y[1] ? y[0] : y[1];

					int endPosition = y[0] > y[1] ? y[0] : y[1];

					for (int i = startPosition + 1; i < endPosition; i++)
					{
						if (chessBoard[i][x[0]] != 0)
						{
							midPieceCount++;
						}
					}
				}
				else if (y[0] == y[1])
				{
					//水平

					int startPosition = x[0] < x[1] ? x[0] : x[1];

					int endPosition = x[0] > x[1] ? x[0] : x[1];

					for (int i = startPosition + 1; i < endPosition; i++)
					{
						if (chessBoard[y[0]][i] != 0)
						{
							midPieceCount++;
						}
					}
				}

				// 只能吃對方已翻開的棋子
				if (midPieceCount == 1 && (twoChessId[0] == 6 ? twoChessId[1] > 8 : twoChessId[1] < 8))
				{
					// A jump with exactly one screen whose target is opposite-colored and face-up:
					// above 8 for id 6, below 8 for id 14. An empty target never reaches this
					// branch.
					actionName = CaptureChess;
				}
			}
		}

		return actionName;
	}

	/**
	 * A flip is legal exactly when the square holds 8; newChessId is not compared with the
	 * remaining counts here.
	 */
	private String getActionName(int x, int y, int newChessId, int stepCount, String playerColor)
	{
		String actionName = IllegalAction;

		int[] twoChessId = {chessBoard[y][x], newChessId};

		if (twoChessId[0] == 8)
		{
			actionName = OpenChess;
		}

		return actionName;
	}

	/**
	 * True only when no face-down piece remains and the side opposite playerColor has no legal
	 * move or capture. While any piece is still face-down it returns false at once, because a flip
	 * is always available. Otherwise it scans each face-up piece of that side, trying the four
	 * neighbours and, for id 6 or 14, a jump target in each direction, all checked through
	 * getActionName.
	 */
	private boolean isNoMove(int stepCount, String playerColor)
	{
		boolean noMove = (remainDarkChessCount[8] == 0);

		String nextPlayerColor = playerColor.equals("Red") ? "Black" : "Red";

		int[] x = new int[] {-1, -1};
		int[] y = new int[] {-1, -1};

		int[] chessIdBetween = new int[] {-1, -1};

		chessIdBetween[0] = (nextPlayerColor.equals("Red") ? 1 : 9);

		chessIdBetween[1] = (nextPlayerColor.equals("Red") ? 7 : 15);

		String newActionName = "";

		// Both loops stop as soon as one legal step has been found.
		for (int i = 0; noMove == true && i < chessBoard.length; i++)
		{
			y[0] = i;

			for (int j = 0; noMove == true && j < chessBoard[i].length; j++)
			{
				x[0] = j;

				if (noMove && (chessBoard[i][j] >= chessIdBetween[0] && chessBoard[i][j] <= chessIdBetween[1]))
				{
					for (int k = 0; k < 4; k++)
					{
						if (k == 0 && (i - 1 >= 0))
						{
							x[1] = x[0];

							y[1] = i - 1;

							newActionName = getActionName(x, y, stepCount, nextPlayerColor);
						}
						else if (k == 1 && (i + 1 < 8))
						{
							x[1] = x[0];

							y[1] = i + 1;

							newActionName = getActionName(x, y, stepCount, nextPlayerColor);
						}
						else if (k == 2 && (j - 1 >= 0))
						{
							x[1] = j - 1;

							y[1] = y[0];

							newActionName = getActionName(x, y, stepCount, nextPlayerColor);
						}
						else if (k == 3 && (j + 1 < 4))
						{
							x[1] = j + 1;

							y[1] = y[0];

							newActionName = getActionName(x, y, stepCount, nextPlayerColor);
						}

						// When an edge skips a branch, newActionName keeps its earlier value,
						// which can only be "" or IllegalAction here, since a legal value has
						// already broken the loop.
						if (!newActionName.equals("") && !newActionName.equals(IllegalAction))
						{
							noMove = false;

							break;
						}
					}
				}

				if (noMove && ((nextPlayerColor.equals("Red") && chessBoard[i][j] == 6) || (nextPlayerColor.equals("Black") && chessBoard[i][j] == 14)))
				{
					for (int k = 0; k < 4; k++)
					{
						// Walks outward counting occupied squares; the first is the screen, the
						// second is the only possible jump target, and getActionName then confirms
						// the colors.
						int passChessCount = 0;

						if (k == 0)
						{
							x[1] = x[0];

							for (int m = y[0] - 1; m >= 0; m--)
							{
								if (chessBoard[m][x[0]] != 0)
								{
									passChessCount++;
								}

								if (passChessCount == 2)
								{
									y[1] = m;

									break;
								}
							}
						}
						else if (k == 1)
						{
							x[1] = x[0];

							for (int m = y[0] + 1; m < 8; m++)
							{
								if (chessBoard[m][x[0]] != 0)
								{
									passChessCount++;
								}

								if (passChessCount == 2)
								{
									y[1] = m;

									break;
								}
							}
						}
						else if (k == 2)
						{
							y[1] = y[0];

							for (int m = x[0] - 1; m >= 0; m--)
							{
								if (chessBoard[y[0]][m] != 0)
								{
									passChessCount++;
								}

								if (passChessCount == 2)
								{
									x[1] = m;

									break;
								}
							}
						}
						else if (k == 3)
						{
							y[1] = y[0];

							for (int m = x[0] + 1; m < 4; m++)
							{
								if (chessBoard[y[0]][m] != 0)
								{
									passChessCount++;
								}

								if (passChessCount == 2)
								{
									x[1] = m;

									break;
								}
							}
						}

						if (passChessCount == 2)
						{
							newActionName = getActionName(x, y, stepCount, nextPlayerColor);
						}

						if (!newActionName.equals("") && !newActionName.equals(IllegalAction))
						{
							noMove = false;

							break;
						}
					}
				}
			}
		}

		return noMove;
	}

	/**
	 * Adds each color's face-up pieces to its hidden counts in remainDarkChessCount, and is true
	 * when either total, or both, is zero.
	 */
	private boolean isOneSideNoChess()
	{
		boolean isOneSideNoChess = true;

		int redChessCount = 0;

		int blackChessCount = 0;

		for (int i = 0; i < chessBoard.length; i++)
		{
			for (int j = 0; j < chessBoard[i].length; j++)
			{
				if (chessBoard[i][j] > 0 && chessBoard[i][j] < 8)
				{
					redChessCount++;
				}
				else if (chessBoard[i][j] > 8 && chessBoard[i][j] < 16)
				{
					blackChessCount++;
				}
			}
		}

		for (int i = 0; i < remainDarkChessCount.length; i++)
		{
			if (i > 0 && i < 8)
			{
				redChessCount += remainDarkChessCount[i];
			}
			else if (i > 8 && i < 16)
			{
				blackChessCount += remainDarkChessCount[i];
			}
		}

		if (redChessCount != 0 && blackChessCount != 0)
		{
			isOneSideNoChess = false;
		}

		return isOneSideNoChess;
	}

	/**
	 * Looks back in steps of two, over the same player's earlier steps, for one equal to the
	 * current step; the gap is the cycle length in plies. It then checks that the last cycle's
	 * steps match those one, two, and up to maxBoardRepetitionCount-1 cycles earlier. Example:
	 * with a maximum of 3 and a match 4 plies back, steps stepCount down to stepCount-3 are
	 * compared with those 4 and 8 plies earlier.
	 */
	private boolean isPositionRepetitionDraw(String nextStep, int stepCount, String playerColor, int[] positionRepetitionCountAndInPly)
	{
		boolean positionRepetitionDraw = false;

		int recordPositionRepetitionCount = 0;

		int recordPositionRepetitionInPly = 0;

		String[] stepArray = stepList.split(",");

		for (int stepArrayIndex = stepCount - 2; stepArrayIndex >= 0; stepArrayIndex = stepArrayIndex - 2)
		{
			// Comparisons stay inside the last noEatFlipCount plies, so any capture or flip breaks
			// a cycle. With a count of 5, only the steps 2 and 4 plies back are searched.
			if (stepCount - stepArrayIndex >= noEatFlipCount)
			{
				positionRepetitionDraw = false;

				break;
			}

			if (stepArray[stepCount].equals(stepArray[stepArrayIndex]))
			{
				positionRepetitionDraw = true;

				int positionRepetitionInPly = stepCount - stepArrayIndex;

				// With maxBoardRepetitionCount of 1 or less this loop is skipped, so a single
				// match is a draw and both reported numbers stay 0.
				for (int positionRepetitionCount = 1; positionRepetitionCount < maxBoardRepetitionCount; positionRepetitionCount++)
				{
					for (int i = 0; i < positionRepetitionInPly; i++)
					{
						int lastRepetitionIndex = stepCount - i;

						int compareRepetitionIndex = stepCount - positionRepetitionCount * positionRepetitionInPly - i;

						if (stepCount - compareRepetitionIndex >= noEatFlipCount)
						{
							positionRepetitionDraw = false;

							break;
						}

						if (!stepArray[lastRepetitionIndex].equals(stepArray[compareRepetitionIndex]))
						{
							positionRepetitionDraw = false;

							break;
						}
					}

					if (!positionRepetitionDraw) break;

					// Counts the cycles matched so far, including the current one; on a draw it
					// equals maxBoardRepetitionCount.
					if (positionRepetitionCount + 1 > recordPositionRepetitionCount)
					{
						recordPositionRepetitionCount =  positionRepetitionCount + 1;

						recordPositionRepetitionInPly = positionRepetitionInPly;
					}
				}
			}

			if (positionRepetitionDraw)
			{
				break;
			}
		}

		positionRepetitionCountAndInPly[0] = recordPositionRepetitionCount;

		positionRepetitionCountAndInPly[1] = recordPositionRepetitionInPly;

		return positionRepetitionDraw;
	}

	/**
	 * Example with setSecond 600, plySecondLimit 30 and groupPly 5: 610000 ms used gives an
	 * overrun of 10000, within 30000, so one overtime ply is counted, while 631000 ms used is a
	 * timeout.
	 */
	private boolean isTimeOut(int whoseTurn)
	{
		if (setSecond == 0)
		{
			return false;
		}

		boolean timeOut = false;

		//判斷目前時間是否已超過總秒
		long diffTime = usedMilliSecond[whoseTurn] - setSecond * 1000;

		if (diffTime > 0 && diffTime > plySecondLimit * 1000)
		{
			timeOut = true;
		}
		else if (diffTime > 0 && diffTime <= plySecondLimit * 1000)
		{
			accumulateStepCount[whoseTurn]++;

			if (accumulateStepCount[whoseTurn] >= groupPly)
			{
				accumulateStepCount[whoseTurn] = 0;

				// Resetting to exactly the base time gives the next groupPly plies a fresh
				// overtime allowance of plySecondLimit seconds.
				usedMilliSecond[whoseTurn] = setSecond * 1000;
			}
		}

		return timeOut;
	}

	/**
	 * Applies a move or capture already validated by getActionName. A capture removes one piece
	 * from the board, so the empty-square count in slot 0 rises by one.
	 */
	private void setChessBoard(int[] x, int[] y, int whoseTurn)
	{
		int[] twoChessId = {chessBoard[y[0]][x[0]], chessBoard[y[1]][x[1]]};

		if (twoChessId[1] != 0)
		{
			remainDarkChessCount[0]++;
		}

		chessBoard[y[0]][x[0]] = 0;

		chessBoard[y[1]][x[1]] = twoChessId[0];
	}

	/**
	 * Lowers the total and the revealed id's hidden count by one each, and writes that id onto the
	 * square.
	 */
	private void setChessBoard(int x, int y, int newChessId)
	{
		int[] twoChessId = {chessBoard[y][x], newChessId};

		remainDarkChessCount[8]--;

		remainDarkChessCount[newChessId]--;

		chessBoard[y][x] = twoChessId[1];
	}

	private int ConvertStringToAnsiHashCode(String strData)
	{
		int retHashCode = 0;

		for (int i = 0; i < strData.length(); i++)
		{
			retHashCode ^= (strData.charAt(i) << (3 - i % 4) * 8);
		}

		return retHashCode;
	}

	/**
	 * Cuts every trailing targetChar: "1,2,," becomes "1,2". Returns "" when the string is empty
	 * or made only of targetChar.
	 */
	private String trimEnd(String targetString, char targetChar)
	{
		String resultString = "";

		for (int i = targetString.length() - 1; i >= 0; i--)
		{
			if (targetString.charAt(i) != targetChar)
			{
				resultString = targetString.substring(0, i + 1);

				break;
			}
		}

		return resultString;
	}

	private static void display(String message)
	{
		System.out.println(message);
	}

	private static void DEBUG(String message)
	{
		System.out.println(message);
	}

	/**
	 * Appends a timestamped line with the exception and one entry per stack frame to a per-day
	 * file inside a folder under the working directory. mkdir creates only that one folder level.
	 * Write failures are printed and not rethrown, so getJudgeResult still returns IllegalAction.
	 */
	private static void saveToErrorLog(Exception outerException)
	{
		Date date = new Date();

		String folderName = "JudgementCDCErrorLog";

		String fileName = new SimpleDateFormat("yyyy_MM_dd").format(date) + "_" + "JudgementCDCErrorLog" + ".txt";

		String message = new SimpleDateFormat("HH:mm:ss").format(date) + ",  ";

		message += outerException.toString() + "\n\t";

		StackTraceElement[] stackTraceElements = outerException.getStackTrace();

		for(int i = 0; i < stackTraceElements.length; i++)
		{
			message += stackTraceElements[i].getClassName() + "." + stackTraceElements[i].getMethodName();

			message += "(Line: " + stackTraceElements[i].getLineNumber() + ")\n\t";
		}

		message += "\n";

		File file = new File(folderName);

		if (!file.exists())
		{
			file.mkdir();
		}

		try (OutputStream outputStream = new FileOutputStream(folderName + "/" + fileName, true))
		{
			outputStream.write(message.getBytes(StandardCharsets.UTF_8));

			outputStream.flush();

			outputStream.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
