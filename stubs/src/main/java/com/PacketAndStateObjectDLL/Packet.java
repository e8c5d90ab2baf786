package com.PacketAndStateObjectDLL;

/**
 * Stand-in for the game server's Packet (the server is not part of this project):
 * a buffer of dataLength bytes that RoomCDC.readData fills.
 */
public class Packet
{
	public byte[] data;
	public int dataLength;

	public Packet(int dataLength)
	{
		this.dataLength = dataLength;
		this.data = new byte[dataLength];
	}
}
