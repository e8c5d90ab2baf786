/*
 * Checks how JudgementCDC judges single plies and scores finished games. judge builds each judge
 * on an otherwise empty board, and each test feeds plies to getJudgeResult and compares the result
 * string, where an empty string means the ply stands. shuttle replays one four-ply cycle so the
 * no-eat-flip, repetition and clock rules can be reached by step count alone.
 */
package com.EvteNia;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JudgementCDCTest
{
	private static final String NoHidden = "0,0,0,0,0,0,0,0,0,0,0,0,0,0";

	// 依 "a1:4"(位置:棋子編號)建立盤面，其餘為空格；gameData 為 setSecond,plySecondLimit,groupPly,maxBoardRepetitionCount,maxNoEatFlipCount
	private static JudgementCDC judge(String gameData, String remainDarkChessCount, String... pieces)
	{
		// Thirty-two cells of "0" for a board four files wide and eight ranks tall; split drops
		// the trailing empty string, so the length is exactly 32.
		String[] cells = "0,".repeat(32).split(",");
		// Rank-major index: "c5:12" lands at (5-1)*4+2 = 18 and stores "12"; only one-digit ranks
		// and a three-character "xy:" prefix are handled.
		for (String piece : pieces)
			cells[(piece.charAt(1) - '1') * 4 + (piece.charAt(0) - 'a')] = piece.substring(3);
		JudgementCDC judgementCDC = new JudgementCDC(gameData);
		judgementCDC.setInitChessBoard(String.join(",", cells));
		judgementCDC.setRemainDarkChessCount(String.join(",", cells), remainDarkChessCount);
		return judgementCDC;
	}

	// 紅車 a1 與黑車 d8 來回走，回傳第 stepCount 步的判定結果
	private static String shuttle(JudgementCDC judgementCDC, int stepCount, long preTimeStamp, long timeStamp)
	{
		String[] steps = {"a1-a2", "d8-d7", "a2-a1", "d7-d8"};
		// Even steps are Red with color 0, odd steps Black with color 1; step 5 sends "d8-d7" as
		// Black, and after every fourth step the board is back to its start.
		return judgementCDC.getJudgeResult(steps[stepCount % 4], stepCount, stepCount % 2, (stepCount % 2 == 0)? "Red" : "Black", preTimeStamp, timeStamp);
	}

	@Test
	void capturesMovesAndFlips()
	{
		JudgementCDC judgementCDC = judge("0,0,0,3,60", "1,0,0,0,0,0,0,0,0,0,0,0,0,1", "a1:1", "a2:15", "b1:7", "b2:9", "c5:12", "d7:8", "d8:8");
		// Refused plies leave the step at 0, so each retry is sent again as Red's step 0.
		assertEquals("IllegalAction", judgementCDC.getJudgeResult("a1-a2", 0, 0, "Red", 0, 0));	// 帥不能吃卒
		assertEquals("IllegalAction", judgementCDC.getJudgeResult("a2-a3", 0, 0, "Red", 0, 0));	// 不能走對方的棋
		assertEquals("IllegalAction", judgementCDC.getJudgeResult("b1-b3", 0, 0, "Red", 0, 0));	// 一次只走一格
		assertEquals("", judgementCDC.getJudgeResult("b1-b2", 0, 0, "Red", 0, 0));				// 兵吃將
		assertEquals("", judgementCDC.getJudgeResult("a2-a1", 1, 1, "Black", 0, 0));				// 卒吃帥
		assertEquals("IllegalAction", judgementCDC.getJudgeResult("c5(K)", 2, 0, "Red", 0, 0));	// 只能翻暗棋
		assertEquals("", judgementCDC.getJudgeResult("d8(K)", 2, 0, "Red", 0, 0));
		// The d8 flip is expected to drop the first dark count from 1 to 0 while the last stays 1.
		assertEquals("0,0,0,0,0,0,0,0,0,0,0,0,0,1", judgementCDC.getStrRemainDarkChessCount());
		assertEquals(0, judgementCDC.getNoEatFlipCount());
	}

	@Test
	void cannonCapturesOverExactlyOnePiece()
	{
		JudgementCDC judgementCDC = judge("0,0,0,3,60", NoHidden, "a1:6", "a2:15", "a3:13", "a5:12", "b1:9", "c1:7", "d8:14", "c8:8", "b8:3", "d7:1", "d6:8");
		assertEquals("IllegalAction", judgementCDC.getJudgeResult("a1-a2", 0, 0, "Red", 0, 0));
		assertEquals("IllegalAction", judgementCDC.getJudgeResult("a1-a5", 0, 0, "Red", 0, 0));
		assertEquals("IllegalAction", judgementCDC.getJudgeResult("a1-c1", 0, 0, "Red", 0, 0));		// 不能吃自己的棋
		assertEquals("IllegalAction", judgementCDC.getJudgeResult("d8-d6", 0, 1, "Black", 0, 0));	// 不能吃暗棋
		assertEquals("", judgementCDC.getJudgeResult("a1-a3", 0, 0, "Red", 0, 0));
		assertEquals("", judgementCDC.getJudgeResult("d8-b8", 1, 1, "Black", 0, 0));
	}

	@Test
	void noMoveWhenTheOtherSideIsBlocked()
	{
		JudgementCDC judgementCDC = judge("0,0,0,3,60", NoHidden, "a8:15", "a7:2", "b8:2", "d1:4");
		assertEquals("NoMove", judgementCDC.getJudgeResult("d1-d2", 0, 0, "Red", 0, 0));
		// NoMove after Red's ply scores 1.
		assertEquals(1, judgementCDC.getWhoIsWinner("NoMove", 0, 0, "Red"));
	}

	@Test
	void drawsByNoEatFlipCountAndPositionRepetition()
	{
		JudgementCDC judgementCDC = judge("0,0,0,3,3", NoHidden, "a1:4", "d8:12");
		assertEquals("", shuttle(judgementCDC, 0, 0, 0));
		assertEquals("", shuttle(judgementCDC, 1, 0, 0));
		// With a limit of 3, steps 0 and 1 pass and the third ply without capture or flip returns
		// NoEatFlipDraw.
		assertEquals("NoEatFlipDraw", shuttle(judgementCDC, 2, 0, 0));

		judgementCDC = judge("0,0,0,3,60", NoHidden, "a1:4", "d8:12");
		for (int stepCount = 0; stepCount < 11; stepCount++)
			assertEquals("", shuttle(judgementCDC, stepCount, 0, 0));
		// Steps 0 to 11 are three full four-ply cycles; the draw itself scores 0.
		assertEquals("PositionRepetitionDraw,3,4", shuttle(judgementCDC, 11, 0, 0));
		assertEquals(0, judgementCDC.getWhoIsWinner("PositionRepetitionDraw,3,4", 11, 1, "Black"));
	}

	@Test
	void overtimeAllowsPlySecondLimitPerPlyAndResetsAfterGroupPly()
	{
		// 1 秒主時間之後，每步 1 秒內、每 2 步重新計算
		JudgementCDC judgementCDC = judge("1,1,2,3,60", NoHidden, "a1:4", "d8:12");
		// Red's thinking time per ply in milliseconds; Black's plies pass equal stamps and spend
		// none.
		long[] redTime = {1500, 400, 900, 1200};
		long timeStamp = 0;
		for (int ply = 0; ply < 3; ply++)
		{
			// Step 0 spends 1500 ms, all of the 1 s main time plus 500 ms of overtime, yet passes;
			// steps 2 and 4 spend 400 and 900 ms.
			assertEquals("", shuttle(judgementCDC, ply * 2, timeStamp, timeStamp + redTime[ply]));
			timeStamp += redTime[ply];
			assertEquals("", shuttle(judgementCDC, ply * 2 + 1, timeStamp, timeStamp));
		}
		// Step 6 spends 1200 ms, over the 1 s ply limit, and Red's timeout scores 2.
		assertEquals("TimeOut", shuttle(judgementCDC, 6, timeStamp, timeStamp + redTime[3]));
		assertEquals(2, judgementCDC.getWhoIsWinner("TimeOut", 6, 0, "Red"));
	}

	@Test
	void winnerOfIllegalActionResignAndAbort()
	{
		JudgementCDC judgementCDC = judge("0,0,0,3,60", NoHidden, "a1:4", "d8:12");
		// Black's illegal action scores 1, Red's resign 2 and an abort 0.
		assertEquals(1, judgementCDC.getWhoIsWinner("IllegalAction,a1-a3", 1, 1, "Black"));
		assertEquals(2, judgementCDC.getWhoIsWinner("Resign", 0, 0, "Red"));
		assertEquals(0, judgementCDC.getWhoIsWinner("Abort", 0, 0, "Red"));
	}
}
