// Stand-in for Minecraft's AbstractClientPlayer (not the real game code): a player seen by the client, with a skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
	private static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(null, null, null, PlayerModelType.WIDE, true);

	protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
		super(level, profile);
	}

	/** The default wide skin. */
	public PlayerSkin getSkin() { return DEFAULT_SKIN; }
}
