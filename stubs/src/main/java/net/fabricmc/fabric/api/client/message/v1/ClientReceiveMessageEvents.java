// Stand-in for Fabric API's ClientReceiveMessageEvents (not the real library code): game and chat messages received.
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;
import java.time.Instant;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

/**
 * Omits Fabric API's GAME_CANCELED and CHAT_CANCELED events, which fire there when an ALLOW
 * listener hides a message.
 */
public final class ClientReceiveMessageEvents {
	public static final Event<Game> GAME = new Event<>();
	public static final Event<Chat> CHAT = new Event<>();
	public static final Event<ModifyGame> MODIFY_GAME = new Event<>();
	// host: a listener returning false hides the message (GAME or CHAT is then not fired).
	public static final Event<AllowGame> ALLOW_GAME = new Event<>();
	public static final Event<AllowChat> ALLOW_CHAT = new Event<>();

	private ClientReceiveMessageEvents() {}

	@FunctionalInterface
	public interface Game {
		void onReceiveGameMessage(Component message, boolean overlay);
	}

	@FunctionalInterface
	public interface ModifyGame {
		Component modifyReceivedGameMessage(Component message, boolean overlay);
	}

	@FunctionalInterface
	public interface Chat {
		void onReceiveChatMessage(Component message, PlayerChatMessage signedMessage, GameProfile sender, ChatType.Bound params, Instant receptionTimestamp);
	}

	@FunctionalInterface
	public interface AllowGame {
		boolean allowReceiveGameMessage(Component message, boolean overlay);
	}

	@FunctionalInterface
	public interface AllowChat {
		boolean allowReceiveChatMessage(Component message, PlayerChatMessage signedMessage, GameProfile sender, ChatType.Bound params, Instant receptionTimestamp);
	}
}
