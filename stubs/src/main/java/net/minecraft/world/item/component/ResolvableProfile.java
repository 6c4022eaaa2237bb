// Stand-in for Minecraft's ResolvableProfile (not the real game code): a player-head profile, possibly only a name.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public class ResolvableProfile {
	private final GameProfile profile;

	private ResolvableProfile(GameProfile profile) { this.profile = profile; }

	public static ResolvableProfile createUnresolved(String name) {
		return new ResolvableProfile(new GameProfile(new UUID(0L, 0L), name));
	}

	// host:
	public static ResolvableProfile createResolved(GameProfile profile) { return new ResolvableProfile(profile); }

	public GameProfile partialProfile() { return profile; }

	@Override
	public boolean equals(Object o) {
		return o instanceof ResolvableProfile p && p.profile.id().equals(profile.id()) && p.profile.name().equals(profile.name());
	}

	@Override
	public int hashCode() { return profile.name().hashCode(); }
}
