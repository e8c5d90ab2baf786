/*
 * Runs RoomCDC end to end over loopback TCP: each test opens a ServerSocket on a free port,
 * connects Client objects and hands the accepted sockets to the room as players. Packets are a
 * little-endian length, a two-byte action number and UTF-16LE text. The helpers follow the room's
 * order: openRoom sets the board before adding the guest, startGame answers the initial board,
 * moveToBoth checks broadcasts, endGame acknowledges result and record, and finishMatch waits for
 * the closing packet. Some tests also look for record files saved under today's date.
 */
package com.EvteNia;

import com.PlayerInfoDLL.PlayerInfo;
import com.RoomDLL.RoomState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class RoomCDCTest
{
	/**
	 * Changing the trailing "2,0,0" to "0,0,0" makes roomSetBoard report a step-count and
	 * first-color mismatch.
	 */
	static final String OpeningBoard = "8,".repeat(32) + "1,2,2,2,2,2,5,1,2,2,2,2,2,5,2,0,0";
	// 紅車 a1、黑卒 b3，紅方先走 a1-a2 之後輪到黑方
	static final String MidBoard = "4,0,0,0,0,0,0,0,0,15," + "0,".repeat(36) + "0,1,a1-a2,2,1000,1000";
	/**
	 * MidBoard's cells after a1-a2: the 4 moves from index 0 (a1) to index 4 (a2), and the 15
	 * stays at index 9 (b3).
	 */
	static final String BoardAfterFirstStep = "0,0,0,0,4,0,0,0,0,15" + ",0".repeat(36);

	private ServerSocket serverSocket;
	private RoomCDC roomCDC;
	private Client host, guest;

	// 測試用 Client：收到房間的回應後才送下一個封包
	static class Client
	{
		Socket socket;
		DataInputStream inputStream;

		Client(int port) throws IOException
		{
			socket = new Socket("localhost", port);
			// The ten-second read timeout makes a missing packet fail with an exception instead of
			// hanging the test.
			socket.setSoTimeout(10000);
			inputStream = new DataInputStream(socket.getInputStream());
		}

		void send(int actionNum, String context) throws IOException
		{
			byte[] byteContext = context.getBytes(StandardCharsets.UTF_16LE);
			ByteBuffer byteBuffer = ByteBuffer.allocate(6 + byteContext.length).order(ByteOrder.LITTLE_ENDIAN);
			// The length prefix counts the two-byte action number plus the payload but not itself:
			// context "1" is 2 UTF-16LE bytes, so the prefix is 4 and 8 bytes are written.
			byteBuffer.putInt(2 + byteContext.length).putShort((short)actionNum).put(byteContext);
			socket.getOutputStream().write(byteBuffer.array());
		}

		String expect(int actionNum) throws IOException
		{
			byte[] byteLength = new byte[4];
			inputStream.readFully(byteLength);
			// readFully takes exactly the announced length and throws EOFException if the room
			// closes the socket first.
			byte[] fullData = new byte[ByteBuffer.wrap(byteLength).order(ByteOrder.LITTLE_ENDIAN).getInt()];
			inputStream.readFully(fullData);
			assertEquals(actionNum, ByteBuffer.wrap(fullData).order(ByteOrder.LITTLE_ENDIAN).getShort());
			return new String(fullData, 2, fullData.length - 2, StandardCharsets.UTF_16LE);
		}
	}

	// 如範例主機：房主連線、開房、設定盤面，客人連線後加入並開始比賽
	private void openRoom(String roomInfo, String boardInfo, String guestPlayerKind) throws IOException
	{
		// Port 0 lets the system choose a free port.
		serverSocket = new ServerSocket(0);
		// The client connects before accept is called; the connection waits in the backlog, so the
		// accept below returns it.
		host = new Client(serverSocket.getLocalPort());
		roomCDC = new RoomCDC(1, RoomState.roomState.Waiting, roomInfo, new PlayerInfo("host", roomInfo.split(",")[2], serverSocket.accept()));
		assertTrue(roomCDC.roomSetBoard(boardInfo, new String[] {""}));
		guest = new Client(serverSocket.getLocalPort());
		// Adding the guest starts the game, so the initial board packet 22 comes next.
		assertTrue(roomCDC.addPlayer(new PlayerInfo("guest", guestPlayerKind, serverSocket.accept())));
	}

	// 依房間的玩家順序回應初始盤面，回傳先手收到的盤面
	private String startGame(Client first, Client second, String gameStart) throws IOException
	{
		// Both players must get the same initial board and answer it with 1; packet 23 then
		// carries the same text, ending 1 for the first player and 2 for the second.
		String initialBoard = first.expect(22);
		first.send(22, "1");
		assertEquals(initialBoard, second.expect(22));
		second.send(22, "1");
		assertEquals(gameStart + ",1", first.expect(23));
		assertEquals(gameStart + ",2", second.expect(23));
		return initialBoard;
	}

	private void moveToBoth(Client mover, int actionNum, String context, String broadcastPattern) throws IOException
	{
		mover.send(actionNum, context);
		// Timing fields vary, so the broadcast is matched as a regular expression; the mover gets
		// it too.
		assertTrue(host.expect(actionNum).matches(broadcastPattern));
		assertTrue(guest.expect(actionNum).matches(broadcastPattern));
	}

	private String endGame(String gameResult) throws IOException
	{
		assertEquals(gameResult, host.expect(26));
		assertEquals(gameResult, guest.expect(26));
		// Both players get the same ending record, and both acknowledge it with 1 before the next
		// game's board or the closing packet 28 is expected.
		String boardEndingRecord = host.expect(27);
		assertEquals(boardEndingRecord, guest.expect(27));
		host.send(27, "1");
		guest.send(27, "1");
		return boardEndingRecord;
	}

	private void finishMatch() throws IOException
	{
		host.expect(28);
		guest.expect(28);
		// read returns -1 only at end of stream, showing the room has closed the host's
		// connection.
		assertEquals(-1, host.socket.getInputStream().read());
	}

	/**
	 * Set one second early so record files from this run still count if the file system rounds
	 * lastModified down.
	 */
	private static final long TestStartTime = System.currentTimeMillis() - 1000;

	private static boolean isRecordSaved(String folder, String namePart)
	{
		// A missing directory makes listFiles return null, which the loop treats as no record.
		File[] files = new File("JudgementCDCLog/" + new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + folder).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].getName().contains(namePart) && files[i].lastModified() >= TestStartTime) return true;
		return false;
	}

	@AfterEach
	void closeAll() throws IOException
	{
		// Closing every socket after each test keeps connections and ports from outliving it.
		for (Client client : new Client[] {host, guest})
			if (client != null) client.socket.close();
		if (serverSocket != null) serverSocket.close();
	}

	@Test
	void exampleHostStartsTheMatch() throws Exception
	{
		int port;
		// The port is found by opening and closing a ServerSocket on port 0, so LocalServer can
		// listen on it.
		try (ServerSocket freePort = new ServerSocket(0)) { port = freePort.getLocalPort(); }
		File output = new File("LocalServer.out");
		// LocalServer runs in a separate JVM from the classes directory; its output goes to
		// LocalServer.out for the checks below.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "classes",
				"com.RoomDLL.LocalServer", "" + port, "CDC,host,1,0,1,0,0,600,10,10,3,60", "guest", "1").redirectErrorStream(true).redirectOutput(output).start();
		// The child JVM needs time to start listening, so connecting is retried every 100 ms, and
		// the 101st refusal is rethrown.
		for (int i = 0; host == null; i++)
		{
			try { host = new Client(port); }
			catch (IOException ioException) { if (i == 100) throw ioException; Thread.sleep(100); }
		}
		guest = new Client(port);
		assertTrue(startGame(host, guest, "host,1,guest,1").startsWith(OpeningBoard + ","));
		// Closing both connections ends the match; LocalServer exits with 0 once its room reaches
		// Closed after a successful addPlayer.
		host.socket.close();
		guest.socket.close();
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertTrue(printed.startsWith("RoomCDC version " + new RoomCDCProperty().getRoomCDCVersion()));
		assertTrue(printed.contains("roomSetBoard: Success") && printed.contains("addPlayer: true"));
	}

	@Test
	void roomInfoAndSetBoardAnswers()
	{
		String roomInfo = "CDC,host,1,1,3,0,1,600,10,10,3,60";
		RoomCDC room = new RoomCDC(7, RoomState.roomState.Waiting, roomInfo, new PlayerInfo("host", "1", null));
		// getRoomInfo puts the room id in place of the leading "CDC": here
		// "7,host,1,1,3,0,1,600,10,10,3,60".
		assertEquals("7" + roomInfo.substring(3), room.getRoomInfo());
		assertEquals("CDC", room.getGameType());

		String[][] boardAndAnswer = {
			{OpeningBoard, "Success"},
			{MidBoard, "Success"},
			{"", "Local Server doesn't provide"},
			{MidBoard.replace(",2,1000,1000", ",1,1000"), "moveLength and timeLength does not match"},
			{MidBoard.replace("0,1,a1-a2", "2,1,a1-a2"), "StepCount and FirstColor does not match"},
			{OpeningBoard.replace("2,0,0", "0,0,0"), "StepCount and FirstColor does not match"},
			{MidBoard.replace("a1-a2", "a1-a3"), "IllegalAction"},
		};
		for (String[] each : boardAndAnswer)
		{
			String[] setBoardResult = new String[] {""};
			// A fresh room per case, so an accepted board cannot affect the next one; a null host
			// socket is enough because no player is added.
			room = new RoomCDC(1, RoomState.roomState.Waiting, roomInfo, new PlayerInfo("host", "1", null));
			assertEquals(each[1].equals("Success"), room.roomSetBoard(each[0], setBoardResult));
			assertEquals(each[1], setBoardResult[0]);
		}
	}

	@Test
	void addPlayerRefusesTheHostsNameAndAFullRoom() throws IOException
	{
		serverSocket = new ServerSocket(0);
		host = new Client(serverSocket.getLocalPort());
		roomCDC = new RoomCDC(1, RoomState.roomState.Waiting, "CDC,host,1,0,1,0,0,600,10,10,3,60", new PlayerInfo("host", "1", serverSocket.accept()));
		assertTrue(roomCDC.roomSetBoard(OpeningBoard, new String[] {""}));
		// A guest with the host's name is refused, and so is a third player once the room is full.
		assertFalse(roomCDC.addPlayer(new PlayerInfo("host", "1", null)));
		guest = new Client(serverSocket.getLocalPort());
		assertTrue(roomCDC.addPlayer(new PlayerInfo("guest", "1", serverSocket.accept())));
		assertFalse(roomCDC.addPlayer(new PlayerInfo("third", "1", null)));
		host.expect(22);
	}

	@Test
	void gameFromMidBoardEndsByNoMove() throws IOException
	{
		openRoom("CDC,host,1,1,1,0,0,600,10,10,3,60", MidBoard, "1");
		// The host's board ends with MidBoard's trailing fields and then BoardAfterFirstStep,
		// since a1-a2 is already played.
		assertTrue(startGame(host, guest, "host,1,guest,1").endsWith(",a1-a2,2,1000,1000," + BoardAfterFirstStep));
		moveToBoth(guest, 24, "b3-b2", "b3-b2,2,2,1,\\d+,\\d+,0");
		// a2-b2 takes Black's only piece, so the game ends NoMove with the host as winner.
		moveToBoth(host, 24, "a2-b2", "a2-b2,0,3,2,\\d+,\\d+,1");
		String boardEndingRecord = endGame("1,NoMove,2");
		assertTrue(boardEndingRecord.contains("* 1. a1-a2 b3-b2\n* 2. a2-b2\n* NoMove host Wins\n"));
		finishMatch();
		assertTrue(isRecordSaved("", "(host(Win))_NoMove_Normal"));
	}

	@Test
	void matchOfTwoGamesGuestFirstThenSwapped() throws IOException
	{
		openRoom("CDC,host,1,0,2,2,1,600,10,10,3,60", OpeningBoard, "1");
		startGame(guest, host, "guest,1,host,1");
		// Request 31 from the guest is answered 0 here.
		guest.send(31, "");
		assertEquals("0", guest.expect(31));
		moveToBoth(guest, 25, "a1", "a1\\([KGMRNCPkgmrncp]\\),0,1,2,\\d+,\\d+,0");
		// Flipping the already revealed a1 again ends game one as IllegalAction carrying "a1".
		host.send(25, "a1");
		endGame("1,IllegalAction,a1,2");

		startGame(host, guest, "host,1,guest,1");
		moveToBoth(host, 25, "b2", "b2\\(.\\),0,1,2,\\d+,\\d+,0");
		// Packet 33 from the guest ends game two as IllegalAction without move text; two games
		// finish the match.
		guest.send(33, "");
		endGame("2,IllegalAction,2");
		finishMatch();
	}

	@Test
	void drawOfferIsRefusedAndResignLoses() throws IOException
	{
		openRoom("CDC,host,1,1,1,0,0,600,10,10,3,60", MidBoard, "1");
		startGame(host, guest, "host,1,guest,1");
		// The draw offer is answered 0 and play goes on.
		guest.send(30, "");
		assertEquals("0", guest.expect(30));
		moveToBoth(guest, 24, "b3-b4", "b3-b4,.*,0");
		host.send(29, "");
		assertTrue(endGame("1,Resign,1").contains("* Resign guest Wins\n"));
		finishMatch();
	}

	@Test
	void abortThenUndoReplaysAndPlayGoesOn() throws IOException
	{
		openRoom("CDC,host,1,1,1,0,0,600,10,10,3,60", MidBoard, "1");
		startGame(host, guest, "host,1,guest,1");
		moveToBoth(guest, 24, "b3-b4", "b3-b4,.*,0");
		// Request 32 with "0,0" is refused with 0; after 31 is answered 1, "1,0" is accepted and
		// ends the game as Abort.
		host.send(32, "0,0");
		assertEquals("0", host.expect(32));
		host.send(31, "");
		assertEquals("1", host.expect(31));
		host.send(32, "1,0");
		assertEquals("1", host.expect(32));
		assertTrue(endGame("1,Abort").contains("* Abort null Abort\n"));
		assertTrue(isRecordSaved("/Abort", "(null(Abort))_Abort_Abort"));

		// 悔棋回到第 1 步，黑方(客人)保持黑色並先走
		assertTrue(startGame(guest, host, "guest,1,host,1").endsWith(BoardAfterFirstStep));
		moveToBoth(guest, 24, "b3-b2", "b3-b2,.*,0");

		// 對局中直接悔棋，同樣以中止結束這一盤後繼續
		host.send(32, "1,0");
		assertEquals("1", host.expect(32));
		assertTrue(endGame("1,Abort").contains("* Abort null Abort\n"));
		assertTrue(startGame(guest, host, "guest,1,host,1").endsWith(BoardAfterFirstStep));
		moveToBoth(guest, 24, "b3-b2", "b3-b2,.*,0");
		moveToBoth(host, 24, "a2-b2", "a2-b2,.*,1");
		endGame("1,NoMove,1");
		finishMatch();
	}

	@Test
	void timeOutEndsTheGame() throws IOException
	{
		// A time field of 1 instead of 600 lets the host's clock run out while the test only
		// waits, bounded by the read timeout.
		openRoom("CDC,host,1,1,1,0,0,1,10,10,3,60", MidBoard, "1");
		startGame(host, guest, "host,1,guest,1");
		moveToBoth(guest, 24, "b3-b4", "b3-b4,.*,0");
		assertTrue(endGame("1,TimeOut,1").contains("* TimeOut guest Wins\n"));
		finishMatch();
	}

	@Test
	void closedConnectionLosesAndClosesTheRoom() throws Exception
	{
		openRoom("CDC,host,1,1,2,0,0,600,10,10,3,60", MidBoard, "1");
		startGame(host, guest, "host,1,guest,1");
		// Closing the guest's socket mid-game ends it as SocketBroken, and only the host receives
		// what follows.
		guest.socket.close();
		assertEquals("1,SocketBroken,2", host.expect(26));
		host.expect(27);
		host.send(27, "1");
		host.expect(28);
		assertEquals(-1, host.socket.getInputStream().read());
		// The room closes on its own thread, so its state is polled up to 50 times, 100 ms apart.
		for (int i = 0; i < 50 && roomCDC.getRoomState() != RoomState.roomState.Closed; i++) Thread.sleep(100);
		assertEquals(RoomState.roomState.Closed, roomCDC.getRoomState());
		assertTrue(isRecordSaved("/Socket", "(host(Win))_SocketBroken_Socket"));
	}
}
