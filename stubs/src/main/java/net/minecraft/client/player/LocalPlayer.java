// Stand-in for Minecraft's LocalPlayer (not the real game code): the player of this client, with its connection; messages go to the HUD, sounds are recorded and printed.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
	public final ClientPacketListener connection;

	public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
		super(level, profile);
		this.connection = connection;
	}

	/** Sneaking follows the sneak key. */
	public boolean isShiftKeyDown() {
		return Minecraft.getInstance().options.keyShift.isDown();
	}

	public boolean isSpectator() {
		return gameMode() == GameType.SPECTATOR;
	}

	/** The arm swings and the server is told. */
	@Override
	public void swing(InteractionHand hand) {
		super.swing(hand);
		connection.send(new ServerboundSwingPacket(hand));
	}

	/** Drops one of the held items, or the whole stack; true if something was dropped. */
	public boolean drop(boolean fullStack) {
		ItemStack held = getInventory().getSelectedItem();
		if (held.isEmpty()) return false;
		// Only splits off and prints the dropped items; Minecraft also sends the drop to the
		// server.
		Minecraft.out.accept("[objet lâché] " + held.split(fullStack ? held.getCount() : 1));
		return true;
	}

	/** A message in the chat, for this player only. */
	public void sendSystemMessage(Component message) {
		Minecraft.getInstance().gui.hud.getChat().addMessage(message);
	}

	/** A message in the action bar. */
	public void sendOverlayMessage(Component message) {
		Minecraft.getInstance().gui.hud.setOverlayMessage(message, false);
	}

	/** Played where the player stands, heard only by this client. */
	public void playSound(SoundEvent sound, float volume, float pitch) {
		level().playLocalSound(getX(), getY(), getZ(), sound, SoundSource.PLAYERS, volume, pitch, false);
		Minecraft.out.accept("[son] " + sound + " volume " + volume + " hauteur " + pitch);
	}
}
