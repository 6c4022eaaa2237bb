// Stand-in for Minecraft's MultiPlayerGameMode (not the real game code): block breaking progress, entity use (UseEntityCallback) and container clicks applied to the open menu.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;

public class MultiPlayerGameMode {
	private BlockPos destroyBlockPos;
	private boolean isDestroying;
	// host: container clicks sent ("containerId slotId button input"), in order.
	public final List<String> containerInputs = new ArrayList<>();

	/** Keeps mining the block (starting on it if it is another one); true while mining. */
	public boolean continueDestroyBlock(BlockPos pos, Direction face) {
		destroyBlockPos = pos.immutable();
		isDestroying = true;
		// Always true here and no progress builds up; in Minecraft, mining advances each call and
		// can break the block.
		return true;
	}

	public void stopDestroyBlock() {
		isDestroying = false;
		destroyBlockPos = null;
	}

	public boolean isDestroying() { return isDestroying; }

	// host: the block being mined, or null.
	public BlockPos destroyBlockPos() { return destroyBlockPos; }

	// host: the server says the block broke: effects, air in its place, then ClientPlayerBlockBreakEvents.AFTER.
	public boolean destroyBlock(BlockPos pos) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null) return false;
		BlockState state = level.getBlockState(pos);
		if (state.isAir()) return false;
		level.addDestroyBlockEffect(pos, state);
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
		if (pos.equals(destroyBlockPos)) stopDestroyBlock();
		for (ClientPlayerBlockBreakEvents.After listener : ClientPlayerBlockBreakEvents.AFTER.listeners()) {
			listener.afterBlockBreak(level, minecraft.player, pos, state);
		}
		return true;
	}

	/** Right click on an entity: Fabric's UseEntityCallback listeners, in order, until one acts; PASS if none does. */
	public InteractionResult interactAt(Player player, Entity entity, EntityHitResult hit, InteractionHand hand) {
		for (UseEntityCallback listener : UseEntityCallback.EVENT.listeners()) {
			InteractionResult result = listener.interact(player, player.level(), hand, entity, hit);
			if (result != InteractionResult.PASS) return result;
		}
		return InteractionResult.PASS;
	}

	/** Right click with the item in the hand; PASS when the hand is empty. */
	public InteractionResult useItem(Player player, InteractionHand hand) {
		ItemStack stack = hand == InteractionHand.MAIN_HAND ? player.getMainHandItem() : player.getOffhandItem();
		// Any item that is not empty succeeds here; in Minecraft the item decides.
		if (stack.isEmpty()) return InteractionResult.PASS;
		Minecraft.out.accept("[objet utilisé] " + stack);
		return InteractionResult.SUCCESS;
	}

	/** Applies the click to the player's open menu when its id matches, and records it as sent. */
	public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
		AbstractContainerMenu menu = player.containerMenu;
		if (menu.containerId != containerId) return;
		menu.clicked(slotId, button, input, player);
		containerInputs.add(containerId + " " + slotId + " " + button + " " + input);
	}
}
