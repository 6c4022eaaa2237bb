// Stand-in for Minecraft's BossEvent (not the real game code): a boss bar with an id, a name and a progress.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public class BossEvent {
	private final UUID id;
	protected Component name;
	protected float progress = 1.0F;

	public BossEvent(UUID id, Component name) {
		this.id = id;
		this.name = name;
	}

	public UUID getId() { return id; }
	public Component getName() { return name; }
	// host:
	public void setName(Component name) { this.name = name; }
	// host:
	public float getProgress() { return progress; }
	// host:
	public void setProgress(float progress) { this.progress = progress; }
}
