// Stand-in for Fabric API's ClientSendMessageEvents (not the real library code): chat lines and commands the player sends.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
	public static final Event<AllowCommand> ALLOW_COMMAND = new Event<>();
	public static final Event<Command> COMMAND = new Event<>();
	// host: fired after ALLOW_COMMAND (and before COMMAND); each listener gets the previous one's result, the last one is sent.
	public static final Event<ModifyChat> MODIFY_CHAT = new Event<>();
	public static final Event<ModifyCommand> MODIFY_COMMAND = new Event<>();

	private ClientSendMessageEvents() {}

	@FunctionalInterface
	public interface AllowCommand {
		boolean allowSendCommandMessage(String command);
	}

	@FunctionalInterface
	public interface Command {
		void onSendCommandMessage(String command);
	}

	@FunctionalInterface
	public interface ModifyChat {
		String modifySendChatMessage(String message);
	}

	@FunctionalInterface
	public interface ModifyCommand {
		String modifySendCommandMessage(String command);
	}
}
