package com.RoomDLL;

import com.PlayerInfoDLL.PlayerInfo;

/**
 * Stand-in for the game server's GameRoom (the server is not part of this project):
 * a room's id and state; gameReady runs the room's match on a thread of its own.
 */
public abstract class GameRoom
{
	private int roomId;
	private RoomState.roomState roomState;

	public GameRoom(int roomId, RoomState.roomState roomState)
	{
		this.roomId = roomId;
		this.roomState = roomState;
	}

	public int getRoomId()
	{
		return roomId;
	}

	public RoomState.roomState getRoomState()
	{
		return roomState;
	}

	protected boolean gameReady()
	{
		roomState = RoomState.roomState.Playing;
		new Thread(this::roomMain).start();
		return true;
	}

	protected void closeRoom()
	{
		roomState = RoomState.roomState.Closed;
	}

	protected abstract void roomMain();

	protected abstract boolean addPlayer(PlayerInfo playerInfo);
}
