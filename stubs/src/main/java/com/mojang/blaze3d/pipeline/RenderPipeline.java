// Stand-in for Blaze3D's RenderPipeline (not the real game code): only a name, no GPU state.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
	private final String location;

	// host: pipelines are named constants (e.g. RenderPipelines.GUI_TEXTURED), recorded by name when drawn.
	public RenderPipeline(String location) { this.location = location; }

	public String getLocation() { return location; }

	@Override
	public String toString() { return location; }
}
