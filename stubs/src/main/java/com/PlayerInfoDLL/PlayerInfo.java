package com.PlayerInfoDLL;

import java.net.Socket;

/**
 * Stand-in for the game server's PlayerInfo (the server is not part of this project):
 * a player's name, kind ("1" may resign and abort) and connected socket.
 */
public class PlayerInfo
{
	public String name;
	public String playerKind;
	public Socket socket;

	public PlayerInfo(String name, String playerKind, Socket socket)
	{
		this.name = name;
		this.playerKind = playerKind;
		this.socket = socket;
	}
}
