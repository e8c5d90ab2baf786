package com.EvteNia;

import com.PacketAndStateObjectDLL.Packet;
import com.PacketAndStateObjectDLL.StateObject;
import com.PlayerInfoDLL.PlayerInfo;
import com.RoomDLL.GameRoom;
import com.RoomDLL.RoomState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The game thread (roomMain, and through it readData and analysisCommand) and the Timer thread
 * running TimeTask both touch the turn, clock and result fields; step handling and TimeTask take
 * lock around that work.
 */
public class RoomCDC extends GameRoom
{
	/**
	 * Reentrancy is needed: roomMain and the Undo path hold it while calling readData, and the
	 * handlers that readData reaches lock it again on the same thread.
	 */
	private Lock lock;									// 同步讀取、走棋與計時用的 ReentrantLock
	/**
	 * Replaced by a new instance each time the clock restarts in analysisCommand or TimeTask;
	 * cancelled when a game ends and in finishGame.
	 */
	private Timer timer;								// 計時器
	/**
	 * Index 0 is the player who moves first in the current game; roomMain and Undo rotate the list
	 * to change that, and whoseTurn, isWaitingReadData and playerColor use the same indices.
	 */
	private ArrayList<PlayerInfo> listPlayerInfo;		// 遊戲房裡的玩家資料
	/**
	 * Action numbers for the two-byte command field of each frame; the same codes name messages
	 * sent to clients and the replies or requests analysisCommand dispatches on.
	 */
	private static final short InitialBoard = 22;		// 通知 Client 初始盤面資料
	private static final short GameStart = 23;			// 通知 Client 遊戲開始
	private static final short Move = 24;				// 通知 Client 下棋訊息
	private static final short Open = 25;			    // 通知 Client 翻棋訊息
	private static final short GameResult = 26;			// 通知 Client 遊戲結果訊息
	private static final short GetBoardEndingRecord = 27;// 通知 Client 棋譜
	private static final short GameFinish = 28;			// 通知 Client 遊戲結束
	private static final short Resign = 29;			    // 認輸
	private static final short DrawOffer = 30;			// 提和
	private static final short Abort = 31;				// 中止
	private static final short Undo = 32;				// 悔棋
	private static final short MatchResult = 33;        // 比賽結果
	/**
	 * Taken as strings from the room info in the constructor and parsed with Integer.parseInt
	 * wherever a number is needed.
	 */
	private String gameType, hostName, hostPlayerKind;
	/**
	 * setSecond is each player's total time in seconds, with "0" turning TimeTask off;
	 * restartTimes is the number of games; takeColor "2" puts the guest first in game one and
	 * changeFirst "1" rotates the order after every game; the rest are handed to JudgementCDC or
	 * only echoed by getRoomInfo.
	 */
	private String readMidBoard, restartTimes, takeColor, changeFirst, setSecond, plySecondLimit, groupPly, maxBoardRepetitionCount, maxNoEatFlipCount;
	/**
	 * judgeResult stays "" while a game is being played; boardEndingRecord holds the text of the
	 * last record written by saveToLogFile, which is what clients receive as the ending record.
	 */
	private String guestName, gameStartTimeStamp, judgeResult, boardEndingRecord;
	/**
	 * Stays -1 until setJudgeResult asks JudgementCDC; saveToLogFile uses it as a 1-based position
	 * in listPlayerInfo, and roomMain treats 0 apart when reporting the result.
	 */
	private int whoIsWinner;
	/**
	 * Rebuilt rather than reset: setChessBoardAndRemainDarkChessCount creates a new one for every
	 * game and a successful Undo installs its replayed copy.
	 */
	private JudgementCDC judgementCDC;
	/**
	 * Color names indexed like listPlayerInfo; set by the first flip of a fresh game, or from
	 * initialFirstColor when a mid-game position is replayed.
	 */
	private String[] playerColor = {"", ""};
	private long[] usedMilliSecond = new long[2];				// 雙方玩家已用時間(毫秒)
	/**
	 * stepList and timeList are comma-terminated; timeList carries one more stamp than stepList
	 * because the first flip also stores the start time, so timeArray[stepCount] is when the
	 * previous step was made. firstColor is "2" until the first flip sets "0" or "1".
	 */
	private String stepList, timeList, firstColor;
	/**
	 * stepCount includes the replayed steps of a mid-game start; whoseTurn is 0 or 1, and
	 * gameCount counts games from 1.
	 */
	private int stepCount, gameCount, whoseTurn;
	/**
	 * Pieces of the roomSetBoard input kept as text; initialStepList and initialTimeList keep
	 * their trailing comma.
	 */
	private String initialInformation = "", initialChessBoard = "", initialRemainDarkChessCount = "", initialFirstColor = "", initialStepCount = "", initialStepList = "", initialTimeList = "";
	/**
	 * Payload of the InitialBoard message: the given position followed by the board and counts
	 * JudgementCDC reports after replaying any given steps.
	 */
	private String initialInformationWithMidBoard = "";
	/**
	 * responseCount counts "1" acknowledgements; waitingResponseCount is the number of players
	 * still connected, and play continues only while it is 2.
	 */
	private int responseCount = 0, waitingResponseCount = 0, drawOfferCount = 0;
	/**
	 * Stamp of the last accepted step in milliseconds; TimeTask measures the current player's
	 * elapsed time from it.
	 */
	private String lastTimeStamp = "";
	/**
	 * Cleared for the player to move when a Move, Open, Abort or successful Undo is handled, and
	 * reset to all false between games.
	 */
	private boolean[] isWaitingReadData = new boolean[2];	// 記錄雙方玩家是否已在等待 readData()，避免重複讀取
	/**
	 * It starts true, so nothing can be recorded before the first game's position is sent;
	 * setJudgeResult sets it again on the first result, so later results in the same game are
	 * ignored.
	 */
	private boolean isWaitingNewBoard = true;				// 用來判斷當這一盤結束前不可再做接受新盤面與開始新盤面
	/**
	 * Set by a successful Undo; the next Move or Open clears it after restarting the timer and
	 * shifting timeList.
	 */
	private boolean isWaitingUndoFirstPly = false;			// 悔棋後的第一步，時間要重新開始計算
	
	/**
	 * Expects at least twelve comma-separated fields in the order read below; the creator's
	 * PlayerInfo becomes index 0 and the room starts with one connected player.
	 */
	public RoomCDC(int roomId, RoomState.roomState roomState, String strRoomInfo, PlayerInfo playerInfo)
	{
		super(roomId, roomState);
		lock = new ReentrantLock();
		timer = new Timer();
		listPlayerInfo = new ArrayList<PlayerInfo>(2);
		
		// split drops trailing empty fields, so they count as missing, and fewer than twelve
		// fields make the indexing below throw ArrayIndexOutOfBoundsException.
		String[] roomInfo = strRoomInfo.split(",");

		this.gameType = roomInfo[0];
		this.hostName = roomInfo[1];
		this.hostPlayerKind = roomInfo[2];
		this.readMidBoard = roomInfo[3];
		this.restartTimes = roomInfo[4];
		this.takeColor = roomInfo[5];
		this.changeFirst = roomInfo[6];
		this.setSecond = roomInfo[7];	
		this.plySecondLimit = roomInfo[8];
		this.groupPly = roomInfo[9];
		this.maxBoardRepetitionCount = roomInfo[10];
		this.maxNoEatFlipCount = roomInfo[11];
		
		DEBUG("strRoomInfo = " + strRoomInfo);
		DEBUG("gameType = " + gameType);
		DEBUG("hostName = " + hostName);
		DEBUG("hostPlayerKind = " + hostPlayerKind);
		DEBUG("readMidBoard = " + readMidBoard);
		DEBUG("restartTimes = " + restartTimes);
		DEBUG("takeColor = " + takeColor);
		DEBUG("changeFirst = " + changeFirst);
		DEBUG("setSecond = " + setSecond);
		DEBUG("plySecondLimit = " + plySecondLimit);
		DEBUG("groupPly = " + groupPly);
		DEBUG("maxBoardRepetitionCount = " + maxBoardRepetitionCount);
		DEBUG("maxNoEatFlipCount = " + maxNoEatFlipCount);

		boardEndingRecord = "";
		judgeResult = "";
		whoIsWinner = -1;
		stepList = "";
		timeList = "";
		// Undecided until the first flip of a game picks a color.
		firstColor = "2";
		
		this.stepCount = 0;
		this.gameCount = 0;
		this.whoseTurn = 0;
		
		listPlayerInfo.add(playerInfo);
		// Kept equal to the player count here and in addPlayer; setJudgeResult lowers it on each
		// SocketBroken.
		waitingResponseCount = listPlayerInfo.size();
	}

	/**
	 * Rebuilds the settings as one comma-separated line with the room id in place of gameType,
	 * twelve fields in all: e.g. room id 7 gives "7,<hostName>,<hostPlayerKind>,...".
	 */
	public String getRoomInfo()
	{
		String roomInfo = "";
		roomInfo += String.format("%d,%s,%s,%s,%s,%s,", super.getRoomId(), hostName, hostPlayerKind, readMidBoard, restartTimes, takeColor);
		roomInfo += String.format("%s,%s,%s,%s,%s,%s", changeFirst, setSecond, plySecondLimit, groupPly, maxBoardRepetitionCount, maxNoEatFlipCount);

		return roomInfo;
	}

	public String getGameType()
	{
		return this.gameType;
	}

    /**
     * Parses boardInfo as 32 board cells, 14 counts, the first color, a step count N, N steps, a
     * time count T and T stamps, then builds the game position; setBoardResult[0] gets "Success"
     * or a reason, and the return value says whether the position was accepted.
     */
    public boolean roomSetBoard(String boardInfo, String[] setBoardResult)
	{
		boolean isSetBoardSuccess = true;
		setBoardResult[0] = "";

		// An empty string is rejected without touching the stored position.
		if(!boardInfo.equals(""))
		{
			initialInformation = boardInfo;

		    String[] initialInformationArray = initialInformation.split(",");
			StringBuilder stringBuilder = new StringBuilder();
			// Fields 0 to 31 are kept verbatim as initialChessBoard; a shorter input throws
			// ArrayIndexOutOfBoundsException to the caller.
			for(int i = 0; i < 32; i++) { stringBuilder.append(initialInformationArray[i]); stringBuilder.append(","); }
			initialChessBoard = stringBuilder.toString(); 
			initialChessBoard = trimEnd(initialChessBoard, ',');

			stringBuilder = new StringBuilder();
			for(int i = 32; i < 46; i++) { stringBuilder.append(initialInformationArray[i]); stringBuilder.append(","); }
			initialRemainDarkChessCount = stringBuilder.toString(); 
			initialRemainDarkChessCount = trimEnd(initialRemainDarkChessCount, ',');

			initialFirstColor = initialInformationArray[46];
			initialStepCount = initialInformationArray[47];
			
			stringBuilder = new StringBuilder();
			int moveLength = Integer.parseInt(initialStepCount);
			for(int i = 48; i < 48 + moveLength; i++) { stringBuilder.append(initialInformationArray[i]); stringBuilder.append(","); }
			initialStepList = stringBuilder.toString();

			stringBuilder = new StringBuilder();
			// With N steps, the steps sit at fields 48 to 47+N and the time count at 48+N: e.g. N
			// = 2 puts steps at 48 and 49, T at 50 and the stamps from 51.
			int timeLength = Integer.parseInt(initialInformationArray[48 + moveLength]);
			for(int i = 48 + moveLength + 1; i < 48 + moveLength + 1 + timeLength; i++) { stringBuilder.append(initialInformationArray[i]); stringBuilder.append(","); }
			initialTimeList = stringBuilder.toString();

			// Either count may be 0, otherwise T must be N + 1: e.g. N = 2 allows T = 0 or T = 3.
			if (!(moveLength == 0 || timeLength == 0 || moveLength+1 == timeLength))
			{
				setBoardResult[0] = "moveLength and timeLength does not match";
				isSetBoardSuccess = false;
			}
		}
		else
		{
			setBoardResult[0] = "Local Server doesn't provide";
			isSetBoardSuccess = false;
		}
	
		// A position with no steps must have first color "2" and one with steps must not; only
		// then is the position built and replayed. When the length check already failed, the
		// else-if below replaces its message only if this color rule is also broken.
		if (isSetBoardSuccess && ((Integer.parseInt(initialStepCount) == 0 && initialFirstColor.equals("2")) || (Integer.parseInt(initialStepCount) != 0 && !initialFirstColor.equals("2"))))
			isSetBoardSuccess = setChessBoardAndRemainDarkChessCount(setBoardResult);
		else if (!boardInfo.equals(""))
		{
			if ((Integer.parseInt(initialStepCount) == 0 && !initialFirstColor.equals("2")) || (Integer.parseInt(initialStepCount) != 0 && initialFirstColor.equals("2")))
			{
				setBoardResult[0] = "StepCount and FirstColor does not match";
				isSetBoardSuccess = false;
			}
		}

		return isSetBoardSuccess;
	}

	/**
	 * Accepts a second player only when exactly one is present and the name differs from hostName;
	 * the result then comes from super.gameReady().
	 */
	protected boolean addPlayer(PlayerInfo playerInfo)
	{
		boolean isSuccess = true;
		if (playerInfo.name.equals(hostName) || listPlayerInfo.size() != 1) isSuccess = false;
		
		if (isSuccess)
		{
			listPlayerInfo.add(playerInfo);
			waitingResponseCount = listPlayerInfo.size();
			guestName = listPlayerInfo.get(1).name;
			isSuccess = super.gameReady();
		}
		
		return isSuccess;
	}

	/**
	 * Plays all games on the calling thread and closes the room when they end or when any
	 * exception escapes.
	 */
	protected void roomMain()
	{
		try
		{				
			// Moving the host to the end makes the guest index 0, so the guest moves first in game
			// one.
			if (takeColor.equals("2"))
			{
				PlayerInfo tempPlayerInfo = listPlayerInfo.get(0);
				listPlayerInfo.remove(tempPlayerInfo);
				listPlayerInfo.add(tempPlayerInfo);
			}		

			gameCount = 1;
			// Stops early when a player disconnects, since waitingResponseCount then drops below
			// 2.
			while (gameCount <= Integer.parseInt(restartTimes) && waitingResponseCount == 2)
			{
				//===========================================================================================================
				// 傳給 Client 初始盤面資料
				responseCount = 0;
				// Sends the position and blocks for each client's reply in turn; readData hands
				// the reply to analysisCommand, which counts a "1".
				for (int i = 0; i < listPlayerInfo.size(); i++)
				{
					if (!listPlayerInfo.get(i).socket.isInputShutdown())
					{
						sendData(listPlayerInfo.get(i).socket, InitialBoard, initialInformationWithMidBoard);
						readData(listPlayerInfo.get(i).socket);
					}
				}
				// From here setJudgeResult can record a result for this game.
				isWaitingNewBoard = false;		// 接受新盤面與開始新盤面
				isWaitingUndoFirstPly = false;

				// 傳給 Client 比賽資料
				for (int i = 0; i < listPlayerInfo.size() && waitingResponseCount == 2; i++)
					sendData(listPlayerInfo.get(i).socket, GameStart, String.format("%s,%s,%s,%s,%d", listPlayerInfo.get(0).name, listPlayerInfo.get(0).playerKind, 
																						listPlayerInfo.get(1).name, listPlayerInfo.get(1).playerKind, i+1));
			
				//===========================================================================================================
				// 紀錄遊戲開始時間
				long timeStamp = new Date().getTime();
				// Read by saveToLogFile for the first line of the record.
				gameStartTimeStamp = Long.toString(timeStamp);
		
				//===========================================================================================================
				// 輪到 Client對戰
				this.whoseTurn = stepCount % 2;
				// Each pass reads one command from the player to move; a result from
				// analysisCommand, TimeTask or a broken socket ends the loop by setting
				// judgeResult or lowering waitingResponseCount.
				while (judgeResult.equals("") && waitingResponseCount == 2)
				{
					try
					{
						lock.lock();
						// Marks, under lock, that a read is pending for the player to move before
						// the thread blocks in readData.
						isWaitingReadData[whoseTurn] = true;
					}
					finally
					{
						lock.unlock();
					}
					readData(listPlayerInfo.get(whoseTurn).socket);
				}
					
				// The GameResult message below ends with whoseTurn + 1 when whoIsWinner is 0 and
				// with 3 - whoIsWinner otherwise, e.g. whoIsWinner 1 sends 2. TimeTask has already
				// broadcast a TimeOut result, so that case is skipped here, as is Abort.
				DEBUG("judgeResult = " + judgeResult);
				// Stops this game's clock; the first step of the next game schedules a new Timer.
				timer.cancel();
				
				//===========================================================================================================
				// 超時與中止已在別處處理，其餘結果在這裡廣播給所有 Client
				if (!judgeResult.equals("TimeOut") && !judgeResult.equals("Abort"))
				{
					// 傳給 Client 第幾盤遊戲結果
					broadcastSend(GameResult, String.format("%d,%s,%d", gameCount, judgeResult, (whoIsWinner == 0)? whoseTurn+1 : 2-whoIsWinner+1));
					// 將遊戲結局存成檔案(正常輸贏、斷線)
					if (judgeResult.equals("SocketBroken"))
						saveToLogFile(judgeResult, "Socket");	// 斷線結束
					else	
						saveToLogFile(judgeResult, "Normal");	// 正常輸贏結束
					// 傳給 Client 棋譜最後面資料
					responseCount = 0;
					// The ending record built by saveToLogFile goes to every client whose input is
					// still open.
					for (int i = 0; i < listPlayerInfo.size(); i++)
					{
						if (!listPlayerInfo.get(i).socket.isInputShutdown())
							sendData(listPlayerInfo.get(i).socket, GetBoardEndingRecord, boardEndingRecord);
					}
				}
			
				//===========================================================================================================				
				try
				{
					// Waits for each open client's reply to the ending record, skipping any player
					// still flagged in isWaitingReadData; holding lock keeps TimeTask from running
					// its check in between.
					lock.lock();		// 等到雙方玩家都回應，才可以繼續接下去的動作
					for (int i = 0; i < listPlayerInfo.size(); i++)
					{
						if (!listPlayerInfo.get(i).socket.isInputShutdown() && !isWaitingReadData[i])
							readData(listPlayerInfo.get(i).socket);
					}
				}
				finally
				{
					lock.unlock();
				}
				
				//===========================================================================================================
				// 將每場對戰紀錄全部歸零
				isWaitingReadData = new boolean[2];
				boardEndingRecord = "";
				judgeResult = "";
				whoIsWinner = -1;
				stepList = "";
				timeList = "";
				stepCount = 0;
				drawOfferCount = 0;
				whoseTurn = 0;
				String[] setBoardResult = new String[] {""};
				// Builds a fresh JudgementCDC and, for a mid-game start, replays the given steps
				// again, restoring stepList, timeList and stepCount; the returned flag is not
				// checked.
				setChessBoardAndRemainDarkChessCount(setBoardResult);
				
				//===========================================================================================================
				// 若有選取換邊，下盤是要換先手玩家
				if (listPlayerInfo.size() == 2 && changeFirst.equals("1"))
				{
					PlayerInfo tempPlayerInfo = listPlayerInfo.get(0);
					listPlayerInfo.remove(tempPlayerInfo);
					listPlayerInfo.add(tempPlayerInfo);
				}
				gameCount++;
			}

			//===========================================================================================================
			// 通知所有 Client 遊戲結束
			broadcastSend(GameFinish, "");
			// 遊戲結束
			finishGame();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			saveToErrorLog(exception);
			// Sockets are closed first; the log is still written from the in-memory lists.
			finishGame();	// 關閉玩家連線與房間
			saveToLogFile(judgeResult, "interrupt");	// 系統中斷後，仍將目前對局存成紀錄檔
		}
	}

	//=============================================Client回應發過去的命令，再用來判斷下一步要做什麼================================================
	private void analysisCommand(Socket socket, short actionNum, String context)
	{
		// Handles one decoded command on the thread that called readData. Any exception, an
		// unknown action number included, ends the current game as IllegalAction and is written to
		// the error log.
		DEBUG("\n------------------RoomCDC.analysisCommand------------------");
		DEBUG(">>  actionNum = " + actionNum + ",   " + context);
		DEBUG("------------------RoomCDC.analysisCommand------------------\n");

		try
		{
			//===========================================================================================================
			// 傳給 Client 初始盤面資料後的回應
			if (actionNum == InitialBoard)
			{
				// Acknowledgement of InitialBoard; only "1" counts.
				if (context.equals("1")) responseCount++;
			}
			//===========================================================================================================
			// 翻棋 or 走棋
			else if (actionNum == Move || actionNum == Open)
			{	
				try
				{
					lock.lock();
					// Clears the pending-read mark of the player to move, whichever socket the
					// command came from; a step that arrives after a result is dropped without
					// reply.
					isWaitingReadData[whoseTurn] = false;
					// 尚未有判定結果時才處理這一步
					if (judgeResult.equals(""))
					{
						String tempJudgeResult = "", nextStep = "";
						String[] timeArray = null;

						Long timeStamp = new Date().getTime();
						//=======================================================================================================
						// 開局第一步、讀入中盤後的第一步或悔棋後的第一步，開始計時
						if ((stepCount >= 0 && stepCount == Integer.parseInt(initialStepCount)) || isWaitingUndoFirstPly)
						{
							// Runs on the first step of the game (stepCount equal to the given
							// step count, 0 for a fresh board) or the first after an Undo. The
							// delay is the limit minus the larger used time, e.g. setSecond 900
							// with 120000 and 300000 ms used gives 600000 ms; the Long.MAX_VALUE
							// period leaves rescheduling to TimeTask.
							long[] usedMilliSecond = judgementCDC.getUsedMilliSecond();
							long timeInterval = (Integer.parseInt(setSecond)*1000) - (usedMilliSecond[0] >= usedMilliSecond[1]? usedMilliSecond[0] : usedMilliSecond[1]);
							timer.cancel();		// 先取消前一個計時器(如悔棋前的)，再重新計時
							timer = new Timer();
							timer.schedule(new TimeTask(), timeInterval, Long.MAX_VALUE);
							//=======================================================================================================
							// 將原本的時間紀錄整體平移，使最後一筆等於目前時間
							if ((stepCount > 0 && stepCount == Integer.parseInt(initialStepCount)) || isWaitingUndoFirstPly)
							{
								// Only for a mid-game start or after Undo: every stored stamp
								// moves by the same amount so the last equals now and past
								// intervals are kept, e.g. "1000,4000," at now 10000 becomes
								// "7000,10000,".
								isWaitingUndoFirstPly = false;
								StringBuilder stringBuilder = new StringBuilder();
								timeArray = trimEnd(timeList, ',').split(",");
								long timeDiff = timeStamp - Long.parseLong(timeArray[timeArray.length-1]);
								for(String eachInitialTimeStamp : timeArray)
								{
									long newTimeStamp = Long.parseLong(eachInitialTimeStamp) + timeDiff;
									stringBuilder.append(newTimeStamp); stringBuilder.append(",");
								}
								timeList = stringBuilder.toString();
							}
						}
						//=======================================================================================================
						// 走棋(Move)
						if (actionNum == Move)
						{
							// timeArray[stepCount] is when the previous step was made, which
							// JudgementCDC takes as the start of this player's think time.
							timeArray = timeList.split(",");
							nextStep = context;
							tempJudgeResult = judgementCDC.getJudgeResult(nextStep, stepCount, whoseTurn, playerColor[whoseTurn], Long.parseLong(timeArray[stepCount]), timeStamp);
						}
						//=======================================================================================================
						// 翻棋(Open)
						else if (actionNum == Open)
						{
							// JudgementCDC picks which piece the flip reveals. On the very first
							// flip an id below 8 gives the flipping player Red and firstColor "0",
							// otherwise Black and "1", and the start stamp is stored so
							// timeArray[0] exists.
							int randChessId = judgementCDC.getRandChessId(listPlayerInfo);
							if (stepCount == 0)
							{
								firstColor = (randChessId < 8)? "0" : "1";
								playerColor[whoseTurn] = (randChessId < 8)? "Red" : "Black";
								playerColor[1-whoseTurn] = (randChessId < 8)? "Black" : "Red";
								timeList += timeStamp.toString() + ",";
							}
							timeArray = timeList.split(",");
							// The recorded step is the two position characters from the client
							// followed by the revealed piece's chessName in parentheses.
							nextStep = String.format("%c%c(%c)", context.charAt(0), context.charAt(1), JudgementCDC.chessName[randChessId]);
							tempJudgeResult = judgementCDC.getJudgeResult(nextStep, stepCount, whoseTurn, playerColor[whoseTurn], Long.parseLong(timeArray[stepCount]), timeStamp);
						}
						
						DEBUG("tempJudgeResult = " + tempJudgeResult);		// 印出判定結果
						// Illegal steps are neither stored nor broadcast; the client's text is
						// appended to the result instead.
						if (!tempJudgeResult.contains("IllegalAction"))		// 判斷是否為非法動作
						{
							//===========================================================================================================
							// 儲存 Client 走棋訊息到 stepList
							stepList += (nextStep + ",");
							//===========================================================================================================
							// 儲存 Client 走棋時間到 timeList 和 最後一次更新時間 lastTimeStamp
							timeList += (timeStamp.toString() + ",");
							// The broadcast below sends the step, JudgementCDC's no-eat-flip
							// count, the 1-based step number, 2 - whoseTurn (2 when index 0
							// moved), the previous and current stamps, and 1 if the step produced
							// a result.
							lastTimeStamp = timeStamp.toString();
							//===========================================================================================================
							// 傳給所有 Client 走棋或翻棋結果(步驟,未吃未翻步數,步數,玩家,上一步時間,這一步時間,是否有結果)
							broadcastSend(actionNum, String.format("%s,%d,%d,%d,%s,%d,%d", nextStep, 
																			judgementCDC.getNoEatFlipCount(), stepCount+1, 2-whoseTurn, timeArray[stepCount], timeStamp, tempJudgeResult.equals("")? 0 : 1));
						}
						else	// 若非法則將Client的資料和判斷結果接在一起
							tempJudgeResult += "," + context;

						// Any non-empty result, illegal steps included, ends the game; otherwise
						// the turn passes and drawOfferCount is cleared.
						if (!tempJudgeResult.equals(""))		// 有判定結果則記錄下來
							setJudgeResult(tempJudgeResult);
						else									// 沒有結果則換下一位玩家
						{
							stepCount++;
							whoseTurn = (whoseTurn == 0)? 1 : 0;
							drawOfferCount = 0;
						}
					}
				}
				finally
				{
					lock.unlock();
				}
			}
			//===========================================================================================================
			// 傳給 Client 棋譜最後面資料後的回應
			else if (actionNum == GetBoardEndingRecord)
			{
				// Acknowledgement of the ending record; only "1" counts.
				if (context.equals("1")) responseCount++;
			}
			//===========================================================================================================
			// 認輸，只有 playerKind 為 "1" 的玩家可以認輸
			else if (actionNum == Resign && listPlayerInfo.get(whoseTurn).playerKind.equals("1"))
			{
				// The kind check looks at the player to move, not the sender; if it fails, the
				// request falls through to the final else and is handled as an unknown command.
				if (judgeResult.equals("")) setJudgeResult("Resign");
			}
			//===========================================================================================================
			// 提和，一律回應不接受
			else if (actionNum == DrawOffer)
			{
				// Every offer is declined with "0" to the sender and play continues.
				drawOfferCount = 0;
				sendData(socket, DrawOffer, "0");
			}
			//===========================================================================================================
			// 中止
			else if (actionNum == Abort)
			{
				// Allowed only when the player to move has playerKind "1" and at least one step
				// exists; otherwise the sender gets "0".
				if (listPlayerInfo.get(whoseTurn).playerKind.equals("1") && stepCount != 0)
				{
					try
					{
						lock.lock();
						isWaitingReadData[whoseTurn] = false;
						if (judgeResult.equals(""))
						{
							setJudgeResult("Abort");
							if (!socket.isInputShutdown()) sendData(socket, Abort, "1");
						}
					}
					finally
					{
						lock.unlock();
					}
					// After a confirmed abort the game thread reads the sender's next command at
					// once, reentering analysisCommand through readData.
					if (judgeResult.equals("Abort") && !socket.isInputShutdown())
						readData(socket);
				}
				else	// 非 playerKind "1" 的玩家或還沒走過棋，不能中止
				{
					if (!socket.isInputShutdown())
						sendData(socket, Abort, "0");
				}
			}
			//===========================================================================================================
			// 悔棋
			else if (actionNum == Undo)
			{
				// context is "N,S": N is how many recorded steps to keep and S "1" asks for the
				// colors to be swapped; N of 0 or less is refused.
				boolean isUndoSuccess = true;
				int moveLength = Integer.parseInt(context.split(",")[0]);
				if (moveLength <= 0) isUndoSuccess = false;

				//===========================================================================================================
				// 悔棋後的暫存資料
				JudgementCDC nextJudgementCDC = null;
				String[] nextPlayerColor = new String[2]; 
				String nextStepList = "", nextTimeList = "";
				String nextInitialInformationWithMidBoard  = "";
				
				//===========================================================================================================
				// 重新走到悔棋後的步數，判斷悔棋是否成功
				if (isUndoSuccess)
				{
					String tempJudgeResult = "";
					// Replays from the current lists, or from the given mid-game lists when
					// stepList is empty.
					String[] stepArray = stepList.equals("")? initialStepList.split(",") : stepList.split(",");
					String[] timeArray = timeList.equals("")? initialTimeList.split(",") : timeList.split(",");
					//=======================================================================================================
					// 創建暫時新的 JudgementCDC 來重走過去步數
					nextJudgementCDC = new JudgementCDC(String.format("%s,%s,%s,%s,%s", setSecond, plySecondLimit, groupPly, maxBoardRepetitionCount, maxNoEatFlipCount));
					// A separate JudgementCDC does the replay, so a refused undo leaves the
					// running game untouched.
					nextJudgementCDC.setInitChessBoard(initialChessBoard);
					nextJudgementCDC.setRemainDarkChessCount(initialChessBoard, initialRemainDarkChessCount);
					// Index 0, the maker of step 0, gets Red when firstColor is "0" and Black
					// otherwise.
					nextPlayerColor[0] = (firstColor.equals("0"))? "Red" : "Black";
					nextPlayerColor[1] = (firstColor.equals("0"))? "Black" : "Red";
					
					StringBuilder nextStepListStringBuilder = new StringBuilder();
					StringBuilder nextTimeListStringBuilder = new StringBuilder();
					// Step i is replayed for index i % 2 with stamps i and i + 1, so N steps need
					// N + 1 stamps; an N beyond the recorded steps makes the indexing throw, and
					// the outer catch turns that into IllegalAction.
					for(int i = 0; i < moveLength && tempJudgeResult.equals(""); i++)
					{
						tempJudgeResult = nextJudgementCDC.getJudgeResult(stepArray[i], i, i%2, nextPlayerColor[i%2], Long.parseLong(timeArray[i]), Long.parseLong(timeArray[i+1]));
					
						nextStepListStringBuilder.append(stepArray[i]); nextStepListStringBuilder.append(",");
						nextTimeListStringBuilder.append(timeArray[i]); nextTimeListStringBuilder.append(",");
					}

					nextStepList = nextStepListStringBuilder.toString();
					nextTimeList = nextTimeListStringBuilder.toString();
					// The stamp after the last kept step is kept too, keeping timeList one entry
					// longer than stepList: e.g. N = 3 keeps stamps 0 to 3.
					nextTimeList += timeArray[moveLength] + ",";

					// Same layout as the text built in setChessBoardAndRemainDarkChessCount, with
					// the kept steps as the given steps and the replayed board and counts at the
					// end.
					nextInitialInformationWithMidBoard = this.initialChessBoard +  ",";
					nextInitialInformationWithMidBoard += this.initialRemainDarkChessCount + ",";
					nextInitialInformationWithMidBoard += this.firstColor + ",";
					nextInitialInformationWithMidBoard += trimEnd(nextStepList, ',').split(",").length +  ",";
					nextInitialInformationWithMidBoard += trimEnd(nextStepList, ',') + ",";					
					nextInitialInformationWithMidBoard += trimEnd(nextTimeList, ',').split(",").length +  ",";
					nextInitialInformationWithMidBoard += trimEnd(nextTimeList, ',') + ",";					
					nextInitialInformationWithMidBoard += nextJudgementCDC.getStrChessBoard() +  ",";
					nextInitialInformationWithMidBoard += nextJudgementCDC.getStrRemainDarkChessCount();

					// After an odd N the second color moves next, so the pair is swapped to put
					// the color to move at index 0, matching the whoseTurn = 0 set later.
					if(moveLength % 2 == 1) { String tempPlayerColor = nextPlayerColor[0]; nextPlayerColor[0] = nextPlayerColor[1]; nextPlayerColor[1] = tempPlayerColor; }
					// A replay that already yields a result refuses the undo.
					if(!tempJudgeResult.equals("")) isUndoSuccess = false;
				}
				//===========================================================================================================
				// 悔棋成功的話就執行以下步驟
				if (isUndoSuccess)
				{
					// The next Move or Open restarts the clock and shifts timeList because of this
					// flag.
					isWaitingUndoFirstPly = true;
					// 對局中直接悔棋也視為中止這一盤
					isWaitingReadData[whoseTurn] = false;
					// Recorded only while a game is active; the result, log and ending record
					// below follow the pattern in roomMain, except that GameResult carries no
					// winner field.
					setJudgeResult("Abort");
					//===========================================================================================================
					// 回應 Client 悔棋成功
					if (!socket.isInputShutdown()) sendData(socket, Undo, "1");

					//===========================================================================================================
					// 傳給 Client 第幾盤遊戲結果
					broadcastSend(GameResult, String.format("%d,%s", gameCount, judgeResult));
					// 將遊戲結局存成檔案
					saveToLogFile(judgeResult, "Abort");
					// 傳給 Client 棋譜最後面資料
					responseCount = 0;
					for (int i = 0; i < listPlayerInfo.size(); i++)
					{
						if (!listPlayerInfo.get(i).socket.isInputShutdown())
							sendData(listPlayerInfo.get(i).socket, GetBoardEndingRecord, boardEndingRecord);
					}
				
					//===========================================================================================================				
					try
					{
						// Same acknowledgement wait as at the end of a game in roomMain.
						lock.lock();		// 等到雙方玩家都回應，才可以繼續接下去的動作
						for (int i = 0; i < listPlayerInfo.size(); i++)
						{
							if (!listPlayerInfo.get(i).socket.isInputShutdown() && !isWaitingReadData[i])
								readData(listPlayerInfo.get(i).socket);
						}
					}
					finally
					{
						lock.unlock();
					}
					
					//==========================================================================================================
					// 依是否要求換色與悔棋後顏色是否相同，決定是否交換先後手玩家
					boolean isSwapColor = context.split(",")[1].equals("1");
					boolean isColorEqual = playerColor[whoseTurn].equals(nextPlayerColor[whoseTurn]);
					if((isSwapColor && isColorEqual) || (!isSwapColor && !isColorEqual))
					{
						PlayerInfo tempPlayerInfo = listPlayerInfo.get(0);
						listPlayerInfo.remove(tempPlayerInfo);
						listPlayerInfo.add(tempPlayerInfo);
					}

					//===========================================================================================================
					// 將所有資料歸零
					isWaitingReadData = new boolean[2];
					boardEndingRecord = "";
					judgeResult = "";
					whoIsWinner = -1;
					stepList = "";
					timeList = "";
					stepCount = 0;
					drawOfferCount = 0;
					whoseTurn = 0;
					
					//===========================================================================================================
					// 用暫存的新資料蓋過原本的資料
					judgementCDC = nextJudgementCDC;
					stepList = nextStepList;
					timeList = nextTimeList;
					stepCount = moveLength;
					initialInformationWithMidBoard = nextInitialInformationWithMidBoard;
					playerColor = nextPlayerColor;
				
					//===========================================================================================================
					// 傳給 Client 初始盤面資料
					responseCount = 0;
					// Clients get the restored position and GameStart again, as at the start of a
					// game.
					for (int i = 0; i < listPlayerInfo.size(); i++)
					{
						if (!listPlayerInfo.get(i).socket.isInputShutdown())
						{
							sendData(listPlayerInfo.get(i).socket, InitialBoard, initialInformationWithMidBoard);
							readData(listPlayerInfo.get(i).socket);
						}
					}
					// Because judgeResult is "" again, roomMain's inner loop keeps reading and
					// play resumes on the restored position.
					isWaitingNewBoard = false;		// 接受新盤面與開始新盤面

					//===========================================================================================================
					// 傳給 Client 比賽資料
					for (int i = 0; i < listPlayerInfo.size() && waitingResponseCount == 2; i++)
						sendData(listPlayerInfo.get(i).socket, GameStart, String.format("%s,%s,%s,%s,%d", listPlayerInfo.get(0).name, listPlayerInfo.get(0).playerKind, 
																							listPlayerInfo.get(1).name, listPlayerInfo.get(1).playerKind, i+1));
				
					//===========================================================================================================
					// 輪到 Client對戰
					whoseTurn = 0;
				}
				//===========================================================================================================
				// 悔棋失敗的話就回應 Client
				else
				{
					// A refused undo leaves the game running.
					if (!socket.isInputShutdown()) sendData(socket, Undo, "0");
				}
			}
			//===========================================================================================================
			// 其他不合法的命令
			else
			{
				// Unknown action numbers are thrown so the catch below records IllegalAction and
				// logs them.
				judgeResult = "IllegalAction";
				throw new Exception(">>  actionNum = " + actionNum + ",   " + context + "Unknown actionNum\n");
			}
		}
		// 發生 Exception 將判決結果設為 "IllegalAction" Exception 原因將紀錄在 Log 內
		catch (Exception exception)
		{
			setJudgeResult("IllegalAction");
			exception.printStackTrace();
			saveToErrorLog(exception);
		}
	}

    //===============================================依初始盤面資料設定棋盤與剩餘暗棋數====================================================
	private boolean setChessBoardAndRemainDarkChessCount(String[] setBoardResult)
	{
		// Builds a new JudgementCDC from the stored initial position, replays any given steps and
		// fills initialInformationWithMidBoard. Callers must have stepCount at 0, since replay
		// counts up from it. Returns false with the JudgementCDC result in setBoardResult[0] if
		// replay ends the game, or "Fail" if anything throws.
		try
		{
			String tempJudgeResult = "";
			judgementCDC = new JudgementCDC(String.format("%s,%s,%s,%s,%s", setSecond, plySecondLimit, groupPly, maxBoardRepetitionCount, maxNoEatFlipCount));
			judgementCDC.setInitChessBoard(initialChessBoard);
			judgementCDC.setRemainDarkChessCount(initialChessBoard, initialRemainDarkChessCount);

			// 依據中盤資料重新走所有過去步數
			if (Integer.parseInt(initialStepCount) > 0)
			{
				// Mid-game start: colors follow initialFirstColor and the lists are restored from
				// the given steps and stamps.
				firstColor = initialFirstColor;
				playerColor[0] = (initialFirstColor.equals("0"))? "Red" : "Black";
				playerColor[1] = (initialFirstColor.equals("0"))? "Black" : "Red";
				stepList = initialStepList;
				timeList = initialTimeList;
				
				String[] stepArray = trimEnd(this.stepList, ',').split(",");
				String[] initialTimeArray = trimEnd(this.initialTimeList, ',').split(",");
				// Replay stops at the first step that yields a result, and stepCount still counts
				// that step. Step i needs stamps i and i + 1, so a position given with steps but
				// no stamps throws here and returns "Fail".
				for(int i = 0; i < stepArray.length && tempJudgeResult.equals(""); i++)
				{
					tempJudgeResult = judgementCDC.getJudgeResult(stepArray[i], stepCount, i%2, playerColor[i%2], Long.parseLong(initialTimeArray[i]), Long.parseLong(initialTimeArray[i+1]));
					if (!tempJudgeResult.equals("")) DEBUG("tempJudgeResult = " + tempJudgeResult);
					stepCount++;
				}
				
				// Layout: initial board, counts, first color, step count, steps, stamp count,
				// stamps, then JudgementCDC's current board and counts.
				initialInformationWithMidBoard = this.initialChessBoard +  ",";
				initialInformationWithMidBoard += this.initialRemainDarkChessCount + ",";
				initialInformationWithMidBoard += this.initialFirstColor + ",";
				initialInformationWithMidBoard += trimEnd(this.initialStepList, ',').split(",").length +  ",";
				initialInformationWithMidBoard += trimEnd(this.initialStepList, ',') + ",";					
				initialInformationWithMidBoard += trimEnd(this.initialTimeList, ',').split(",").length +  ",";
				initialInformationWithMidBoard += trimEnd(this.initialTimeList, ',') + ",";					
				initialInformationWithMidBoard += judgementCDC.getStrChessBoard() +  ",";
				initialInformationWithMidBoard += judgementCDC.getStrRemainDarkChessCount();
			}
			else
			{
				// With no steps the given text is reused as it is, with the current board and
				// counts appended.
				initialInformationWithMidBoard = trimEnd(this.initialInformation, ',') + ",";
				initialInformationWithMidBoard += judgementCDC.getStrChessBoard() +  ",";
				initialInformationWithMidBoard += judgementCDC.getStrRemainDarkChessCount();
			}

			setBoardResult[0] = tempJudgeResult.equals("")? "Success" : tempJudgeResult;
			return tempJudgeResult.equals("");
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			saveToErrorLog(exception);
			setBoardResult[0] = "Fail";
			return false;
		}
	}

	// 若有新判斷結果過來，就將資料儲存到GameRoom裡面
	//======================================儲存判斷結果======================================
	private void setJudgeResult(String judgeResult)
	{
		// Records only the first result of a game that has started; the winner is asked from
		// JudgementCDC for the player to move and that player's color.
		if (!isWaitingNewBoard && !judgeResult.equals(""))
		{
			isWaitingNewBoard = true;
			this.judgeResult = judgeResult;
			// 依judgeResult判斷是誰贏
			whoIsWinner = judgementCDC.getWhoIsWinner(this.judgeResult, this.stepCount, this.whoseTurn, this.playerColor[this.whoseTurn]);
		}
	
		// A broken socket lowers the connected count even when no result is recorded; the room
		// closes once no player is left.
		if(judgeResult.equals("SocketBroken"))
		{
			waitingResponseCount--;
			if(waitingResponseCount == 0)
				finishGame();
		}
	}
	
	// 遊戲結束關閉Server端client的socket
	//======================================結束遊戲======================================
	private void finishGame()
	{
		// A failure closing one socket is printed and the rest are still closed before the timer
		// stops and the room is closed.
		for (int i = 0; i < listPlayerInfo.size(); i++)
		{
			try
			{
				listPlayerInfo.get(i).socket.shutdownOutput();
				listPlayerInfo.get(i).socket.shutdownInput();
				listPlayerInfo.get(i).socket.close();
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
			}
		}
		timer.cancel();
		super.closeRoom();
	}

	//=======================================讀取client傳過來的命令========================================
	private void readData(Socket socket)
	{
		// Blocks until one frame arrives: a 4-byte little-endian length, then that many bytes
		// holding the action number and UTF-16LE text. End of stream or an IOException leads to
		// SocketBroken instead of a command.
		try
		{   
			//===========================================================================================================
			// 讀取 Client 第一個封包大小(類型為 Int)
			Packet packet = new Packet(4);
			StateObject stateObject = new StateObject(socket, packet, 0);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(socket.getInputStream());

			int receiveLength = bufferedInputStream.read(stateObject.packet.data, 0, 4);
			stateObject.doneLength += receiveLength;
			// read may return fewer bytes than asked, so it loops until the buffer is full or the
			// stream ends with -1.
			while (stateObject.doneLength < stateObject.packet.dataLength && receiveLength > 0)
			{
				receiveLength = bufferedInputStream.read(stateObject.packet.data, stateObject.doneLength, stateObject.packet.dataLength - stateObject.doneLength);
				stateObject.doneLength += receiveLength;
			}

			//===========================================================================================================
			// 有正常接收才解析封包長度
			int packetLength = (receiveLength > 0)? byteArrayToInt(stateObject.packet.data, 0) : 0;
			
			//===========================================================================================================
			// 讀取 Client 第二個封包的內容
			packet = new Packet(packetLength);
			// packetLength is 0 when the length read hit end of stream.
			stateObject = new StateObject(socket, packet, 1);

			receiveLength = bufferedInputStream.read(stateObject.packet.data, 0, packetLength);
			stateObject.doneLength += receiveLength;
			while (stateObject.doneLength < stateObject.packet.dataLength && receiveLength > 0)
			{
				receiveLength = bufferedInputStream.read(stateObject.packet.data, stateObject.doneLength, stateObject.packet.dataLength - stateObject.doneLength);
				stateObject.doneLength += receiveLength;
			}

			//===========================================================================================================
			// 解析 Client 傳來的命令，判斷下一步要怎麼進行
			if (receiveLength > 0)
			{
				byte[] fullData = stateObject.packet.data;
				short actionNum = byteArrayToShort(fullData, 0);
				// Bytes 0 and 1 are the action number and the rest is text, two bytes per
				// character: e.g. a length of 6 carries a 2-character text.
				String context = new String(fullData, 2, fullData.length-2, StandardCharsets.UTF_16LE);
				analysisCommand(socket, actionNum, context);
			}
			// 若接收到的資料長度<=0就是對方客戶端已關閉連線
			else
			{
				display(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 關閉連線",
										super.getRoomId(), super.getRoomState(), listPlayerInfo.size(), socket.getRemoteSocketAddress()));
				try
				{
					lock.lock();
					// Shutting input marks this player so later sends, reads and broadcasts skip
					// it.
					socket.shutdownInput();
					setJudgeResult("SocketBroken");
				}
				finally
				{
					lock.unlock();
				}
			}
		}
		// 讀取時發生 IOException，視為中斷連線
		catch (IOException ioException)
		{
			display(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 中斷連線", 
									super.getRoomId(), super.getRoomState(), listPlayerInfo.size(), socket.getRemoteSocketAddress()));
			ioException.printStackTrace();
			try
			{
				lock.lock();
				// Handled the same way as a closed stream.
				setJudgeResult("SocketBroken");
				socket.shutdownInput();
			}
			catch (IOException exception2)
			{
				return;
			}
			finally
			{
				lock.unlock();
			}
		}	
	}

	//===================================將命令包成 Packet 傳送給 client===================================
	private void sendData(Socket socket, short actionNum, String context)
	{
		// Frames context as length, action number and text and writes them in one flush, e.g.
		// action 24 with "ab" gives 06 00 00 00, 18 00, 61 00 62 00. A failed write is only
		// printed; no result is recorded.
		DEBUG("\n------------------RoomCDC.SendData------------------");
		DEBUG("<<  actionNum = " + actionNum + ",   " + context);
		DEBUG("------------------RoomCDC.SendData------------------\n");
		
		// 組成封包：長度 + 命令 + 內容
		byte[] byteActionNum = shortToByteArray(actionNum);
		byte[] byteContext = context.getBytes(StandardCharsets.UTF_16LE);
		// The length counts the action number and the text, not the length field itself.
		byte[] dataLength = intToByteArray(byteActionNum.length + byteContext.length);
		byte[] fullData = new byte[dataLength.length + byteActionNum.length + byteContext.length];
		System.arraycopy(dataLength, 0, fullData, 0, dataLength.length);
		System.arraycopy(byteActionNum, 0, fullData, dataLength.length, byteActionNum.length);
		System.arraycopy(byteContext, 0, fullData, dataLength.length + byteActionNum.length, byteContext.length);

		try
		{
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
			bufferedOutputStream.write(fullData);
			bufferedOutputStream.flush();
		}
		// 發生 Exception 代表與 Client 失去聯繫，顯示中斷連線訊息
		catch (IOException ioException)
		{    
			display(String.format("roomId = %d, roomState = %s, playerCount = %d, playerIP = %s, 中斷連線", 
									super.getRoomId(), super.getRoomState(), listPlayerInfo.size(), socket.getRemoteSocketAddress()));
			ioException.printStackTrace();
		}
	}
	
	// 將資料包成 Packet 廣播給所有 client 
	//======================================廣播給所有(兩名玩家)====================================
	private void broadcastSend(short actionNum, String context)
	{
		// Skips players whose input has been shut down after a disconnect.
		for (PlayerInfo playerInfo : listPlayerInfo)
			if (!playerInfo.socket.isInputShutdown())
				sendData(playerInfo.socket, actionNum, context);
	}
	
	// 計時器：檢查目前玩家是否超時，與走棋處理共用 lock
	//======================================超時任務(計時器)======================================
	private class TimeTask extends TimerTask
	{
		/**
		 * Runs on the Timer thread; each run either ends the game on timeout or schedules a fresh
		 * task for the time left.
		 */
		public void run()
		{
			if (setSecond.equals("0"))	// 沒有限制時間就直接離開
			{
				timer.cancel();
				return;
			}

			try
			{
				lock.lock();
				long timeInterval;
				long timeStamp = new Date().getTime();
				long[] usedMilliSecond = judgementCDC.getUsedMilliSecond();
				// Charges the player to move with the time since the last accepted step, in the
				// array getUsedMilliSecond returns.
				usedMilliSecond[whoseTurn] += timeStamp - Long.parseLong(lastTimeStamp);	// 加上自上一步以來經過的時間
				// Timeout is reached when that total is at least setSecond * 1000 ms; after a
				// timeout no new task is scheduled.
				if (usedMilliSecond[whoseTurn] >= Integer.parseInt(setSecond)*1000)							// 若該玩家有超時就直接通知雙方Client結束遊戲
				{
					if (judgeResult.equals("") || judgeResult.equals("TimeOut"))
					{
						// The result, log and ending record are sent from here because roomMain
						// skips TimeOut; the GameResult message ends with 3 - whoIsWinner, e.g. 2
						// when whoIsWinner is 1.
						setJudgeResult("TimeOut");
						// 傳給 Client 第幾盤遊戲結果
						broadcastSend(GameResult, String.format("%d,%s,%d", gameCount, judgeResult, (2-whoIsWinner)+1));
						// 將遊戲結局存成檔案(正常輸贏、斷線)
						saveToLogFile(judgeResult, judgeResult.equals("SocketBroken")? "Socket" : "Normal");
						// 傳給 Client 棋譜最後面資料
						responseCount = 0;
						for (int i = 0; i < listPlayerInfo.size(); i++)
							if (!listPlayerInfo.get(i).socket.isInputShutdown())
								sendData(listPlayerInfo.get(i).socket, GetBoardEndingRecord, boardEndingRecord);
					}
				}
				else
				{
					// 尚未超時，依剩餘時間重新排程
					timeInterval = Integer.parseInt(setSecond)*1000 - (usedMilliSecond[whoseTurn] >= usedMilliSecond[1-whoseTurn]? usedMilliSecond[whoseTurn] : usedMilliSecond[1-whoseTurn]);
					// Remaining time is the limit minus the larger used total, e.g. 600 s with
					// 450000 and 200000 ms used gives 150000 ms.
					timeInterval = timeInterval < 0? 1 : timeInterval;		// 避免剩餘時間是負數，小於零時改為 1
					timer.cancel();
					timer = new Timer();									// 已取消的 Timer 不能再排程，所以要重新建立
					timer.schedule(new TimeTask(), timeInterval, Long.MAX_VALUE);
				}
			}
			finally
			{
				lock.unlock();
			}
		}
	}

	//======================================儲存對戰紀錄成資料檔======================================
	private void saveToLogFile(String judgeResult, String saveSituation)
	{
		// Writes the game record under JudgementCDCLog/yyyy/MM/dd, in a Socket or Abort subfolder
		// for those cases, and keeps the same text in boardEndingRecord. Draw results name index 0
		// and Abort names "null"; any other result names listPlayerInfo[whoIsWinner - 1], so
		// whoIsWinner must be 1 or 2 there.
		Date date = new Date();
		String folderName = "JudgementCDCLog/" + new SimpleDateFormat("yyyy/MM/dd").format(date);
		if (saveSituation.equals("Socket"))
			folderName += "/" + saveSituation;
		else if (saveSituation.equals("Abort"))
			folderName += "/" + saveSituation;
		// Log 檔名：房主 VS 客人 (時間)-(玩家(結果))_判定結果_儲存情況.txt
		String boardEndingRecordFileName = "";
		if (judgeResult.contains("Draw"))
			boardEndingRecordFileName = String.format("%s VS %s (%s)-(%s(Draw))_%s_%s.txt", hostName, guestName, 
					new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date), listPlayerInfo.get(0).name, judgeResult, saveSituation);
		else if (judgeResult.contains("Abort"))
			boardEndingRecordFileName = String.format("%s VS %s (%s)-(%s(Abort))_%s_%s.txt", hostName, guestName, 
					new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date), "null", judgeResult, saveSituation);
		else
			boardEndingRecordFileName = String.format("%s VS %s (%s)-(%s(Win))_%s_%s.txt", hostName, guestName, 
					new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date), listPlayerInfo.get(whoIsWinner-1).name, judgeResult, saveSituation);
		
		// 若沒有這個資料夾就建置起來
		File file = new File(folderName);
        // mkdirs creates every missing date level.
        if (!file.exists()) 
			file.mkdirs();
	
		StringBuilder boardEndingRecordStringBuilder = new StringBuilder();
		try (OutputStream outputStream = new FileOutputStream(folderName + "/" + boardEndingRecordFileName))
		{
			
			String rowOfBoardEndingRecord;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a MMM dd, yyyy", Locale.ENGLISH);
			
			// Header lines: start time, both players in their current order, and the given counts
			// with commas turned into spaces.
			rowOfBoardEndingRecord = String.format("* %s\n", simpleDateFormat.format(new Date(Long.parseLong(gameStartTimeStamp))));
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));		boardEndingRecordStringBuilder.append(rowOfBoardEndingRecord);
			rowOfBoardEndingRecord = String.format("* %s vs %s\n", listPlayerInfo.get(0).name, listPlayerInfo.get(1).name);
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));		boardEndingRecordStringBuilder.append(rowOfBoardEndingRecord);
			rowOfBoardEndingRecord = String.format("* %s\n", initialRemainDarkChessCount.replace(',', ' '));
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));		boardEndingRecordStringBuilder.append(rowOfBoardEndingRecord);
			
			String[] initialChessBoardArray = initialChessBoard.split(",");
			// The 32 board cells become 8 rows of 4 piece names from JudgementCDC.chessName.
			for (int i = 0; i < 32; i+=4)
			{
				initialChessBoardArray[i+0] = JudgementCDC.chessName[Integer.parseInt(initialChessBoardArray[i+0])] + "";
				initialChessBoardArray[i+1] = JudgementCDC.chessName[Integer.parseInt(initialChessBoardArray[i+1])] + "";
				initialChessBoardArray[i+2] = JudgementCDC.chessName[Integer.parseInt(initialChessBoardArray[i+2])] + "";
				initialChessBoardArray[i+3] = JudgementCDC.chessName[Integer.parseInt(initialChessBoardArray[i+3])] + "";
				rowOfBoardEndingRecord = String.format("* %s %s %s %s\n", initialChessBoardArray[i+0], initialChessBoardArray[i+1], initialChessBoardArray[i+2], initialChessBoardArray[i+3]);
				outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));		boardEndingRecordStringBuilder.append(rowOfBoardEndingRecord);
			}
	
			rowOfBoardEndingRecord = String.format("* first %s\n", firstColor);
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));	boardEndingRecordStringBuilder.append(rowOfBoardEndingRecord);
			
			int seconds = Integer.parseInt(setSecond);
			rowOfBoardEndingRecord = String.format("* time %d\n", seconds);
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));	boardEndingRecordStringBuilder.append(rowOfBoardEndingRecord);
			
			String[] stepArray = trimEnd(stepList, ',').split(",");
			// Steps are paired on numbered lines, e.g. 5 steps give "1. s0 s1", "2. s2 s3", "3.
			// s4". An empty stepList still splits into one empty item, giving "* 1. ".
			for (int i = 0, j = 1; i < stepArray.length; j++)
			{
				if (i+1 == stepArray.length)
				{
					rowOfBoardEndingRecord = String.format("* %d. %s\n", j, stepArray[i+0]);
					outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));	boardEndingRecordStringBuilder.append(rowOfBoardEndingRecord);
				}
				else
				{
					rowOfBoardEndingRecord = String.format("* %d. %s %s\n", j, stepArray[i+0], stepArray[i+1]);
					outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));	boardEndingRecordStringBuilder.append(rowOfBoardEndingRecord);
				}
				i += 2;
			}
			if (judgeResult.contains("Draw"))
				rowOfBoardEndingRecord = String.format("* %s %s Draw\n", judgeResult, listPlayerInfo.get(0).name);
			else if (judgeResult.contains("Abort"))
				rowOfBoardEndingRecord = String.format("* %s %s Abort\n", judgeResult, "null");
			else
				rowOfBoardEndingRecord = String.format("* %s %s Wins\n", judgeResult, listPlayerInfo.get(whoIsWinner-1).name);
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));	boardEndingRecordStringBuilder.append(rowOfBoardEndingRecord);
			
			rowOfBoardEndingRecord = "* Comment 0 0\n";
			outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));	boardEndingRecordStringBuilder.append(rowOfBoardEndingRecord);
			
			// Each stamp goes on its own line, numbered from 0.
			String[] timeArray = trimEnd(timeList, ',').split(",");
			for(int t = 0; t < timeArray.length; t++)
			{
				rowOfBoardEndingRecord = String.format("%d. %s\n", t, timeArray[t]);
				outputStream.write(rowOfBoardEndingRecord.getBytes(StandardCharsets.UTF_8));	boardEndingRecordStringBuilder.append(rowOfBoardEndingRecord);
			}
			
			// Clients receive this same text as the ending record.
			boardEndingRecord = boardEndingRecordStringBuilder.toString();
			outputStream.flush();
			outputStream.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	//===================資料型態轉換 Short 轉型為 byte[]========================
	private byte[] shortToByteArray(short shortNum)
	{
		// Low byte first, e.g. 24 gives {0x18, 0x00}.
		byte[] byteArray = new byte[2];
		byteArray[0] = (byte)shortNum;
		byteArray[1] = (byte)(shortNum >> 8);
		return byteArray;
	}

	//===================資料型態轉換 Int 轉型為 byte[]========================
	private byte[] intToByteArray(int intNum)
	{
		// Little-endian, matching byteArrayToInt: e.g. 300 gives {0x2C, 0x01, 0x00, 0x00}.
		byte[] byteArray = new byte[4];
		byteArray[0] = (byte)intNum;
		byteArray[1] = (byte)(intNum >> 8);
		byteArray[2] = (byte)(intNum >> 16);
		byteArray[3] = (byte)(intNum >> 24);
		return byteArray;
	}

	//===================資料型態轉換 byte[] to PacketActionNum========================
	private short byteArrayToShort(byte[] byteArray, int offset)
	{
		// The masks undo Java's sign extension of bytes, e.g. {0xFF, 0x00} gives 255 rather than
		// -1.
		return (short) (0x00FF & byteArray[offset] | 0xFF00 & byteArray[offset + 1] << 8);
	}

	//===================資料型態轉換 byte[] to DataLength========================
	private int byteArrayToInt(byte[] byteArray, int offset)
	{
		// Little-endian with each byte masked after shifting, e.g. {0x2C, 0x01, 0x00, 0x00} gives
		// 300.
		return 0xFFFFFF00 & (byteArray[offset + 3] << 24) | 0x00FF0000 & (byteArray[offset + 2] << 16) | 0x0000FF00 & (byteArray[offset + 1] << 8) | 0x000000FF & byteArray[offset];
	}

	//===================將字串尾端有character則去除========================
	private String trimEnd(String targetString, char targetChar)
	{
		// Drops every trailing targetChar, not just one: e.g. "a,b,," gives "a,b"; an empty
		// string, or one made only of targetChar, gives "".
		String resultString = "";
		for(int i = targetString.length()-1; i >= 0; i--)
		{
			if(targetString.charAt(i) != targetChar)
			{
				resultString = targetString.substring(0, i+1);
				break;
			}
		}
		return resultString;
	}

	//=======================訊息顯示用====================
	private static void display(String message)
	{
		// Both helpers print straight to standard output with no level switch.
		System.out.println(message);
	}

	private static void DEBUG(String message)
	{
		System.out.println(message);
	}

	//=================有錯誤就印出在目錄底下RoomCDCErrorLog/Date_RoomCDCErrorLog.txt=================
	private static void saveToErrorLog(Exception outerException)
	{
		// Appends the exception and one line per stack frame, as class.method and line number, to
		// a file named by the day under RoomCDCErrorLog, so one file gathers a day's errors; a
		// failed write is only printed.
		Date date = new Date();
		String folderName = "RoomCDCErrorLog";
		String fileName = new SimpleDateFormat("yyyy_MM_dd").format(date) + "_" + "RoomCDCErrorLog" + ".txt";
		
		String message = new SimpleDateFormat("HH:mm:ss").format(date) + ", " + " ";
		message += outerException.toString() + "\n\t";
		
		StackTraceElement[] stackTraceElements = outerException.getStackTrace();
		for (int i = 0; i < stackTraceElements.length; i++)
		{
			message += stackTraceElements[i].getClassName() + "." + stackTraceElements[i].getMethodName();
			message += "(Line: " + stackTraceElements[i].getLineNumber() + ")\n\t";
		}
		message += "\n";
		
		// 若沒有這個資料夾就建置起來
		File file = new File(folderName);
		// mkdir is enough because the folder is a single level.
		if (!file.exists())
			file.mkdir();
		
		try (OutputStream outputStream = new FileOutputStream(folderName + "/" + fileName, true))
		{
			outputStream.write(message.getBytes(StandardCharsets.UTF_8));
			outputStream.flush();
			outputStream.close();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
