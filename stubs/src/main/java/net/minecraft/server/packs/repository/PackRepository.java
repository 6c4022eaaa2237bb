// Stand-in for Minecraft's PackRepository (not the real game code): the resource packs offered (vanilla, the mods'
// built-in packs, the files of the resourcepacks folder as file/<name>) and those selected, in priority order (last wins).
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.server.packs.PackResources;

public class PackRepository {
	private final Path folder;
	private final List<String> available = new ArrayList<>();
	private final List<String> selected = new ArrayList<>(List.of("vanilla"));

	// host: the game folder's resourcepacks folder.
	public PackRepository(Path folder) {
		this.folder = folder;
	}

	/** Looks for the packs again; the selection keeps those still there. */
	public void reload() {
		available.clear();
		available.add("vanilla");
		available.addAll(ResourceLoader.BUILTIN_PACKS);
		if (Files.isDirectory(folder)) {
			try (Stream<Path> files = Files.list(folder)) {
				files.map(f -> "file/" + f.getFileName()).sorted().forEach(available::add);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		selected.retainAll(available);
	}

	// host: selects these packs (those offered), above vanilla.
	public void setSelected(Collection<String> ids) {
		selected.retainAll(List.of("vanilla"));
		for (String id : ids) addPack(id);
	}

	/** Selects an offered pack on top of the others; false if it is not offered or already selected. */
	public boolean addPack(String id) {
		if (!available.contains(id) || selected.contains(id)) return false;
		return selected.add(id);
	}

	public boolean removePack(String id) {
		return selected.remove(id);
	}

	public Collection<String> getSelectedIds() {
		return List.copyOf(selected);
	}

	/** The selected packs, opened, lowest priority first (a Mixin target: PackOrderMixin reorders the result). */
	public List<PackResources> openAllSelected() {
		List<PackResources> packs = new ArrayList<>();
		// Each opened pack here only answers its id. Minecraft's opened packs read the pack's
		// files.
		for (String id : selected) packs.add(() -> id);
		return packs;
	}
}
