package fr.zalsato.qol.hud;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

// une regle de rarete : un message correspond si, pour chaque groupe de mots,
// AU MOINS UN des mots est present (groupes = ET).
public class RareRule {
    public String name;
    public String world; // monde (dimension) que cette rarete indique dans le widget
    public long oneIn; // proportion : 1 chance sur N
    public List<List<String>> keywords = new ArrayList<>();
    public List<String> exclude = new ArrayList<>(); // si un de ces mots est present -> pas cette rarete
    // variantes exclusives pour cette rarete : recherchees telles quelles
    // dans le message (nombres remplaces par #)
    public List<String> aliases = new ArrayList<>();

    // table de correspondance vers les lettres latines
    private static final String LOOKALIKES_FROM =

            "" +
            "";

    private static final String LOOKALIKES_TO =

            "abcdefghijklmnopqrstuvwyzi";

    // glyphe de chaque nom de rang -> ajoute aux mots-cles lors de la migration v3
    public static final Map<String, String> GLYPHS = Map.ofEntries(
            Map.entry("Légendaire", ""),
            Map.entry("Ultime", ""),
            Map.entry("Antique", ""),
            Map.entry("Mythique", ""),
            Map.entry("Ancestral", ""),
            Map.entry("Primordial", ""),
            Map.entry("Astral", ""),
            Map.entry("Céleste", ""),
            Map.entry("Divin", ""),
            Map.entry("Spectral", ""),
            Map.entry("Pulsar", ""),
            Map.entry("Void", ""));


    public RareRule() {}

    public RareRule(String name, String world, long oneIn, List<List<String>> keywords) {
        this.name = name;
        this.world = world;
        this.oneIn = oneIn;
        this.keywords = keywords;
    }

    // ajoute un mot-cle au dernier groupe ; false si deja present ou sans groupe
    public boolean addKeyword(String word) {
        if (keywords == null || keywords.isEmpty()) return false;
        List<String> dernier = keywords.get(keywords.size() - 1);
        if (dernier.contains(word)) return false;
        List<String> maj = new ArrayList<>(dernier);
        maj.add(word);
        keywords.set(keywords.size() - 1, maj);
        return true;
    }

    // ajoute une variante exclusive ; false si vide ou deja presente
    public boolean addAlias(String raw) {
        if (aliases == null) aliases = new ArrayList<>();
        if (raw.isBlank() || aliases.contains(raw)) return false;
        aliases.add(raw);
        return true;
    }

    // autre lettre (Lo) ou caractere a usage prive (glyphes de police custom)
    public static boolean isLetterLike(int cp) {
        int t = Character.getType(cp);
        return t == Character.OTHER_LETTER || t == Character.PRIVATE_USE;
    }

    // exclusions : ex. "super rare" n'est PAS une Rare (les deux noms coexistent)
    private RareRule withExcludes(String... excludes) {
        this.exclude = new ArrayList<>(List.of(excludes));
        return this;
    }

    // le message correspond a cette rarete (alias exclusif OU signature)
    public boolean matches(String msg) {
        return matchesAlias(msg) || matchesKeywords(msg);
    }

    // alias : le message contient-il une variante exclusive ?
    public boolean matchesAlias(String msg) {
        if (aliases == null) return false;
        // nombres -> #
        String norm = msg.replaceAll("[0-9][0-9 .,]*", "#");
        for (String a : aliases) {
            if (a.isBlank()) continue;
            if (norm.contains(a)) return true;
        }
        return false;
    }

    // retire une variante exclusive, false si introuvable
    public boolean removeAlias(String raw) {
        return aliases != null && aliases.remove(raw);
    }

    // le message contient-il un des mots exclus de cette rarete ?
    public boolean rejects(String msg) {
        if (exclude != null) {
            for (String ex : exclude) {
                if (containsTerm(msg, normalizeText(ex))) return true;
            }
        }
        return false;
    }

    // signature : mots-cles (AU MOINS UN de chaque groupe) ET aucun mot exclu
    public boolean matchesKeywords(String msg) {
        if (keywords == null || keywords.isEmpty() || rejects(msg)) return false;
        for (List<String> group : keywords) {
            boolean ok = false;
            for (String kw : group) {
                if (containsTerm(msg, normalizeText(kw))) {
                    ok = true;
                    break;
                }
            }
            if (!ok) return false;
        }
        return true;
    }

    // terme (echappe avec Pattern.quote) cherche dans un texte deja normalise
    public static boolean containsTerm(String blob, String term) {
        if (term.isBlank()) return false;
        String t = term.strip();
        return Pattern.compile("" + Pattern.quote(t) + "").matcher(blob).find();
    }


    // normalise un texte : decomposition NFKD, table de correspondance des lettres,
    // espaces speciaux -> espace, minuscules
    public static String normalizeText(String text) {
        String s = text
                // ǫ/Ǫ -> q, sinon NFKD les decompose
                .replace('ǫ', 'q')
                .replace('Ǫ', 'q');
        s = Normalizer.normalize(s, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}", "");
        StringBuilder sb = new StringBuilder(s.length());
        s.codePoints().forEach(cp -> {
            int i = cp < 0x10000 ? LOOKALIKES_FROM.indexOf((char) cp) : -1;
            if (i >= 0) sb.append(LOOKALIKES_TO.charAt(i));
            else if (cp == 0xA0 || cp == 0x202F || cp == 0x2009) sb.append(' '); // espaces insecables / fins
            else sb.appendCodePoint(cp);
        });
        return sb.toString().toLowerCase(Locale.ROOT);
    }


    // chaque groupe : variantes separees par "|"
    private static List<List<String>> toKeywordGroups(String... variants) {
        List<List<String>> groups = new ArrayList<>();
        for (String group : variants) {
            groups.add(List.of(group.split("\\|")));
        }
        return groups;
    }

    // regle Halloween
    public static RareRule halloweenRule() {
        return new RareRule("Halloween", "TOUS", 10000, toKeywordGroups(
                "minerai|lingot|fragment|citrouille", "halloween|\ua5db"));
    }

    // regles par defaut
    public static List<RareRule> defaultRules() {
        // drop = "minerai" ou "lingot"
        String ore = "minerai|lingot";

        List<RareRule> rules = new ArrayList<>();

        // --------- OVERWORLD
        rules.add(new RareRule("Peu commun", "OVERWORLD", 4000, toKeywordGroups(ore, "peu commun|\ua58b")));
        rules.add(new RareRule("Rare", "OVERWORLD", 8000, toKeywordGroups(ore, "rare|\ua58c"))
                .withExcludes("super rare"));
        rules.add(new RareRule("Super rare", "OVERWORLD", 16000, toKeywordGroups(ore, "super rare|\ua58d")));
        rules.add(new RareRule("Épique", "OVERWORLD", 50000, toKeywordGroups(ore, "epique|\ua58e")));
        rules.add(new RareRule("Élite", "OVERWORLD", 100000, toKeywordGroups(ore, "elite|\ua58f")));

        // ------- NETHER
        String netherDrop = "ancient debris|debris|fragment";
        rules.add(new RareRule("Légendaire", "NETHER", 2000, toKeywordGroups(netherDrop, "legendaire|\ua590")));
        rules.add(new RareRule("Ultime", "NETHER", 8000, toKeywordGroups(netherDrop, "ultime|\ua591")));
        rules.add(new RareRule("Antique", "NETHER", 32000, toKeywordGroups(netherDrop, "antique|\ua592")));
        rules.add(new RareRule("Mythique", "NETHER", 128000, toKeywordGroups(netherDrop, "mythique|\ua593")));
        rules.add(new RareRule("Ancestral", "NETHER", 512000, toKeywordGroups(netherDrop, "ancestral|\ua594")));

        // ------- END
        String endFrag = "minerai|fragment";
        rules.add(new RareRule("Astrallyth", "END", 2000, toKeywordGroups("astrallyth")));
        rules.add(new RareRule("Excellyth", "END", 100000, toKeywordGroups("excellyth")));
        rules.add(new RareRule("Primordial", "END", 1000000, toKeywordGroups(endFrag, "primordial|\ua595")));
        rules.add(new RareRule("Astral", "END", 2000000, toKeywordGroups(endFrag, "astral|\ua596")));
        rules.add(new RareRule("Céleste", "END", 4000000, toKeywordGroups(endFrag, "celeste|\ua597")));
        rules.add(new RareRule("Divin", "END", 8000000, toKeywordGroups(endFrag, "divin|\ua598")));

        // ------- HEAVENS
        rules.add(new RareRule("Nébullyth", "HEAVENS", 2000, toKeywordGroups("nebullyth")));
        rules.add(new RareRule("Spectral", "HEAVENS", 1000000, toKeywordGroups(endFrag, "spectral|\ua599")));
        rules.add(new RareRule("Pulsar", "HEAVENS", 10000000, toKeywordGroups(endFrag, "pulsar|\ua59a")));
        rules.add(new RareRule("Void", "HEAVENS", 100000000, toKeywordGroups(endFrag, "void|\ua59b")));

        // regle Halloween
        rules.add(halloweenRule());

        return rules;
    }
}
