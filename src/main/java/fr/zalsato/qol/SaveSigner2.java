package fr.zalsato.qol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Progress-file signature: an HMAC-SHA256 over a fixed list of fields, with a key
 *  derived at runtime.
 */
public final class SaveSigner2 {
        /** Fixed field order: the signature covers an explicit key list, never the
     *  JSON text as a whole. */
    private static final String[] SIGNED_KEYS = {
        "xp", "mineXp", "fightXp", "sante", "force", "defense", "chance", "hp",
        "reserve", "blocks", "pick", "defeats", "kills", "krampus", "playMs",
        "items", "skills", "created", "tampered", "resProg"};
        /**
         * This field is removed before signing, so the signature never covers itself.
         */
        private static final String FIELD = "sig";

    /**
     * Derived on first use and reused for every later sign or check.
     */
    private static byte[] signingKey;

    private SaveSigner2() { }

    private static byte[] deriveKey() throws Exception {
        if (signingKey == null) {
            int seed = 1511506142;
            StringBuilder acc = new StringBuilder();
            for (int i = 0; i < 24; i++) {
                seed = seed * 1103515245 + 12345 + i * 40503;
                acc.append((char) (0x21 + ((seed >>> 11) % 90)));
            }
            acc.append(19).append("Sauvons Noël");
            signingKey = MessageDigest.getInstance("SHA-256")
                .digest(acc.toString().getBytes(StandardCharsets.UTF_8));
        }
        return signingKey;
    }

    private static String canonical(JsonObject root) {
        StringBuilder sb = new StringBuilder();
        // Key order is part of the signed text; reordering or renaming SIGNED_KEYS changes every
        // signature.
        for (String key : SIGNED_KEYS) {
            JsonElement value = root.get(key);
            // resProg is skipped when absent, so files without it keep the same signature;
            // a file that carries it is checked with it.
            if (value == null && "resProg".equals(key)) continue;
            // A missing field and a JSON null both give an empty value, so they sign identically.
            sb.append(key).append('=')
                .append(value == null || value.isJsonNull() ? "" : value.toString())
                .append('|');
        }
        return sb.toString();
    }

    private static String sig(JsonObject root) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(deriveKey(), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(
            canonical(root).getBytes(StandardCharsets.UTF_8)));
    }

    /** Adds (or refreshes) the signature field in place. */
    public static void sign(JsonObject root) throws Exception {
        // Removing the field first makes sign hash the same fields that checkSignature hashes
        // after stripping its copy.
        root.remove(FIELD);
        root.add(FIELD, new JsonPrimitive(sig(root)));
    }

    /** "ok" = signature valid · "new" = unsigned · "bad" = mismatch or error. */
    public static String checkSignature(JsonObject root) {
        try {
            JsonElement field = root.get(FIELD);
            if (field == null || !field.isJsonPrimitive()) return "new";
            // Works on a copy so the check never alters the caller's object.
            JsonObject copy = root.deepCopy();
            copy.remove(FIELD);
            byte[] expected = sig(copy).getBytes(StandardCharsets.UTF_8);
            byte[] actual = field.getAsString().getBytes(StandardCharsets.UTF_8);
            // Constant-time comparison of the hex text; it is case-sensitive, so uppercase hex
            // compares as "bad".
            return MessageDigest.isEqual(expected, actual) ? "ok" : "bad";
        } catch (Exception e) {
            // Any failure, including a missing HMAC algorithm, reads as "bad", never as "new".
            return "bad";
        }
    }
}
