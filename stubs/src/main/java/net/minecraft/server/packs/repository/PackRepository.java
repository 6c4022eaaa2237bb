// Stand-in for Minecraft's PackRepository (not the real game code): the resource packs the player selected, in priority order (last wins).
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.PackResources;

public class PackRepository {
	private final List<PackResources> selected = new ArrayList<>();

	// host: selects a pack on top of those already selected.
	public void select(PackResources pack) {
		selected.add(pack);
	}

	/** The selected packs, opened, lowest priority first (a Mixin target: PackOrderMixin reorders the result). */
	public List<PackResources> openAllSelected() {
		return new ArrayList<>(selected);
	}
}
