// Stand-in for Minecraft's VoxelShape (not the real game code): a list of boxes in block coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
	private final List<AABB> boxes;

	VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

	public boolean isEmpty() { return boxes.isEmpty(); }

	// host:
	public List<AABB> toAabbs() { return boxes; }
}
