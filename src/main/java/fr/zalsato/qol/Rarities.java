package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;
import fr.zalsato.qol.features.IdleMine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Rarités des minerais rares : un bloc à note (instrument basedrum, non
 * alimenté) dont la note donne la rareté, plus l'ancient debris.
 *
 * Seul le bloc de `hitResult` est considéré : rien n'est détecté à travers
 * les blocs.
 */
public final class Rarities {

    /** Une rareté : nom + monde associé + couleur de texte. */
    public record Rarity(String name, String world, ChatFormatting color) {}

    // index = note du bloc (0..24)
    private static final Rarity[] rarityByNote = new Rarity[25];
    static {
        // Notes 4 to 23 are filled and 0 to 3 and 24 stay null, so a basedrum note block tuned to
        // one of those notes yields no rarity.
        rarityByNote[4] = new Rarity("Légendaire", "Nether", ChatFormatting.YELLOW);
        rarityByNote[5] = new Rarity("Ultime", "Nether", ChatFormatting.GOLD);
        rarityByNote[6] = new Rarity("Antique", "Nether", ChatFormatting.WHITE);
        rarityByNote[7] = new Rarity("Mythique", "Nether", ChatFormatting.LIGHT_PURPLE);
        rarityByNote[8] = new Rarity("Ancestral", "Nether", ChatFormatting.RED);
        rarityByNote[9] = new Rarity("Peu commun", "Overworld", ChatFormatting.GREEN);
        rarityByNote[10] = new Rarity("Rare", "Overworld", ChatFormatting.AQUA);
        rarityByNote[11] = new Rarity("Super rare", "Overworld", ChatFormatting.BLUE);
        rarityByNote[12] = new Rarity("Épique", "Overworld", ChatFormatting.DARK_PURPLE);
        rarityByNote[13] = new Rarity("Élite", "Overworld", ChatFormatting.GOLD);
        rarityByNote[14] = new Rarity("Excellyth", "End", ChatFormatting.LIGHT_PURPLE);
        rarityByNote[15] = new Rarity("Primordial", "End", ChatFormatting.GREEN);
        rarityByNote[16] = new Rarity("Astral", "End", ChatFormatting.AQUA);
        rarityByNote[17] = new Rarity("Céleste", "End", ChatFormatting.WHITE);
        rarityByNote[18] = new Rarity("Divin", "End", ChatFormatting.GOLD);
        rarityByNote[19] = new Rarity("Astrallyth", "End", ChatFormatting.DARK_AQUA);
        rarityByNote[20] = new Rarity("Nébullyth", "Heavens", ChatFormatting.LIGHT_PURPLE);
        rarityByNote[21] = new Rarity("Spectral", "Heavens", ChatFormatting.AQUA);
        rarityByNote[22] = new Rarity("Pulsar", "Heavens", ChatFormatting.YELLOW);
        rarityByNote[23] = new Rarity("Void", "Heavens", ChatFormatting.DARK_PURPLE);
    }

    /**
     * Rareté spéciale : l'ancient debris vanille, qui n'est pas un bloc à note
     * mais un type de bloc distinct.
     */
    private static final Rarity ancientDebrisRarity = new Rarity("Débris antique", "Nether", ChatFormatting.GOLD);

    private Rarities() {}

    /** Les raretés dans l'ordre d'affichage : Overworld, ancient debris,
     *  Nether, End, Heavens. */
    public static List<Rarity> getOrderedRarities() {
        // The list is rebuilt on every call, so callers may change it freely; note 19 is placed
        // before 14 within the End group on purpose.
        List<Rarity> out = new ArrayList<>();
        for (int n : new int[] {9, 10, 11, 12, 13}) out.add(rarityByNote[n]);
        out.add(ancientDebrisRarity);
        for (int n : new int[] {4, 5, 6, 7, 8}) out.add(rarityByNote[n]);
        for (int n : new int[] {19, 14, 15, 16, 17, 18}) out.add(rarityByNote[n]);
        for (int n = 20; n <= 23; n++) out.add(rarityByNote[n]);
        return out;
    }

    /** Nombre total de raretés. */
    public static int count() { return getOrderedRarities().size(); }

    /**
     * Rareté correspondant au blockstate donné, ou null si pas un minerai rare
     * (powered ou autre instrument que basedrum -> ignoré).
     */
    public static Rarity rarityOf(BlockState state) {
        // Null state, any other block, another instrument, a powered note block or a note outside
        // the table all give null rather than throwing.
        if (state == null) return null;
        if (state.is(Blocks.ANCIENT_DEBRIS)) return ancientDebrisRarity;
        if (!state.is(Blocks.NOTE_BLOCK)) return null;
        if (state.getValue(NoteBlock.INSTRUMENT) != NoteBlockInstrument.BASEDRUM) return null;
        // A powered note block counts as ordinary, so only unpowered basedrum note blocks map to a
        // rarity.
        if (state.getValue(NoteBlock.POWERED)) return null;
        int note = state.getValue(NoteBlock.NOTE);
        // Guards the array index; a note property outside 0..24 would otherwise throw instead of
        // returning null.
        if (note < 0 || note >= rarityByNote.length) return null;
        return rarityByNote[note];
    }

    /**
     * Rareté du bloc actuellement visé, ou null si rien de pertinent n'est visé.
     * Seul le bloc de `hitResult` est inspecté : aucune géométrie derrière n'est
     * prise en compte, donc rien ne s'affiche à travers les blocs.
     */
    public static Rarity getLookedAtRarity() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        HitResult hit = mc.hitResult;
        // Both the pattern match and the BLOCK type are required, since a miss result can still be
        // a BlockHitResult that points at a real block position.
        if (!(hit instanceof BlockHitResult bhr) || mc.hitResult.getType() != HitResult.Type.BLOCK) return null;
        return rarityOf(mc.level.getBlockState(bhr.getBlockPos()));
    }

    public static void init() {
        ModuleRegistry.register(new Module("orenames", "Daltonien",
                "Écrit sous ton viseur le nom du minerai rare que tu vises, sans te fier aux couleurs.",
                Module.Category.OUTILS, () -> Items.SPYGLASS, false).withIconId(IdleMine.textureFor("mod_daltonien")).withWarnings("orenames")
                .withRequirements(
                        "Vise un minerai rare : son nom s'écrit sous ton viseur, dans tous les mondes. Place-le où tu veux avec « Modifier le HUD ».",
                        "Seulement le bloc que tu vises et que tu vois déjà : rien n'est détecté à travers les blocs."));
        HudManager.register(new InfoPanel("orenames", "Nom du minerai visé", "orenames", new QolConfig.PanelLayout(true, 1.2f, 150, 2, 2, 0, 22),
            editorSample -> {
        List<InfoPanel.Line> lines = new ArrayList<>();
        Rarity rarity = Rarities.getLookedAtRarity();
        // When editorSample is set and nothing is aimed at, note 7 is shown as a sample so the panel
        // stays visible while it is being placed in the HUD editor.
        if (rarity == null && editorSample) rarity = Rarities.rarityByNote[7];
        // An empty list means the panel draws nothing this frame.
        if (rarity == null) return lines;
        lines.add(InfoPanel.Line.centered(Component.literal("◆ " + rarity.name()).withStyle(rarity.color(), ChatFormatting.BOLD)));
                return lines;
            }));
    }
}
