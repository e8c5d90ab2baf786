package com.PacketAndStateObjectDLL;

import java.net.Socket;

/**
 * Stand-in for the game server's StateObject (the server is not part of this project):
 * the packet being read from a socket and how many of its bytes have been read.
 */
public class StateObject
{
	public Packet packet;
	public int doneLength;

	public StateObject(Socket socket, Packet packet, int state)
	{
		this.packet = packet;
		this.doneLength = 0;
	}
}
