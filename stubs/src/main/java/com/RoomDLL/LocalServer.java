package com.RoomDLL;

import com.EvteNia.RoomCDC;
import com.EvteNia.RoomCDCProperty;
import com.PlayerInfoDLL.PlayerInfo;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Example host, a stand-in for the game server (not part of this project): opens one RoomCDC on a port,
 * hands it its board and its two players, and leaves the match to the room.
 * Arguments: port roomInfo guestName guestPlayerKind [boardInfoFile]
 */
public class LocalServer
{
	public static void main(String[] args) throws Exception
	{
		System.out.println("RoomCDC version " + new RoomCDCProperty().getRoomCDCVersion());
		String[] roomInfo = args[1].split(",");
		// 沒有指定中盤檔案時使用開局盤面
		String boardInfo = (args.length > 4)? new String(Files.readAllBytes(Paths.get(args[4])), StandardCharsets.UTF_8).trim()
											: "8,".repeat(32) + "1,2,2,2,2,2,5,1,2,2,2,2,2,5,2,0,0";

		ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Waiting for the host player on port " + args[0]);
		GameRoom gameRoom = new RoomCDC(1, RoomState.roomState.Waiting, args[1], new PlayerInfo(roomInfo[1], roomInfo[2], serverSocket.accept()));

		String[] setBoardResult = new String[] {""};
		boolean isSetBoardSuccess = ((RoomCDC)gameRoom).roomSetBoard(boardInfo, setBoardResult);
		System.out.println("roomSetBoard: " + setBoardResult[0]);
		if (!isSetBoardSuccess)
		{
			System.out.println("The board is refused");
			System.exit(1);
		}

		System.out.println("Waiting for the guest player");
		boolean isAddPlayerSuccess = gameRoom.addPlayer(new PlayerInfo(args[2], args[3], serverSocket.accept()));
		System.out.println("addPlayer: " + isAddPlayerSuccess);
		serverSocket.close();

		// 房間關閉後結束
		while (isAddPlayerSuccess && gameRoom.getRoomState() != RoomState.roomState.Closed)
			Thread.sleep(200);
		System.exit(isAddPlayerSuccess? 0 : 1);
	}
}
