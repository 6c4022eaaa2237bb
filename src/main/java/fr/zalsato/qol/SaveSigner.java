package fr.zalsato.qol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Signature d'intégrité de la sauvegarde : HMAC-SHA256 des statistiques critiques, calculé avec la
 * sérialisation de Gson de chaque champ. La clé n'est jamais stockée en clair : elle est dérivée à
 * l'exécution. Une sauvegarde sans signature est signalée comme « new ».
 */
public final class SaveSigner {
	private SaveSigner() {}

	// Champs couverts par la signature.
	private static final String[] SIGNED_KEYS = { "season", "coins", "totalEarned", "workers", "pickaxe", "mine",
			"shards", "gems", "prestiges", "prestigesTotal", "ascensionsTotal", "singularities", "maxDepth",
			"bossesBeaten", "allTime", "souls", "weekEarned", "seasonXp", "tampered" };
	private static final String SIG_KEY = "sig";
	private static byte[] KEY_BYTES; // calcul paresseux, jamais persisté

	/**
	 * The key is computed once and cached. It includes SIGNED_KEYS.length, so adding or removing a
	 * signed field changes the key and turns every existing signature into "bad".
	 */
	private static byte[] deriveKey() throws Exception {
		if (KEY_BYTES == null) {
			// Clé dérivée d'une suite pseudo-aléatoire fixe, puis hachée en SHA-256.
			StringBuilder sb = new StringBuilder();
			int v = 0x2B7E1516;
			for (int i = 0; i < 24; i++) {
				v = v * 1103515245 + 12345 + i * 40503;
				sb.append((char) (0x21 + ((v >>> 11) % 90)));
			}
			sb.append(SIGNED_KEYS.length).append("BlokaMine Idle");
			KEY_BYTES = java.security.MessageDigest.getInstance("SHA-256")
					.digest(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		return KEY_BYTES;
	}

	private static String computeHmac(JsonObject root) throws Exception {
		StringBuilder msg = new StringBuilder();
		// Fields are hashed in SIGNED_KEYS order, not JSON order. A missing field and a JSON null
		// both hash as an empty value, so the two cannot be told apart.
		for (String key : SIGNED_KEYS) {
			JsonElement e = root.get(key);
			msg.append(key).append('=').append(e == null || e.isJsonNull() ? "" : e.toString()).append('|');
		}
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
		mac.init(new javax.crypto.spec.SecretKeySpec(deriveKey(), "HmacSHA256"));
		return java.util.HexFormat.of().formatHex(mac.doFinal(msg.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	/** Signe l'objet racine (remplace une éventuelle signature existante). */
	public static void sign(JsonObject root) throws Exception {
		// Any old signature is removed before the new value is stored, so the root holds exactly
		// one signature.
		root.remove(SIG_KEY);
		root.add(SIG_KEY, new JsonPrimitive(computeHmac(root)));
	}

	/** Vérifie l'objet racine : "ok" (signature valide), "new" (sauvegarde sans signature), "bad" (modifiée). */
	public static String verify(JsonObject root) {
		try {
			JsonElement sig = root.get(SIG_KEY);
			if (sig == null || !sig.isJsonPrimitive()) return "new";
			// Works on a copy so the caller's object keeps its signature.
			JsonObject copy = root.deepCopy();
			copy.remove(SIG_KEY);
			String expected = computeHmac(copy);
			// Constant-time comparison of the hex strings.
			return java.security.MessageDigest.isEqual(expected.getBytes(java.nio.charset.StandardCharsets.UTF_8),
					sig.getAsString().getBytes(java.nio.charset.StandardCharsets.UTF_8)) ? "ok" : "bad";
		} catch (Exception e) {
			// Any failure during verification is reported as a modified save.
			return "bad";
		}
	}
}
