package fr.zalsato.qol;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;

/**
 * Server vote reminder: subtitle, chat message and chime when a site's vote
 * is available, repeated every 30 minutes as long as no vote was recorded
 * for that site.
 * <p>
 * Each site records its own vote time, per profile.
 */
public final class VoteReminder {

	private VoteReminder() {
	}

	/** A voting site: where to open it in the browser and how long to wait. */
	public record VoteSite(String id, String label, String host, String url, int delayMinutes) {
	}

	/** Vote page. */
	public static final String VOTE_URL = "https://www.server.example/vote";
	/** Full notice shown when opening the vote page. */
	public static final String VOTE_HUB_NOTICE = "Fais /hub avant de voter : si tu votes en étant sur un "
			+ "serveur de minage, tu ne reçois pas tes clés (souci du serveur). Une fois au "
			+ "hub, vote puis /vote-claim.";

	/**
	 * The voting sites, numbered from 1 in this order: the ids key the stored
	 * votes, {player} in the URL is replaced with the URL-encoded name. Delays in
	 * minutes.
	 */
	public static final List<VoteSite> VOTE_SITES = List.of(
			new VoteSite("serveur-privenet", "Site 1", "serveur-prive.net",
					"https://serveur-prive.net/minecraft/example-server/vote/{player}", 90),
			new VoteSite("minecraftserversorg", "Site 2", "minecraftservers.org",
					"https://minecraftservers.org/vote/SERVER_ID?username={player}", 24 * 60));

	/** Last prompt time, per site id (in memory, not persisted). */
	private static final Map<String, Long> reminderTimes = new HashMap<>();
	private static int soundStep = -1;
	private static int soundDelay;
	/** Reminders are suppressed for 15 seconds after this time. */
	private static long remindersSuppressedAt;

	/** The current player's name (votes are per profile). */
	public static String getPlayerName() {
		return Minecraft.getInstance().getUser().getName();
	}

	/** Vote-map key: per (lowercased) profile AND per site. */
	private static String voteKey(VoteSite site) {
		// Keys are lowercased so that name case does not split a player's votes.
		return getPlayerName().toLowerCase(Locale.ROOT) + ":" + site.id();
	}

	/**
	 * Time left (ms) before this profile can vote again on this site
	 * (0 if never voted — i.e. already available).
	 */
	public static long remainingCooldownMs(VoteSite site) {
		Long lastVote = ModuleRegistry.config.votes.get(voteKey(site));
		if (lastVote == null) {
			return 0;
		}
		// For example, a vote 60 min ago on a 90-minute site leaves 30 min, that is 1,800,000 ms.
		// Past expiry the result is clamped to 0.
		return Math.max(0, lastVote + site.delayMinutes * 60_000L - System.currentTimeMillis());
	}

	/** Site by its 1-based numbering (the one displayed in messages), or null if out of range. */
	public static VoteSite getSite(int number) {
		return number >= 1 && number <= VOTE_SITES.size() ? VOTE_SITES.get(number - 1) : null;
	}

	/** Opens a site's vote page in the browser and records the vote. */
	public static void openVoteSite(VoteSite site) {
		// The name is URL-encoded before it goes into the path or query string.
		String url = site.url.replace("{player}", URLEncoder.encode(getPlayerName(), StandardCharsets.UTF_8));
		Util.getPlatform().openUri(url);
		// The vote is recorded as soon as the page opens, whether or not the vote went through on
		// the site.
		recordVote(site);
		ModuleRegistry.sendMessage(Component.literal("Vote ouvert dans ton navigateur (" + site.host + ").")
				.withStyle(ChatFormatting.GRAY));
	}

	/**
	 * Records a vote for this profile on this site: the cooldown starts and
	 * reminders stop.
	 */
	public static void recordVote(VoteSite site) {
		ModuleRegistry.config.votes.put(voteKey(site), System.currentTimeMillis());
		// Clearing the prompt time means the next reminder for this site can fire as soon as it
		// becomes available again.
		reminderTimes.remove(site.id());
		ModuleRegistry.config.save();
	}

	/**
	 * Cancels a recorded vote: resumes reminders on
	 * this site for this profile.
	 */
	public static void clearVote(VoteSite site) {
		ModuleRegistry.config.votes.remove(voteKey(site));
		reminderTimes.remove(site.id());
		ModuleRegistry.config.save();
	}

	/** Sends /vote-claim to collect earned keys. */
	public static void sendVoteClaim(Minecraft client) {
		if (client.getConnection() != null) {
			client.getConnection().sendCommand("vote-claim");
		}
	}

	/** Formats a duration as "Xh MMmin SSs", leaving out leading zero units. */
	public static String formatDuration(long ms) {
		// The duration is rounded up to whole seconds, so 1 ms shows as "1s" and only 0 shows as
		// "0s".
		long totalSeconds = (ms + 999) / 1000;
		long hours = totalSeconds / 3600;
		long minutes = totalSeconds % 3600 / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return hours + "h " + String.format(Locale.ROOT, "%02d", minutes) + "min "
					+ String.format(Locale.ROOT, "%02d", seconds) + "s";
		}
		if (minutes > 0) {
			return minutes + "min " + String.format(Locale.ROOT, "%02d", seconds) + "s";
		}
		return seconds + "s";
	}

	/**
	 * Suppresses vote reminders for 15 seconds from now.
	 */
	public static void suppressReminders() {
		remindersSuppressedAt = System.currentTimeMillis();
	}

	/** Plays the pending chime every tick and checks the reminders once per second in game. */
	public static void onClientTick(Minecraft client) {
		// The chime plays before the player and module checks, so a chime that has already started
		// finishes even if those checks fail.
		playVoteChime(client);
		if (client.player == null || !ModuleRegistry.isEnabled("vote")) {
			return;
		}
		// Reminders are checked only every 20 ticks, about once a second.
		if (client.player.tickCount % 20 != 0) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - remindersSuppressedAt < 15_000L) {
			return;
		}
		// One reminder per available site, repeated every 30 minutes.
		for (VoteSite site : VOTE_SITES) {
			if (remainingCooldownMs(site) > 0) {
				continue;
			}
			Long lastPrompt = reminderTimes.get(site.id());
			int remindAfterMinutes = 30;
			// With no previous prompt, the site is announced right away. After that, it is
			// announced again only once 30 minutes have passed.
			if (lastPrompt != null
					&& (remindAfterMinutes <= 0
							|| now - lastPrompt < remindAfterMinutes * 60_000L)) {
				continue;
			}
			reminderTimes.put(site.id(), now);
			notifyVoteAvailable(client, site);
		}
	}

	private static void notifyVoteAvailable(Minecraft client, VoteSite site) {
		// On-screen subtitle, then a chat message with clickable buttons.
		HudManager.showSubtitle(Component.literal("🗳 Vote disponible").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD),
				Component.literal("Vote sur le " + site.label + " (" + site.host + ")"), 8_000L);
		ModuleRegistry.sendMessage(Component.literal("Tu peux voter sur le " + site.label + " (" + site.host + "). ")
				.withStyle(ChatFormatting.GREEN)
				.append(linkButton("[Voter]", "/qol vote " + (VOTE_SITES.indexOf(site) + 1),
						"Ouvrir " + site.host + " avec ton pseudo"))
				.append(Component.literal(" "))
				.append(linkButton("[Déjà fait]", "/qol vote " + (VOTE_SITES.indexOf(site) + 1) + " fait",
						"Lancer le compte à rebours sans ouvrir le site")));
		if (ModuleRegistry.config.voteSound) {
			// Setting these starts the chime; playVoteChime then plays it one tick at a time.
			soundStep = 0;
			soundDelay = 0;
		}
	}

	/** Rising chime: four notes, spaced a few ticks apart. */
	private static void playVoteChime(Minecraft client) {
		if (soundStep < 0) {
			return;
		}
		// After the first note, each later note waits 3 ticks, which means 4 ticks between notes.
		if (soundDelay-- > 0) {
			return;
		}
		float[] pitches = { 1.0F, 1.26F, 1.5F, 2.0F };
		client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), pitches[soundStep], 0.9F));
		soundStep++;
		soundDelay = 3;
		// Setting soundStep to -1 stops the chime until the next notification.
		if (soundStep >= pitches.length) {
			soundStep = -1;
		}
	}

	/** Small underlined segment that runs a command on click. */
	private static MutableComponent linkButton(String label, String command, String hover) {
		return Component.literal(label).withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
				.withClickEvent(new ClickEvent.RunCommand(command))
				.withHoverEvent(new HoverEvent.ShowText(Component.literal(hover))));
	}
}
