// Stand-in for Minecraft's ClientPacketListener (not the real game code): the connection's tab list, and the commands and chat lines sent, recorded and printed.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;

public class ClientPacketListener {
	// host: runs a client command (Fabric's), true when it was one; such a command does not reach the server.
	public static Predicate<String> clientCommands = command -> false;
	// host: the tab list by player name; the host fills it.
	public final Map<String, PlayerInfo> players = new LinkedHashMap<>();
	// host: what was sent to the server ("/command" or chat text), in order.
	public final List<String> sent = new ArrayList<>();

	public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }

	public PlayerInfo getPlayerInfo(String name) { return players.get(name); }

	/** A command without its slash: a client command runs here; else ALLOW_COMMAND may stop it, MODIFY_COMMAND may change it, COMMAND hears it, and it is sent. */
	public void sendCommand(String command) {
		if (clientCommands.test(command)) return;
		for (ClientSendMessageEvents.AllowCommand allow : ClientSendMessageEvents.ALLOW_COMMAND.listeners()) {
			// No COMMAND_CANCELED fires here, unlike Fabric API.
			if (!allow.allowSendCommandMessage(command)) return;
		}
		for (ClientSendMessageEvents.ModifyCommand modify : ClientSendMessageEvents.MODIFY_COMMAND.listeners()) command = modify.modifySendCommandMessage(command);
		for (ClientSendMessageEvents.Command listener : ClientSendMessageEvents.COMMAND.listeners()) listener.onSendCommandMessage(command);
		send(new ServerboundChatCommandPacket(command));
		sent.add("/" + command);
		Minecraft.out.accept("[envoyé au serveur] /" + command);
	}

	/** Every packet the client sends goes through here; the stand-in has no server, so nothing more happens to it. */
	public void send(Packet<?> packet) {
	}

	// host: a chat line the player sends; MODIFY_CHAT may change it.
	public void sendChat(String message) {
		// Only MODIFY_CHAT runs here; Fabric API also fires ALLOW_CHAT and CHAT.
		for (ClientSendMessageEvents.ModifyChat modify : ClientSendMessageEvents.MODIFY_CHAT.listeners()) message = modify.modifySendChatMessage(message);
		send(new ServerboundChatPacket(message));
		sent.add(message);
		Minecraft.out.accept("[envoyé au serveur] " + message);
	}
}
