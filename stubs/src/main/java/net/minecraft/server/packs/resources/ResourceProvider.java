// Stand-in for Minecraft's ResourceProvider (not the real game code): finds a resource by id.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public interface ResourceProvider {
	Optional<Resource> getResource(Identifier id);
}
