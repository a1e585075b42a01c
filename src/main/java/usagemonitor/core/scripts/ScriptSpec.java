/*
 * Describes one script edit or addition as a small JSON object and checks it both when it is built
 * and when it is read back. The factory methods build a spec, and problem() holds the value rules.
 * encode() runs those rules, then writes the JSON under a byte bound. decode() and decodeFile()
 * parse UTF-8 bytes; of() then checks the version, operation, keys and field types before running
 * the same problem() rules, so every decoded spec also passes problem().
 */
package usagemonitor.core.scripts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.payload.PayloadException;

/**
 * The number is written under "n" for EDIT and under "from" for ADD. A null every or limit means
 * the key is left out, which is a different command from 0.
 */
public record ScriptSpec(ScriptSpec.Op op, int number, String name, String about, Integer every, Integer limit) {

    public static final int VERSION = 1;
    public static final int MAX_BYTES = 1024;
    public static final int MAX_SPECS = 50;
    public static final int MAX_FILE_BYTES = 64 * 1024;
    public static final int MAX_MINUTES = 1440;

    static final Set<String> SETTINGS = Set.of("name", "about", "every", "limit");

    /**
     * Each op carries its JSON word and the key its number goes under, so encode() and of() share
     * one mapping.
     */
    public enum Op {
        EDIT("edit", "n"),
        ADD("add", "from");
        public final String word;
        public final String numberKey;
        Op(String word, String numberKey) { this.word = word; this.numberKey = numberKey; }
    }

    public static ScriptSpec edit(int n, String name, String about, Integer every, Integer limit) {
        return new ScriptSpec(Op.EDIT, n, name, about, every, limit);
    }

    public static ScriptSpec add(int from, String name, String about, Integer every, Integer limit) {
        return new ScriptSpec(Op.ADD, from, name, about, every, limit);
    }

    /** The reason this spec is not acceptable, or null if it is. */
    public String problem() {
        if (op == null) return "Only edit and add.";
        if (number < ScriptControl.MIN_ID || number > ScriptControl.MAX_ID) return "The script number must be 1-9999.";
        if (op == Op.ADD && name == null) return "A new script needs a name.";
        if (name == null && about == null && every == null && limit == null) return "Nothing to change.";
        if (name != null && !LinkPayload.isAlias(name))
            return "The name must be 1-24 characters, without @, / or \\.";
        if (about != null && !ScriptList.aboutOk(about))
            return "The description must be 1-200 characters on one line.";
        if ((every != null && (every < 0 || every > MAX_MINUTES))
                || (limit != null && (limit < 0 || limit > MAX_MINUTES)))
            return "Minutes must be 0-" + MAX_MINUTES + ".";
        // With every absent, only ADD counts as running once; with every present, 0 means once. So
        // an add with limit 30 and no every is refused, while an edit with limit 30 and no every
        // passes.
        boolean once = every == null ? op == Op.ADD : every == 0;
        if (once && limit != null && limit > 0) return "A time limit is only for a script that repeats.";
        return null;
    }

    public byte[] encode() throws PayloadException {
        String bad = problem();
        if (bad != null) throw new PayloadException("spec: " + bad);

        // A LinkedHashMap fixes the key order as v, op, the number key, then whichever settings
        // are present.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("v", (long) VERSION);
        out.put("op", op.word);
        out.put(op.numberKey, (long) number);
        if (name != null) out.put("name", name);
        if (about != null) out.put("about", about);
        if (every != null) out.put("every", (long) every);
        if (limit != null) out.put("limit", (long) limit);

        byte[] bytes = Json.write(out).getBytes(StandardCharsets.UTF_8);
        // The bound counts UTF-8 bytes, so a character that needs several bytes uses up more of
        // the 1024.
        if (bytes.length > MAX_BYTES) throw new PayloadException("spec: too long"); // a bound, never truncation
        return bytes;
    }

    /** One spec. Unknown keys are refused, not ignored. */
    public static ScriptSpec decode(byte[] body) throws PayloadException {
        if (body == null || body.length > MAX_BYTES) throw new PayloadException("spec: at most " + MAX_BYTES + " bytes");
        return of(parse(body));
    }

    /** One spec, or a {"v":1,"specs":[...]} list of several. */
    public static List<ScriptSpec> decodeFile(byte[] body) throws PayloadException {
        if (body == null || body.length > MAX_FILE_BYTES) throw new PayloadException("specs: at most " + MAX_FILE_BYTES + " bytes");

        Map<?, ?> root = parse(body);
        // A root without "specs" is read as one spec, so a file holding a single spec object is
        // accepted as is.
        if (!root.containsKey("specs")) return List.of(of(root)); // a single spec object

        // The key set must match exactly. isWhole with bounds 1 and 1 accepts 1 or 1.0 and nothing
        // else.
        if (!root.keySet().equals(Set.of("v", "specs")) || !isWhole(root.get("v"), 1, 1))
            throw new PayloadException("specs: must have exactly the keys [specs, v], with v 1");
        if (!(root.get("specs") instanceof List<?> list) || list.size() > MAX_SPECS)
            throw new PayloadException("specs: must be a list of at most " + MAX_SPECS);

        List<ScriptSpec> specs = new ArrayList<>();
        // Entry numbers in messages start at 1, so a bad third item is reported as entry 3, and
        // one bad entry refuses the whole file.
        for (int i = 0; i < list.size(); i++)
            if (list.get(i) instanceof Map<?, ?> m) {
                try { specs.add(of(m)); }
                catch (PayloadException e) { throw new PayloadException("specs: entry " + (i + 1) + ": " + e.getMessage()); }
            } else throw new PayloadException("specs: entry " + (i + 1) + " is not an object");
        return specs;
    }

    private static Map<String, Object> parse(byte[] body) throws PayloadException {
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) text = text.substring(1); // drop a leading byte order mark
        // IllegalArgumentException from the parser is reported the same way as a JSON syntax
        // error.
        try { return Json.parseObject(text); }
        catch (JsonException | IllegalArgumentException e) { throw new PayloadException("spec: not a JSON object"); }
    }

    /** One spec out of a parsed object, checked field by field. */
    private static ScriptSpec of(Map<?, ?> root) throws PayloadException {
        if (!isWhole(root.get("v"), VERSION, VERSION)) throw new PayloadException("spec.v: must be " + VERSION);

        Op op = null;
        // op stays null when "op" is missing or matches no word. known.word.equals tolerates a
        // null value.
        for (Op known : Op.values()) if (known.word.equals(root.get("op"))) op = known;

        // A key the format does not know refuses the whole spec rather than being left out.
        if (op == null) throw new PayloadException("spec.op: must be edit or add");
        // The key check runs after op is known because the allowed number key depends on it: "n"
        // inside an add spec is an unknown key.
        for (Object key : root.keySet())
            if (!"v".equals(key) && !"op".equals(key) && !op.numberKey.equals(key) && !SETTINGS.contains(key))
                throw new PayloadException("spec: unknown key " + key);

        Object number = root.get(op.numberKey);
        if (!isWhole(number, ScriptControl.MIN_ID, ScriptControl.MAX_ID))
            throw new PayloadException("spec." + op.numberKey + ": must be a whole number 1-9999");

        Object name = root.get("name"), about = root.get("about");
        // containsKey separates a missing key from a JSON null. A missing name becomes null, while
        // "name": null is refused.
        if ((root.containsKey("name") && !(name instanceof String)) || (root.containsKey("about") && !(about instanceof String)))
            throw new PayloadException("spec: name and about must be text");

        // The cast is safe because isWhole has already confirmed a Number, and intValue is exact
        // within 1-9999.
        ScriptSpec spec = new ScriptSpec(op, ((Number) number).intValue(),
                (String) name, (String) about, minutes(root, "every"), minutes(root, "limit"));
        String bad = spec.problem();
        if (bad != null) throw new PayloadException("spec: " + bad);
        return spec;
    }

    /** null when the key is absent, because absent and zero are different commands. */
    private static Integer minutes(Map<?, ?> root, String name) throws PayloadException {
        if (!root.containsKey(name)) return null;
        Object value = root.get(name);
        // For example, 30 and 30.0 pass, while 30.5, -1 and 1441 are refused.
        if (!isWhole(value, 0, MAX_MINUTES))
            throw new PayloadException("spec." + name + ": must be a whole number of minutes 0-" + MAX_MINUTES);
        return ((Number) value).intValue();
    }

    private static boolean isWhole(Object value, long min, long max) {
        // NaN fails because NaN never equals rint(NaN), and infinities fail the max bound.
        return value instanceof Number n
                && n.doubleValue() == Math.rint(n.doubleValue()) && n.doubleValue() >= min && n.doubleValue() <= max;
    }
}
