package fr.zalsato.qol;
import fr.zalsato.qol.features.IdleMine;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class IdleMinePanel extends StatsPanel {

    public static void drawRotatedSprite(GuiGraphicsExtractor context, String id, float scale, float angle, boolean mirror) {
        // The sprite is drawn at 320 px per unit of scale (256 / 0.8), so scale 0.25 gives 80 px.
        // Anything up to 80 px uses the 64 px "_m" texture and anything larger uses the 256 px
        // one.
        float size = 256.0f * scale / 0.8f;
        context.pose().pushMatrix();
        // The push and pop around this block keep the translate and rotate from leaking into later
        // draws. Mirroring flips both the x offset and the rotation sign, so a mirrored sprite
        // sits at the opposite side at the same height.
        context.pose().translate(((mirror ? -1 : 1) * 64) * scale, -76f * scale);
        context.pose().rotate((float) Math.toRadians(mirror ? -angle : angle));
        UiHelper.drawTexture(context, (mirror ? "maf_" : "ma_") + id + (size > 80f ? "" : "_m"), -size / 2f, -size / 2f, size, size, size > 80f ? 256 : 64, size > 80f ? 256 : 64);
        context.pose().popMatrix();
    }

    public static float easeOutQuad(float x) { return 1f - (1f - x) * (1f - x); }

    public static void spawnParticles(float x, float y, int count, int color, float speed) {
        long now = System.currentTimeMillis();
        // Keep at most 120 particles alive, dropping the oldest ones first.
        if (particles.size() > 120) {
            particles.subList(0, particles.size() - 120).clear();
        }

        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2f;
            float magnitude = (0.6f + random.nextFloat()) * speed;
            // The speed times 1.2 subtracted from vy gives every particle an upward kick. The mix
            // with white by up to 0.3 lightens each particle slightly and by a random amount.
            particles.add(new HubBase.Particle(x, y, (float) Math.cos(angle) * magnitude, (float) Math.sin(angle) * magnitude - 1.2f * speed, now, Palette.mix(color, 0xffffffff, random.nextFloat() * 0.3f), 1 + random.nextInt(3)));
        }
    }

    public static void updateAndRenderParticles(GuiGraphicsExtractor context, long now) {
        // Particles expire after 600 ms. Removing them before the loop keeps the alpha below from
        // ever going under zero.
        particles.removeIf(particle -> now - particle.born() > 600L);
        for (HubBase.Particle particle : particles) {
            // Age is measured in 16 ms frames, about 60 per second, so 600 ms is 37.5 frames. The
            // 0.06·age² term is gravity, pulling the particle down by about 84 px at the end of
            // its life.
            float age = (now - particle.born()) / 16f;
            float currentX = particle.x() + particle.vx() * age;
            float currentY = particle.y() + particle.vy() * age + 0.06f * age * age;
            // Alpha fades linearly from 255 to 0 over the 600 ms, and the floor of 10 stops
            // particles from vanishing before they are removed.
            int alpha = (int) (255f * (1f - (now - particle.born()) / 600f));
            context.fill((int) currentX, (int) currentY, (int) currentX + particle.size(), (int) currentY + particle.size(), Palette.withAlpha(particle.color(), Math.max(10, alpha)));
        }
    }


    public void renderStatusBar(GuiGraphicsExtractor context, int mouseX, int mouseY, int x, int y, int width, long now) {
        IdleMine.Save save = IdleMine.currentSave();
        IdleMine.MineZone zone = IdleMine.MINE_ZONES.get(save.mine);
        int barHeight = 28;
        UiHelper.drawDarkWoodFrame(context, x, y, width, barHeight);

        String coinText = IdleMine.formatNumber(save.coins);
        float coinScale = 1.2f;
        // The coin box width is the icon and text width plus padding, clamped between 110 px and
        // half the bar. The Math.max guard keeps the upper bound from dropping below 110 on bars
        // narrower than 220 px.
        int coinWidth = Math.clamp(36 + UiHelper.cartoonWidthSized(font, coinText, coinScale) + 8, 110, Math.max(110, width / 2));
        UiHelper.drawGoldFrame(context, x, y, coinWidth, barHeight);
        // The bob is a ±1.2 px sine with a period of about 2.8 s, shared by the coin icon and the
        // logo.
        float bob = (float) Math.sin(now / 450.) * 1.2f;
        UiHelper.drawTexture(context, "ui_piece", x + 6, y + 4 + bob, 20f, 20f, 48, 48);
        UiHelper.drawCartoonText(context, font, coinText, x + 31, y + 4, 0xffffe27a, coinScale);
        context.text(font, "+" + IdleMine.formatNumber(IdleMine.totalRate()) + "/s", x + 31, y + 17, 0xff4a3010, false);
        if (isInside(mouseX, mouseY, x, y, coinWidth, barHeight)) {
            showTooltip(context, Component.literal(IdleMine.formatNumber(save.coins) + " pépites").withStyle(ChatFormatting.GOLD).append(Component.literal("\n+" + IdleMine.formatNumber(IdleMine.totalRate()) + " par seconde · " + IdleMine.formatNumber(IdleMine.clickValue()) + " par coup").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        }

        int rightEdge = x + width - 30;
        IdleMine.drawIcon(context, "logo", rightEdge + 3, y + 2 + bob, 24f);
        if (IdleMine.isTestMode()) {
            // The TEST badge takes its 30 px from the right edge before rightLimit is computed, so
            // the text items to its left stop short of it.
            rightEdge -= 30;
            drawPanel(context, rightEdge, y + 9, 28, 10, 0xff1f7a5a);
            context.text(font, "TEST", rightEdge + (28 - font.width("TEST")) / 2, y + 10, 0xffffffff, false);
        }

        int leftStart = x + coinWidth + 8, rightLimit = rightEdge - 6, cursor = leftStart;
        IdleMine.drawIcon(context, "gem", cursor, y + 4, 10f);
        String gems = String.valueOf(save.gemBank);
        drawText(context, gems, cursor + 12, y + 5, 0xff7af0ff);
        if (isInside(mouseX, mouseY, cursor, y + 3, 14 + font.width(gems), 11)) {
            showTooltip(context, Component.literal("Gemmes à dépenser (familiers…)"), mouseX, mouseY);
        }
        cursor += 12 + font.width(gems) + 8;
        String badges = IdleMine.currentRankBadges();
        // Each text item is drawn only while the cursor is still left of rightLimit, and it is
        // ellipsized to the remaining space. Items that no longer fit are dropped entirely.
        if (!badges.isEmpty() && cursor < rightLimit) {
            String text = ellipsize(IdleMine.findCosmetic(save.skin).symbol() + badges, rightLimit - cursor);
            drawText(context, text, cursor, y + 5, idColor(save.skin, save.ascensionsTotal));
            cursor += font.width(text) + 8;
        }
        if (cursor < rightLimit) {
            String multiplierText = ellipsize(zone.name() + " ×" + IdleMine.formatDecimal(IdleMine.totalMultiplier()), rightLimit - cursor);
            drawText(context, multiplierText, cursor, y + 5, zone.color());
            if (isInside(mouseX, mouseY, cursor, y + 3, font.width(multiplierText), 11)) {
                MutableComponent tooltip = Component.literal("Multiplicateur de production").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
                for (String line : IdleMine.breakdownLines()) {
                    tooltip.append(Component.literal("\n" + line).withStyle(ChatFormatting.GRAY));
                }
                showTooltip(context, tooltip, mouseX, mouseY);
            }
        }

        String status = IdleMine.currentMessage();
        if (status.isEmpty()) {
            String hint = IdleMine.CURRENT_BOSS != null ? "Frappe le boss : clique sur lui !" : "Clique sur le bloc. Tes vrais blocs minés comptent aussi.";
            drawText(context, ellipsize(hint, rightLimit - leftStart), leftStart, y + 16, IdleMine.CURRENT_BOSS != null ? 0xffff8070 : 0xffc8b898);
        } else {
            // While a message is shown, its icon pulses between 0.88 and 1.12 times its size.
            // Offsetting by 5·scale keeps the icon centred on the same point.
            float scale = 1f + (float) Math.sin(now / 150.) * 0.12f;
            IdleMine.drawIcon(context, localize(status), leftStart + 5 - 5f * scale, y + 20 - 5f * scale, 10f * scale);
            drawText(context, ellipsize(IdleMine.stripIcon(status), rightLimit - leftStart - 14), leftStart + 14, y + 16, 0xff5fe0ff);
        }
    }

    public void renderUpgradePanel(GuiGraphicsExtractor context, int mouseX, int mouseY, int x, int y, int width, int height) {
        UiHelper.drawDarkWoodFrame(context, x, y, width, height);
        int actionSize = width - 6, actionY = y + 5;
        long nowMillis = System.currentTimeMillis();
        for (int skillIndex = 0; skillIndex < IdleMine.SKILLS.size(); skillIndex++) {
            IdleMine.Skill skill = IdleMine.SKILLS.get(skillIndex);
            int slotX = x + 3;
            boolean unlocked = IdleMine.isSkillUnlocked(skillIndex);
            long cooldown = IdleMine.skillRemaining(skillIndex);
            boolean hovered = isInside(mouseX, mouseY, slotX, actionY, actionSize, actionSize);
            // A ready skill gets a glow whose alpha oscillates between 20 and 120. Adding
            // skillIndex to the phase staggers the pulse from slot to slot.
            if (unlocked && cooldown <= 0) {
                context.fill(slotX - 1, actionY - 1, slotX + actionSize + 1, actionY + actionSize + 1, Palette.withAlpha(0xffffe070, (int) (70.0 + 50.0 * Math.sin(nowMillis / 250. + skillIndex))));
            }
            UiHelper.drawSlotFrame(context, slotX, actionY, actionSize, actionSize);
            if (!unlocked) {
                UiHelper.drawTextureTinted(context, "ui_cadenas", slotX + 6, actionY + 6, actionSize - 12, actionSize - 12, 48, 48, 0xb0ffffff);
            } else if (cooldown > 0) {
                IdleMine.drawIconTinted(context, skill.icon(), slotX + 5, actionY + 5, actionSize - 10, 150);
                // The dark overlay shrinks from the top as the cooldown runs out. Clamping guards
                // against a remaining time longer than the full cooldown.
                context.fill(slotX + 2, actionY + 2, slotX + actionSize - 2, actionY + 2 + (int) Math.round((actionSize - 4) * Math.clamp((double) cooldown / IdleMine.skillCooldown(skillIndex), 0.0, 1.0)), 0x99000000);
                // Remaining time is rounded up at every unit, so 1 ms shows as "1s", 61 s as "2m"
                // and 3601 s as "2h". A label never reads 0 while the skill is still cooling down.
                long seconds = (cooldown + 999) / 1000;
                String label = seconds < 60 ? seconds + "s" : seconds < 3600 ? (seconds + 59) / 60 + "m" : (seconds + 3599) / 3600 + "h";
                UiHelper.drawCartoonTextCentered(context, font, label, slotX + actionSize / 2f, actionY + actionSize - 9, 0xffffffff, 0.6f);
            } else {
                IdleMine.drawIcon(context, skill.icon(), slotX + 4, actionY + 4, actionSize - 8);
                if (hovered) {
                    context.fill(slotX + 2, actionY + 2, slotX + actionSize - 2, actionY + actionSize - 2, 0x30ffffff);
                }
                final int activateIndex = skillIndex;
                // A click area is registered only for unlocked skills that are ready, so locked or
                // cooling slots cannot be clicked. The index is copied into a final local so the
                // lambda can capture it.
                clickAreas.add(new HubBase.ClickArea(slotX, actionY, actionSize, actionSize, () -> IdleMine.useSkill(activateIndex)));
            }
            if (hovered) {
                showTooltip(context, Component.literal(skill.name()).withStyle(ChatFormatting.BOLD).append(Component.literal("\n" + skill.desc()).withStyle(ChatFormatting.GRAY)).append(Component.literal("\nRecharge : " + IdleMine.formatCountdown(IdleMine.skillCooldown(skillIndex)) + (unlocked ? "" : " · débloquée à la profondeur " + skill.unlock())).withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
            }
            actionY += actionSize + 3;
        }

        int previewY = actionY + 4;
        for (IdleMine.Boost boost : IdleMine.activeBoosts()) {
            // Boost icons stop once a 22 px row would overflow the panel, and the remaining boosts
            // are not shown.
            if (previewY + 22 > y + height) {
                break;
            }
            IdleMine.drawIcon(context, boost.icon(), x + (width - 14) / 2f, previewY, 14f);
            // The countdown is floored to whole seconds but never shows below 1 s while the boost
            // is listed.
            long remaining = Math.max(1, (boost.until() - nowMillis) / 1000);
            UiHelper.drawCartoonTextCentered(context, font, remaining + "s", x + width / 2f, previewY + 14, 0xffa0f0ff, 0.55f);
            if (isInside(mouseX, mouseY, x, previewY, width, 20)) {
                showTooltip(context, Component.literal(boost.name() + " ×" + IdleMine.formatDecimal(boost.mult()) + " · " + remaining + " s").withStyle(ChatFormatting.AQUA), mouseX, mouseY);
            }
            previewY += 22;
        }
    }

}
