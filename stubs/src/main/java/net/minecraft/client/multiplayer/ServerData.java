// Stand-in for Minecraft's ServerData (not the real game code): the server joined, by name and address.
package net.minecraft.client.multiplayer;

public class ServerData {
	public String name;
	public String ip;

	public ServerData(String name, String ip) {
		this.name = name;
		this.ip = ip;
	}
}
