/*
 * Draws one frame of the mine panel and registers that frame's click regions. drawMinePanel reads
 * the current save and boss from IdleMine and draws a zone-specific animated background and a
 * depth sign. It then draws a floating island that holds either a cracking block or a boss sprite,
 * with workers drawn in a pass before and a pass after that subject. Timestamp fields carry
 * animation state from frame to frame: boss arrival and defeat, the last click, and the
 * lastBossSeen field. Overlays, a challenge strip, a bonus vein and a footer with progress, a
 * call-to-action button and a stamina bar follow, all clipped to the panel interior.
 */
package fr.zalsato.qol;
import fr.zalsato.qol.features.IdleMine;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Abstract, so it is only used through a subclass; it adds the mine-panel drawing and the boss
 * animation timestamps to IdleMinePanel.
 */
public abstract class IdleMineScreen extends IdleMinePanel {
    /**
     * Both are in the same clock as the now argument. bossArrivedAt starts the 420 ms drop-in and
     * recoil of a new boss, and bossDefeatedAt starts the 650 ms defeat ripple.
     */
    public long bossArrivedAt, bossDefeatedAt;
    /**
     * Holds "w_" plus the icon of the boss just killed. It stays null until the first defeat is
     * detected, and the ripple is skipped while it is null.
     */
    public String defeatedBossIcon;
    public IdleMineScreen(Component title) {
        super(title);
    }

    /**
     * Meant to be called every frame. now must share the System.currentTimeMillis clock, because
     * idleLastClick is set from that clock and subtracted from now. Each call appends new areas to
     * clickAreas, and their lambdas capture this frame's mouseX and mouseY.
     */
    public void drawMinePanel(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int panelX, int panelY, int panelWidth, int panelHeight, long now) {
        IdleMine.Save save = IdleMine.currentSave();
        IdleMine.Boss boss = IdleMine.CURRENT_BOSS;
        // The clamp keeps zone a valid index into ZONE_KEYS and groupGradients even if save.mine
        // is out of range. Later MINE_ZONES lookups use the unclamped save.mine.
        int zone = Math.clamp(save.mine, 0, IdleMine.ZONE_KEYS.length - 1);
        UiHelper.drawWoodPanel(extractor, panelX, panelY, panelWidth, panelHeight);
        int interiorX = panelX + 5, interiorY = panelY + 5, interiorWidth = panelWidth - 10, interiorHeight = panelHeight - 10;

        // Everything below is clipped to the interior rectangle until disableScissor at the very
        // end, so off-edge clouds and particles never spill over the wood frame.
        extractor.enableScissor(interiorX, interiorY, interiorX + interiorWidth, interiorY + interiorHeight);
        extractor.fillGradient(interiorX, interiorY, interiorX + interiorWidth, interiorY + interiorHeight,
                groupGradients[zone][0], groupGradients[zone][1]);
        // A fixed seed per zone gives the same 14 seeds on every frame, so only now moves the
        // decorations and they do not jump around. For example, zone 2 always seeds with 9.
        Random random = new Random(7 + zone);
        for (int i = 0; i < 14; i++) {
            // These three floats are drawn on every iteration, even when a branch ignores them, so
            // the random sequence and each element's values stay identical from frame to frame.
            float seedX = random.nextFloat(), seedY = random.nextFloat(), speed = 0.5f + random.nextFloat();
            // Zones 0 and 3 draw only five clouds, one per iteration i < 5. The remaining nine
            // iterations draw nothing there.
            if (zone == 0 || zone == 3) {
                if (i < 5) {
                    int cloudWidth = 22 + random.nextInt(26);
                    // The cloud runs on a wrapping track of interiorWidth + 2·cloudWidth that
                    // starts one cloud width left of the interior, so it enters and leaves fully
                    // off-screen. At speed 1 it moves about 16.7 px per second. With interiorWidth
                    // 200 and cloudWidth 30, the track is 260 px.
                    float positionX = interiorX - cloudWidth + (float) ((seedX * (interiorWidth + cloudWidth * 2) + now / 60.0 * speed) % (interiorWidth + cloudWidth * 2));
                    // Clouds sit in a band starting 34 px below the top and spanning 45% of the
                    // interior height.
                    int positionY = interiorY + 34 + (int) (seedY * interiorHeight * 0.45f);
                    drawPanel(extractor, (int) positionX, positionY, cloudWidth, 7, 0x60FFFFFF);
                    drawPanel(extractor, (int) positionX + cloudWidth / 4, positionY - 4, cloudWidth / 2, 6, 0x60FFFFFF);
                }
            } else if (zone == 1) {
                // Zone 1 draws rising embers. Progress cycles 0→1 every 4000/speed ms, offset by
                // seedY, and moves from the bottom edge to the top while alpha fades from 200 to
                // 0.
                float progress = (float) ((now / 4000.0 * speed + seedY) % 1.0);
                int positionX = interiorX + (int) (seedX * interiorWidth), positionY = interiorY + interiorHeight - (int) (progress * interiorHeight);
                extractor.fill(positionX, positionY, positionX + 2, positionY + 2, Palette.withAlpha(0xFFFF9A40, (int) (200 * (1 - progress))));
            } else {
                // The remaining zones draw stars in the top 70%. Every third star (i % 3 == 0) is
                // 2×2 px instead of 1×1.
                int positionX = interiorX + (int) (seedX * interiorWidth), positionY = interiorY + (int) (seedY * interiorHeight * 0.7f);
                // The sine gives a brightness from 0 to 240, phase-shifted by i. The clamp below
                // keeps it at least 20, so a star dims but never vanishes.
                int brightness = (int) (120 + 120 * Math.sin(now / 400.0 * speed + i));
                extractor.fill(positionX, positionY, positionX + 1 + (i % 3 == 0 ? 1 : 0), positionY + 1 + (i % 3 == 0 ? 1 : 0),
                        Palette.withAlpha(0xFFFFFFFF, Math.clamp(brightness, 20, 255)));
            }
        }
        String depthLine = IdleMine.biomeName(save.depth) + " · production ×" + IdleMine.formatDecimal(IdleMine.totalMultiplier());
        // The text is ellipsized to 16 px less than the interior, so with the sign's 16 px padding
        // it still fits.
        depthLine = ellipsize(depthLine, interiorWidth - 16);
        // The sign is as wide as the wider of the 1.3-scaled title and the subtitle, plus 16 px
        // padding, capped at interiorWidth − 6.
        int sign = Math.min(interiorWidth - 6, Math.max(UiHelper.cartoonWidth(font, "Profondeur " + save.depth, 1.3f), font.width(depthLine)) + 16);
        drawPanel(extractor, interiorX + (interiorWidth - sign) / 2, interiorY + 2, sign, 27, 0x66000000);
        UiHelper.drawCartoonTextCentered(extractor, font, "Profondeur " + save.depth, interiorX + interiorWidth / 2f, interiorY + 4, 0xFFFFFFFF, 1.3f);
        extractor.text(font, depthLine, interiorX + (interiorWidth - font.width(depthLine)) / 2, interiorY + 18, 0xFFFFFFFF, true);
        if (isInside(mouseX, mouseY, interiorX, interiorY, interiorWidth, 28)) {
            showTooltip(extractor, Component.literal("Profondeur").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
                            .append(Component.literal("\nToutes les pépites gagnées te font descendre. Chaque niveau : +2 % de production, et ×1,1 toutes les 10.")
                                    .withStyle(ChatFormatting.GRAY))
                            .append(Component.literal("\nRecord : " + save.maxDepth + " · repart de zéro au prestige.").withStyle(ChatFormatting.GRAY)),
                    mouseX, mouseY);
        }
        // cursor is the next free y below the 28 px sign. The challenge strip reserves 17 px only
        // when a challenge is active. Otherwise challengeY stays −1, which the check before
        // drawing the strip relies on.
        int cursor = interiorY + 30, challengeY = -1;
        if (save.challenge >= 0) {
            challengeY = cursor;
            cursor += 17;
        }
        int footerHeight = 50, footerY = interiorY + interiorHeight - footerHeight;
        // The island may use the space from cursor down to 28 px into the footer.
        float availableHeight = footerY + 28 - cursor;
        // The island width is chosen so its visible part fits that height, capped at the interior
        // width. For example, availableHeight 140 gives a width of 200, if the interior allows it.
        float worldWidth = Math.min(interiorWidth - 6, availableHeight / 0.70f);
        // Keeps the texture's 512:400 aspect, so a width of 200 gives a height of 156.25.
        float worldHeight = worldWidth * 400f / 512f;
        float bobAmount = (float) Math.sin(now / 900.0) * 2f;
        float worldX = interiorX + (interiorWidth - worldWidth) / 2f;
        // worldY is the island's ground line. The texture is drawn from 0.475·height above it, so
        // its bottom edge lands at footerY + 30 and the island overlaps the footer top. The whole
        // island bobs ±2 px.
        float worldY = footerY + 30 - 0.525f * worldHeight + bobAmount;

        UiHelper.drawTexture(extractor, "ile_" + IdleMine.ZONE_KEYS[zone], worldX, worldY - 0.475f * worldHeight, worldWidth, worldHeight, 512, 400);

        // unitSize, 36% of the island width, sizes the block, the boss (×1.35) and the offsets
        // below.
        float centerX = worldX + worldWidth / 2f, groundY = worldY, unitSize = worldWidth * 0.36f;
        // idleLastClick is set on a successful click, so hitFlash decays linearly from 1 to 0 over 160
        // ms after each hit.
        float flashElapsed = now - idleLastClick;
        float hitFlash = Math.max(0f, 1f - flashElapsed / 160f);
        // A boss is only "ready" while none is active; the two states are mutually exclusive in
        // every branch below.
        boolean bossReady = boss == null && IdleMine.isBossReady();
        // One boss per ten levels. Depth 19 gives (20/10) − 1 = 1, and depth 9 gives 0. Depths 0–8
        // give −1, because Java's % keeps the sign, which is why every use wraps it in Math.max(0,
        // …).
        int bossIndex = (((save.depth + 1) / 10) - 1) % IdleMine.BOSS_NAMES.length;

        // The same snapshot is used for both worker passes, so the workers drawn before and after
        // the subject match.
        int[] snapshot = topWorkers();
        drawWorkers(extractor, snapshot, true, centerX, groundY, unitSize, now, zone);

        // Remember when a boss shows up, and the icon of a boss that was just defeated
        if (boss != null && boss != lastBossSeen) {
            lastBossSeen = boss;
            bossArrivedAt = now;
        }
        if (boss == null && lastBossSeen != null) {
            lastBossSeen = null;
            // A disappearance only counts as a defeat if the kill time is under 300 ms old when
            // this frame notices it. A boss that vanishes without a recent kill gives no ripple.
            if (now - IdleMine.lastBossKillTime < 300) {
                bossDefeatedAt = now;
                defeatedBossIcon = "w_" + IdleMine.lastDefeatedIcon;
            }
        }

        float topOfSubject;
        if (boss != null || bossReady) {
            float subjectSize = unitSize * 1.35f;
            // The icon is the active boss's own icon, or for a pending boss "w_b" plus its index.
            String subjectIcon = boss != null ? "w_" + boss.icon : "w_b" + Math.max(0, bossIndex);
            // ratio is the boss's health fraction, or 1 when the boss is only ready. Below 0.25,
            // the bob runs 2.2× faster and the sprite pulses red.
            double ratio = boss != null ? Math.max(0, boss.health) / boss.maxHealth : 1;
            float bob = (float) Math.sin(now / 380.0 * (ratio < 0.25 ? 2.2f : 1.0f));
            float shakeX = 0f, dashX = 0f, lean = (float) Math.sin(now / 950.0) * 0.035f, squashY = 0f;
            if (boss != null) {
                // During the first 420 ms after arrival, dashX eases quadratically from −1.4·size
                // to 0. It is applied to the vertical translation, so the boss drops in from
                // above. For example, at 210 ms progress is 0.5, easeOut is 0.25 and dashX is
                // −0.35·size. From 420 to 672 ms, a half-sine squash peaks at 0.18 around 546 ms.
                float chargeProgress = (now - bossArrivedAt) / 420f;
                if (chargeProgress < 1f) {
                    float easeOut = (1 - chargeProgress) * (1 - chargeProgress);
                    dashX = -easeOut * subjectSize * 1.4f;
                } else if (chargeProgress < 1.6f) {
                    float recoil = (float) Math.sin((chargeProgress - 1f) / 0.6f * Math.PI);
                    squashY = recoil * 0.18f;
                }
            } else {
                // A waiting boss lifts slightly, by up to 8% of its size, during the first 420 ms
                // of every 3200 ms cycle.
                long windUp = now % 3200;
                if (windUp < 420) dashX = -(float) Math.sin(windUp / 420f * Math.PI) * subjectSize * 0.08f;
            }
            // Shaking only happens with a live boss and fades out with hitFlash.
            if (boss != null) shakeX = hitFlash * (float) Math.sin(now / 18.0) * 4f;
            // A hit widens the sprite by 10% and flattens it by 12%, and the landing squash widens
            // it by 0.6× the amount it flattens.
            float scaleX = 1f - 0.02f * bob + 0.10f * hitFlash + 0.6f * squashY;
            float scaleY = 1f + 0.035f * bob - 0.12f * hitFlash - squashY;
            // The shadow narrows while the boss is still above ground. dashX/(1.4·size) runs from
            // −1 to 0, and the shadow never drops below 40% width.
            int shadowWidth = (int) (subjectSize * (0.55f + 0.04f * bob) * (dashX < 0 ? Math.max(0.4f, 1f + dashX / (subjectSize * 1.4f)) : 1f));
            drawPanel(extractor, (int) (centerX - shadowWidth / 2f), (int) (groundY - 3f), shadowWidth, 7, 0x40000000);
            // The push/pop pair keeps the translate, rotate and scale local to the boss sprite.
            extractor.pose().pushMatrix();
            extractor.pose().translate(centerX + shakeX, groundY + dashX);
            extractor.pose().rotate(lean + shakeX * 0.01f);
            extractor.pose().scale(scaleX, scaleY);
            int subjectTint = (ratio < 0.25 && boss != null) ? Palette.mix(0xFFFFFFFF, 0xFFFF8080, (float) (0.5 + 0.5 * Math.sin(now / 120.0))) : 0xFFFFFFFF;
            UiHelper.drawArtIcon(extractor, subjectIcon, -subjectSize / 2f, -subjectSize * 0.92f, subjectSize, subjectTint);
            // A second, red-tinted pass over the same icon makes the hit flash, with alpha
            // 170·hitFlash.
            if (hitFlash > 0f)
                UiHelper.drawArtIcon(extractor, subjectIcon, -subjectSize / 2f, -subjectSize * 0.92f, subjectSize, Palette.withAlpha(0xFFFF5040, (int) (170 * hitFlash)));
            extractor.pose().popMatrix();
            // topOfSubject feeds the status marker's placement. It includes dashX, so the marker
            // follows a dropping boss.
            topOfSubject = groundY - subjectSize * 0.92f + dashX;
        } else {
            double costOfNext = IdleMine.depthCost(save.depth);
            // The crack stage is progress × 5, clamped to 0–4. For example, 60% progress gives
            // stage 3 (fissure_3), and anything under 20% draws no crack.
            int crack = Math.clamp((int) (save.depthProgress / costOfNext * 5), 0, 4);
            float blockPress = 1f - 0.10f * hitFlash;
            extractor.pose().pushMatrix();
            // The origin sits at the block's base, 0.20·unitSize below ground, so the hit squash
            // presses the block down toward its base.
            extractor.pose().translate(centerX, groundY + unitSize * 0.20f);
            extractor.pose().scale(1f + 0.06f * hitFlash, blockPress);
            UiHelper.drawTexture(extractor, "bloc", -unitSize / 2f, -unitSize, unitSize, unitSize, 256, 256);
            if (crack > 0) UiHelper.drawTexture(extractor, "fissure_" + crack, -unitSize / 2f, -unitSize, unitSize, unitSize, 256, 256);
            extractor.pose().popMatrix();
            topOfSubject = groundY - unitSize * 0.80f;
        }
        drawWorkers(extractor, snapshot, false, centerX, groundY, unitSize, now, zone);

        // The ripple lasts 650 ms after bossDefeatedAt. The icon shrinks from 1.5·unitSize,
        // rotates and fades out.
        float ripple = (now - bossDefeatedAt) / 650f;
        if (ripple < 1f && defeatedBossIcon != null && boss == null) {
            float rippleSize = unitSize * 1.5f * (1 - ripple);
            extractor.pose().pushMatrix();
            extractor.pose().translate(centerX, groundY - unitSize * 0.70f);
            extractor.pose().rotate(ripple * 6f);
            UiHelper.drawArtIcon(extractor, defeatedBossIcon, -rippleSize / 2f, -rippleSize / 2f, rippleSize,
                    Palette.withAlpha(0xFFFFFFFF, (int) (255 * (1 - ripple))));
            extractor.pose().popMatrix();
            // The burst fires only while ripple < 0.05, about the first 32 ms, so it may spawn on
            // one frame or a few, depending on frame rate.
            if (ripple < 0.05f) spawnParticles(centerX, groundY - unitSize * 0.70f, 24, 0xFFFFE070, 2.2f);
        }

        updateAndRenderParticles(extractor, now);

        // The banner lasts 2600 ms. Alpha ramps in over the first 1/8 (325 ms) and out over the
        // last third. For example, alert 0.5 gives min(4, 1.5) → 255. The alert >= 0 check skips a
        // change time later than now.
        float alert = (now - IdleMine.lastZoneChange) / 2600f;
        if (alert >= 0f && alert < 1f) {
            int alpha = (int) (255 * Math.min(1f, Math.min(alert * 8f, (1 - alert) * 3f)));
            IdleMine.MineZone newZone = IdleMine.MINE_ZONES.get(save.mine);
            float alertY = cursor + (footerY - cursor) * 0.18f;
            // The backing panel's alpha is scaled so it peaks at 100, not 255.
            drawPanel(extractor, interiorX + 6, (int) alertY - 4, interiorWidth - 12, 34, Palette.withAlpha(0xFF000000, alpha * 100 / 255));
            UiHelper.drawCartoonTextCentered(extractor, font, "Nouvelle zone : " + newZone.name(),
                    interiorX + interiorWidth / 2f, alertY, Palette.withAlpha(0xFFFFE27A, alpha), 1.2f);
            String subtitle = "Production ×" + IdleMine.formatDecimal(newZone.mult());
            extractor.text(font, subtitle, interiorX + (interiorWidth - font.width(subtitle)) / 2, (int) alertY + 16,
                    Palette.withAlpha(0xFFFFFFFF, alpha), true);
            // The particle burst fires only in the first 52 ms of the banner.
            if (alert < 0.02f) spawnParticles(centerX, groundY - unitSize * 0.50f, 30, newZone.color(), 2.5f);
        }

        long blockedMs = IdleMine.clickLockRemaining();
        boolean staminaLow = IdleMine.isExhausted();
        boolean noClickChallenge = IdleMine.isChallengeActive(IdleMine.CHALLENGE_NO_CLICK);
        // The conditions are tested in priority order: no-click challenge, then the lock
        // countdown, then exhaustion, then a beginner prompt below 15 clicks when no boss is
        // shown. The lock text rounds up, so 1500 ms and 1000 ms both read "2 s".
        String markerText = noClickChallenge ? "Sans clic"
                : blockedMs > 0 ? "Bloqué " + (blockedMs / 1000 + 1) + " s"
                : staminaLow ? "Souffle…"
                : (save.clicks < 15 && boss == null && !bossReady ? "Clique !" : "");
        if (!markerText.isEmpty()) {
            // Only the "Clique !" prompt bounces and uses yellow; every other marker is static
            // red.
            boolean warning = markerText.equals("Clique !");
            float jitter = warning ? (float) Math.abs(Math.sin(now / 250.0)) * 3f : 0f;
            // The marker sits 12 px above the subject but never above cursor, so it cannot overlap
            // the sign or the challenge strip.
            UiHelper.drawCartoonTextCentered(extractor, font, markerText, centerX,
                    Math.max(cursor, topOfSubject - 12) - jitter,
                    warning ? 0xFFFFF27A : 0xFFFF7060, 1.0f);
        }

        // Click particles are red around a boss; otherwise the colour depends on the zone.
        int particleColor = (boss != null || bossReady) ? 0xFFFF7050 : zone == 1 ? 0xFFB04A3A : zone == 2 ? 0xFFE8E2A8 : zone == 4 ? 0xFF8A5AD0 : 0xFF9AA2AE;
        // The whole area between cursor and the footer counts as the mine. The lambda runs later,
        // on click, and first spawns a ready boss so the click hits it. The expected gain is read
        // before registerClick, to compare with the real gain afterwards.
        clickAreas.add(new HubBase.ClickArea(interiorX, cursor, interiorWidth, footerY - cursor, () -> {
            if (IdleMine.CURRENT_BOSS == null && IdleMine.isBossReady()) IdleMine.spawnBoss();
            double expectedGain = IdleMine.clickValue();
            double gain = IdleMine.registerClick();
            // −2 shows a "Bloqué" floater, other negative results show nothing, and only a gain >=
            // 0 resets idleLastClick, which restarts hitFlash.
            if (gain == -2) {
                IdleMine.spawnFloater(mouseX, mouseY - 6, "Bloqué", 0xFF6060);
            } else if (gain >= 0) {
                idleLastClick = System.currentTimeMillis();
                spawnParticles(mouseX, mouseY, 6, particleColor, 1.2f);
                // The floater is cyan for a gain above twice the expected one (for example 25
                // against 10), grey if the click left stamina exhausted, and yellow otherwise.
                int floaterColor = gain > expectedGain * 2 ? 0xFF7AF0FF : IdleMine.isExhausted() ? 0xFFA0A0A0 : 0xFFE680;
                IdleMine.spawnFloater(mouseX, mouseY - 6, "+" + IdleMine.formatNumber(gain), floaterColor);
            }
        }));

        if (challengeY >= 0) {
            IdleMine.Challenge active = IdleMine.CHALLENGES.get(save.challenge);
            drawPanel(extractor, interiorX + 4, challengeY, interiorWidth - 8, 14, 0xC0402810);
            IdleMine.drawIcon(extractor, "skull", interiorX + 7, challengeY + 2, 10);
            // The line is ellipsized to 50 px less than the interior, leaving room for the skull
            // icon and the exit button.
            drawText(extractor, ellipsize("Défi « " + active.name() + " » : profondeur " + IdleMine.challengeGoal(save.challenge)
                    + " (" + save.depth + ")", interiorWidth - 50), interiorX + 20, challengeY + 3, 0xFFFFE0A0);
            int exitX = interiorX + interiorWidth - 20;
            boolean exitHover = isInside(mouseX, mouseY, exitX, challengeY + 1, 12, 12);
            drawText(extractor, "✕", exitX + 3, challengeY + 3, exitHover ? 0xFFFF8080 : 0xFFE0C0A0);
            // This hover area stops 30 px before the right edge, so it does not overlap the exit
            // button's own tooltip.
            if (isInside(mouseX, mouseY, interiorX + 4, challengeY, interiorWidth - 30, 14)) {
                showTooltip(extractor, Component.literal("Défi « " + active.name() + " » niv. " + (save.chalLevel[save.challenge] + 1))
                                .withStyle(ChatFormatting.GOLD)
                                .append(Component.literal("\n" + active.rule()).withStyle(ChatFormatting.GRAY)),
                        mouseX, mouseY);
            }
            if (exitHover) showTooltip(extractor, Component.literal("Abandonner le défi"), mouseX, mouseY);
            // The exit does not abandon the challenge directly; it hands abandonChallenge to
            // setConfirm with a prompt.
            clickAreas.add(new HubBase.ClickArea(exitX, challengeY + 1, 12, 12,
                    () -> setConfirm("Abandonner le défi ? Ta partie continue normalement, sans la récompense.", IdleMine::abandonChallenge)));
        }

        if (IdleMine.isFilonActive()) {
            // popIn grows from 0 to 1 over 400 ms and is capped at 1 below. The size also pulses
            // between 15 and 21.
            float popIn = (now - IdleMine.filonSpawnTime) / 400f;
            float popSize = 18 + (float) Math.sin(now / 160.0) * 3;
            int positionX = (int) (interiorX + 4 + IdleMine.filonX * (interiorWidth - 30));
            // filonX and filonY are scaled across the interior. The vertical span is kept at least
            // 20 px even when little room is left.
            int positionY = (int) (cursor + IdleMine.filonY * Math.max(20, footerY - cursor - 26));
            float visibleSize = Math.min(1f, popIn) * popSize;
            drawPanel(extractor, positionX - 2, positionY - 2, 24, 24,
                    Palette.withAlpha(0xFFFFE680, (int) (60 + 40 * Math.sin(now / 120.0))));
            IdleMine.drawIcon(extractor, "filon", positionX + 10 - visibleSize / 2f, positionY + 10 - visibleSize / 2f, visibleSize);
            if (isInside(mouseX, mouseY, positionX - 2, positionY - 2, 24, 24))
                showTooltip(extractor, Component.literal("Filon brillant !").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal("\nClique vite pour un bonus.").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
            clickAreas.add(new HubBase.ClickArea(positionX - 2, positionY - 2, 24, 24, () -> {
                IdleMine.clickFilon();
                IdleMine.spawnFloater(mouseX, mouseY - 6, "Filon !", 0xFFFFE680);
            }));
        }

        UiHelper.drawDarkWoodPanel(extractor, interiorX + 3, footerY + 2, interiorWidth - 6, footerHeight - 4);
        int footerX = interiorX + 12, footerWidth = interiorWidth - 24;

        if (boss != null) {
            // The remaining time is clamped at 0, and under 5000 ms the clock turns red.
            long remaining = Math.max(0, boss.deadline - now);
            String clock = IdleMine.formatCountdown(remaining);
            int clockWidth = font.width(clock);
            // The boss name is truncated to leave room for the clock plus 8 px.
            UiHelper.drawCartoonText(extractor, font, UiHelper.truncateWithEllipsis(font, boss.name, footerWidth - clockWidth - 8, 0.95f), footerX, footerY + 7, 0xFFFF9080, 0.95f);
            drawText(extractor, clock, footerX + footerWidth - clockWidth, footerY + 7, remaining < 5000 ? 0xFFFF5050 : 0xFFFFE0E0);
            UiHelper.drawProgressBar(extractor, footerX, footerY + 19, footerWidth, 11, Math.max(0, boss.health) / boss.maxHealth, 1);
            String bossLife = IdleMine.formatNumber(Math.max(0, boss.health)) + " / " + IdleMine.formatNumber(boss.maxHealth);
            extractor.text(font, bossLife, footerX + (footerWidth - font.width(bossLife)) / 2, footerY + 21, 0xFFFFFFFF, true);
        } else if (bossReady) {
            String pending = IdleMine.BOSS_NAMES[Math.max(0, bossIndex)];
            UiHelper.drawCartoonText(extractor, font, UiHelper.truncateWithEllipsis(font, pending, footerWidth, 0.95f), footerX, footerY + 7, 0xFFFF9080, 0.95f);
            int buttonWidth = Math.min(footerWidth, 120), buttonX = footerX + (footerWidth - buttonWidth) / 2;
            boolean buttonHover = isInside(mouseX, mouseY, buttonX, footerY + 18, buttonWidth, 14);
            UiHelper.drawButton(extractor, buttonX, footerY + 18, buttonWidth, 14, 1, buttonHover);
            UiHelper.drawCartoonTextCentered(extractor, font, "COMBATTRE", buttonX + buttonWidth / 2f, footerY + 21, 0xFFFFFFFF, 0.85f);
            // This button spawns the pending boss directly.
            clickAreas.add(new HubBase.ClickArea(buttonX, footerY + 18, buttonWidth, 14, IdleMine::spawnBoss));
            if (buttonHover) showTooltip(extractor,
                    Component.literal(pending + " bloque le passage").withStyle(ChatFormatting.RED)
                            .append(Component.literal("\nVie : " + IdleMine.formatNumber(IdleMine.depthCost(save.depth) * 0.06)
                                    + " · " + IdleMine.bossTimeLimit() + " s pour le battre · dégâts ×" + IdleMine.formatDecimal(IdleMine.bossDamageMult())).withStyle(ChatFormatting.GRAY))
                            .append(Component.literal("\nVaincu : profondeur suivante, gemmes" + (save.depth + 1 >= 50 ? " et parfois un coffre" : "")).withStyle(ChatFormatting.GRAY)),
                    mouseX, mouseY);
        } else {
            double progressCost = IdleMine.depthCost(save.depth);
            // nextBoss is the next multiple of ten strictly above the current depth: 23 gives 30,
            // and 30 gives 40.
            int nextBoss = (save.depth / 10 + 1) * 10;
            // The zone name leaves 70 px for the "Boss : N" label on the right.
            UiHelper.drawCartoonText(extractor, font, UiHelper.truncateWithEllipsis(font, IdleMine.MINE_ZONES.get(save.mine).name(), footerWidth - 70, 0.95f), footerX, footerY + 7, 0xFFFFF2C0, 0.95f);
            if (isInside(mouseX, mouseY, footerX, footerY + 5, footerWidth - 70, 12)) {
                // −1 when there is no next zone, so the tooltip's second line stays empty and
                // MINE_ZONES.get(save.mine + 1) is never reached.
                int zonePassDepth = IdleMine.hasNextZone() ? IdleMine.nextZoneDepth() : -1;
                showTooltip(extractor, Component.literal(IdleMine.MINE_ZONES.get(save.mine).name() + " · production ×" + IdleMine.formatDecimal(IdleMine.MINE_ZONES.get(save.mine).mult()))
                                .withStyle(ChatFormatting.GOLD)
                                .append(Component.literal(zonePassDepth > 0
                                        ? "\nZone suivante : " + IdleMine.MINE_ZONES.get(save.mine + 1).name() + " (×" + IdleMine.formatDecimal(IdleMine.MINE_ZONES.get(save.mine + 1).mult()) + ") à la profondeur " + zonePassDepth
                                        : "").withStyle(ChatFormatting.GRAY)),
                        mouseX, mouseY);
            }
            String nextLabel = "Boss : " + nextBoss;
            drawText(extractor, nextLabel, footerX + footerWidth - font.width(nextLabel), footerY + 7, 0xFFFFB0A0);
            UiHelper.drawProgressBar(extractor, footerX, footerY + 19, footerWidth, 11, save.depthProgress / progressCost, 0);
            String progress = IdleMine.formatNumber(save.depthProgress) + " / " + IdleMine.formatNumber(progressCost);
            extractor.text(font, progress, footerX + (footerWidth - font.width(progress)) / 2, footerY + 21, 0xFFFFFFFF, true);
        }

        String callToAction = null, callHint = null;
        int callTab = -1, shardsNow = IdleMine.shardsAvailable();
        // Only one call to action is shown, chosen in order: singularity, then ascension, then
        // prestige when shards are available.
        if (IdleMine.canSingularity()) {
            callToAction = "SINGULARITÉ";
            callTab = TAB_SINGULARITY;
            callHint = "Une singularité est possible : onglet Singularité.";
        } else if (IdleMine.canAscend()) {
            callToAction = "ASCENSION";
            callTab = TAB_CONSTELLATION;
            callHint = "Une ascension est possible : onglet Constellation.";
        } else if (shardsNow > 0) {
            callToAction = "PRESTIGE +" + shardsNow;
            callTab = TAB_WORKSHOP;
            callHint = "Prestige possible : +" + shardsNow + " éclat" + (shardsNow > 1 ? "s" : "") + " pour l'Atelier.";
        }
        int staminaRight = footerWidth;
        if (callToAction != null) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 300.0);
            int btnWidth = Math.min(footerWidth / 2, UiHelper.cartoonWidth(font, callToAction, 0.75f) + 14), btnX = footerX + footerWidth - btnWidth;
            // The stamina bar shrinks to end 6 px before the button.
            staminaRight = footerWidth - btnWidth - 6;
            boolean button2Hover = isInside(mouseX, mouseY, btnX, footerY + 33, btnWidth, 12);
            extractor.fill(btnX - 1, footerY + 32, btnX + btnWidth + 1, footerY + 46, Palette.withAlpha(0xFFB070FF, (int) (60 + 80 * pulse)));
            UiHelper.drawButton(extractor, btnX, footerY + 33, btnWidth, 12, 1, button2Hover);
            UiHelper.drawCartoonTextCentered(extractor, font, callToAction, btnX + btnWidth / 2f, footerY + 35, 0xFFFFFFFF, 0.75f);
            // callTab is reassigned above, so it cannot be captured by the lambda; this final copy
            // can.
            int targetTab = callTab;
            clickAreas.add(new HubBase.ClickArea(btnX, footerY + 33, btnWidth, 12, () -> {
                idleTab = targetTab;
                // The list scroll is reset so the new tab opens at its top.
                listScroll = 0;
            }));
            if (button2Hover) showTooltip(extractor, Component.literal(callHint), mouseX, mouseY);
        }

        // Stamina is out of 200. For example, a stamina of 50 gives a charge of 0.25, which draws
        // an orange bar a quarter wide. The bar is red when exhausted, orange below 30%, and green
        // otherwise.
        double charge = IdleMine.getClickStamina() / 200.0;
        extractor.fill(footerX, footerY + 37, footerX + staminaRight, footerY + 41, 0xA0201008);
        int filled = (int) Math.round(staminaRight * Math.clamp(charge, 0, 1));
        if (filled > 0) extractor.fill(footerX, footerY + 37, footerX + filled, footerY + 41,
                staminaLow ? 0xFFE05050 : (charge < 0.3 ? 0xFFF0A030 : 0xFF6FD86F));
        if (isInside(mouseX, mouseY, footerX, footerY + 34, staminaRight, 10))
            showTooltip(extractor, Component.literal(noClickChallenge ? "Défi « Sans clic » : seuls tes vrais blocs minés comptent."
                                    : "Endurance : " + Math.round(IdleMine.getClickStamina()) + " / " + 200)
                            .withStyle(ChatFormatting.GREEN)
                            .append(Component.literal("\nChaque clic en use 1, elle remonte de " + 2 + " par seconde.").withStyle(ChatFormatting.GRAY))
                            .append(Component.literal("\nVide : coups à " + 25 + " % jusqu'à ce qu'elle remonte à 30 %.").withStyle(ChatFormatting.GRAY))
                            .append(Component.literal("\nMaximum 12 clics comptés par seconde. Auto-clic = pioche bloquée 1 min.").withStyle(ChatFormatting.GRAY)),
                    mouseX, mouseY);

        // Closes the clip opened at the top of the method.
        extractor.disableScissor();
    }
}
