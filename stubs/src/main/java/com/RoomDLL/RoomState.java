package com.RoomDLL;

/**
 * Stand-in for the game server's RoomState (the server is not part of this project).
 */
public class RoomState
{
	public enum roomState
	{
		Waiting, Playing, Closed
	}
}
