package usagemonitor.desktop.accounts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import usagemonitor.core.json.Json;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.platform.Env;

/**
 * The set of accounts being watched. Discovery only *suggests* folders; nothing is watched
 * until it is added here.
 */
public final class AccountRegistry {
    /** Max characters in an alias, in code points. */
    public static final int MAX_ALIAS = 24;
    /**
     * Serves both as the stock folder name and as the prefix of the glob for extra folders.
     */
    static final String DEFAULT_DIR = ".claude";

    private final List<Account> accounts = new ArrayList<>();

    public List<Account> accounts() {
        return Collections.unmodifiableList(accounts);
    }

    /** Null when no account has this id. */
    public Account byId(String id) {
        for (Account a : accounts) {
            if (a.id().equals(id)) return a;
        }
        return null;
    }

    /**
     * Finds candidate Claude Code config folders: {@code $CLAUDE_CONFIG_DIR}, {@code ~/.claude},
     * and every {@code ~/.claude-*} / {@code ~/.claude_*} directory. Existing directories only;
     * suggestions, not registrations.
     */
    public static List<Path> discover(Env env) {
        // Keeps first-seen order and drops repeats after normalizing, so a CLAUDE_CONFIG_DIR that
        // points at ~/.claude is listed once, first.
        LinkedHashSet<Path> dirs = new LinkedHashSet<>();
        String configDirEnv = env.get("CLAUDE_CONFIG_DIR");
        if (configDirEnv != null && !configDirEnv.isBlank()) {
            addIfConfig(dirs, Paths.get(configDirEnv));
        }
        Path home = env.home();
        addIfConfig(dirs, home.resolve(DEFAULT_DIR));
        List<Path> extras = new ArrayList<>();
        if (Files.isDirectory(home)) {
            // The glob needs a '-' or '_' after ".claude": it matches ".claude-work" and
            // ".claude_2" but not ".claude", which was added above. An unreadable home leaves only
            // the env and default candidates.
            try (DirectoryStream<Path> s = Files.newDirectoryStream(home, DEFAULT_DIR + "[-_]*")) {
                for (Path p : s) {
                    extras.add(p);
                }
            } catch (IOException ignored) {
            }
        }
        // Deterministic order regardless of filesystem enumeration.
        Collections.sort(extras);
        for (Path p : extras) {
            addIfConfig(dirs, p);
        }
        return new ArrayList<>(dirs);
    }

    /** Only directories that contain a Claude Code {@code projects/} folder qualify. */
    private static void addIfConfig(Set<Path> dirs, Path candidate) {
        // Normalized so that differently written paths to one folder collapse to a single set
        // entry.
        Path p = candidate.toAbsolutePath().normalize();
        if (Files.isDirectory(p) && Files.isDirectory(p.resolve("projects"))) dirs.add(p);
    }

    /** Adds every candidate not already registered, returning what was added. */
    public List<Account> addDiscovered(List<Path> candidates) {
        List<Account> added = new ArrayList<>();
        for (Path dir : candidates) {
            if (byDir(dir) != null) continue;
            // "Main" is not derived from the folder name, so the stock folder is not flagged as
            // from-folder.
            boolean fromFolder = !isDefaultDir(dir);
            // The generated alias avoids case-insensitive clashes, so the uniqueness check in add
            // does not reject it.
            added.add(add(dir, uniqueAlias(defaultAlias(dir)), fromFolder));
        }
        return added;
    }

    public Account add(Path dir, String alias) {
        return add(dir, alias, false);
    }

    /**
     * Throws IllegalArgumentException on a folder already added, an invalid alias or an alias used
     * by another account. All checks run before the list changes, so a failed add leaves it as it
     * was.
     */
    public Account add(Path dir, String alias, boolean aliasFromFolder) {
        Path normalized = dir.toAbsolutePath().normalize();
        if (byDir(normalized) != null) {
            throw new IllegalArgumentException("folder already added");
        }
        alias = validateAlias(alias);
        requireUniqueAlias(alias, null);
        // The id depends only on the normalized path, so the same folder gets the same id in every
        // run.
        Account a = new Account(idFor(normalized), alias, normalized, aliasFromFolder);
        accounts.add(a);
        return a;
    }

    /**
     * The account itself is left out of the uniqueness check, so changing only the case of its own
     * alias is allowed. Throws IllegalArgumentException on an unknown id.
     */
    public Account rename(String id, String newAlias) {
        Account account = byId(id);
        if (account == null) throw new IllegalArgumentException("unknown account");
        newAlias = validateAlias(newAlias);
        requireUniqueAlias(newAlias, id);
        Account renamed = account.withAlias(newAlias);
        // Replaces the entry in place, so the account keeps its position in the list.
        accounts.set(accounts.indexOf(account), renamed);
        return renamed;
    }

    /** Sets the hidden flag; the account stays registered. */
    public Account setHidden(String id, boolean hidden) {
        Account account = byId(id);
        if (account == null) throw new IllegalArgumentException("unknown account");
        Account updated = account.withHidden(hidden);
        accounts.set(accounts.indexOf(account), updated);
        return updated;
    }

    /**
     * False when no account has this id.
     */
    public boolean remove(String id) {
        return accounts.removeIf(a -> a.id().equals(id));
    }

    // Matches the normalized form `add` stores, so a differently-worded path finds it.
    private Account byDir(Path dir) {
        Path normalized = dir.toAbsolutePath().normalize();
        for (Account a : accounts) {
            if (a.configDir().equals(normalized)) return a;
        }
        return null;
    }

    /**
     * A null exceptId checks every account, because no id equals null.
     */
    private void requireUniqueAlias(String alias, String exceptId) {
        for (Account a : accounts) {
            if (a.id().equals(exceptId)) continue;
            if (a.alias().equalsIgnoreCase(alias)) {
                throw new IllegalArgumentException("alias already used");
            }
        }
    }

    /**
     * Example: when "Work" is taken this gives "Work 2", then "Work 3". The base is cut so that
     * base plus suffix stays within MAX_ALIAS String units: a 24-unit base becomes its first 22
     * units plus " 2".
     */
    private String uniqueAlias(String base) {
        String alias = base;
        int n = 2;
        while (aliasTaken(alias)) {
            String suffix = " " + n;
            alias = base.substring(0, Math.min(base.length(),
                    MAX_ALIAS - suffix.length())) + suffix;
            n++;
        }
        return alias;
    }

    private boolean aliasTaken(String alias) {
        for (Account a : accounts) {
            if (a.alias().equalsIgnoreCase(alias)) return true;
        }
        return false;
    }

    /** Validates and strips an alias. Rejects empty or too long aliases and control characters,
     *  slashes, line/paragraph separators and "@" (unless {@link LinkPayload#spacedAt} allows it). */
    public static String validateAlias(String alias) {
        if (alias == null) throw new IllegalArgumentException("alias required");
        // Stripped before the length check, so surrounding whitespace is not stored and a
        // whitespace-only alias counts as empty.
        alias = alias.strip();
        // Counted in code points: 24 characters outside the Basic Multilingual Plane pass,
        // although the String length is 48.
        if (alias.isEmpty() || alias.codePointCount(0, alias.length()) > MAX_ALIAS) {
            throw new IllegalArgumentException("alias must be 1-" + MAX_ALIAS + " characters");
        }
        for (int i = 0; i < alias.length(); i++) {
            char c = alias.charAt(i);
            // An '@' passes only where LinkPayload.spacedAt accepts that position; every other '@'
            // is rejected below.
            if (c == '@' && LinkPayload.spacedAt(alias, i)) continue;
            if (Character.isISOControl(c) || c == '@' || c == '/' || c == '\\'
                    || c == 0x2028 || c == 0x2029) {
                throw new IllegalArgumentException("alias has a character that is not allowed");
            }
        }
        return alias;
    }

    /** True when the folder is the stock {@code ~/.claude}. */
    static boolean isDefaultDir(Path dir) {
        // Only the last path component is compared, so any folder named ".claude" counts, wherever
        // it is. A root path has no file name and is never the default.
        return dir.getFileName() != null && dir.getFileName().toString().equals(DEFAULT_DIR);
    }

    /** Default display name for a folder: the suffix after {@code ~/.claude-}, keeping the word
     *  {@code Main} for the default {@code ~/.claude} folder, else the folder name without the
     *  leading dot. */
    static String defaultAlias(Path dir) {
        // A path with no file name gets an empty name and falls through to "Account" below.
        String name = dir.getFileName() == null ? "" : dir.getFileName().toString();
        String base;
        if (name.equals(DEFAULT_DIR)) {
            base = "Main";
        } else if (name.startsWith(DEFAULT_DIR + "-") || name.startsWith(DEFAULT_DIR + "_")) {
            // ".claude-work" gives "work". ".claude_" gives an empty base, which becomes
            // "Account".
            base = name.substring(DEFAULT_DIR.length() + 1);
        } else {
            base = name.startsWith(".") ? name.substring(1) : name;
        }
        // Drop control characters, '@', '/' and '\', and clamp to the alias length.
        StringBuilder clamped = new StringBuilder();
        // The limit counts code points left after filtering. The strip that follows can make the
        // result shorter still.
        base.codePoints()
                .filter(c -> !Character.isISOControl(c) && c != '@' && c != '/' && c != '\\')
                .limit(MAX_ALIAS)
                .forEach(clamped::appendCodePoint);
        base = clamped.toString().strip();
        return base.isEmpty() ? "Account" : base;
    }

    /** Stable account id: SHA-256 of the canonical path, truncated to 6 bytes, hex-encoded,
     *  prefixed {@code a}. */
    static String idFor(Path normalizedDir) {
        try {
            // Normalizes again, so the id is the same whether or not the caller already
            // normalized. Six bytes give 12 hex digits, so an id is 13 characters long.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(normalizedDir.toAbsolutePath().normalize().toString()
                            .getBytes(StandardCharsets.UTF_8));
            return "a" + HexFormat.of().formatHex(digest, 0, 6);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public void save(Path file) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Account a : accounts) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.id());
            m.put("alias", a.alias());
            m.put("dir", a.configDir().toString());
            // Written only when true; load reads a missing flag as false.
            if (a.aliasFromFolder()) m.put("fromFolder", Boolean.TRUE);
            if (a.hidden()) m.put("hidden", Boolean.TRUE);
            list.add(m);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("v", 1L);
        root.put("accounts", list);
        AtomicFiles.writeString(file, Json.write(root));
    }

    public static AccountRegistry load(Path file) throws IOException {
        AccountRegistry registry = new AccountRegistry();
        // A missing file gives an empty registry.
        if (!Files.exists(file)) return registry;
        List<?> list = Json.list(Json.parseObject(AtomicFiles.readString(file)), "accounts");
        if (list == null) return registry;
        for (Object o : list) {
            String alias = Json.str(o, "alias");
            String dir = Json.str(o, "dir");
            // Entries without an alias or a folder are skipped.
            if (alias == null || dir == null) continue;
            // A bad entry must not abort the whole load - drop that entry, keep the rest.
            try {
                // The id is recomputed from the folder rather than read back from the file.
                // Duplicates and invalid aliases are rejected here, and the catch below drops
                // them.
                Account added = registry.add(Paths.get(dir), alias,
                        Boolean.TRUE.equals(Json.bool(o, "fromFolder")));
                if (Boolean.TRUE.equals(Json.bool(o, "hidden"))) {
                    // Applied after add, because add takes no hidden flag.
                    registry.setHidden(added.id(), true);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return registry;
    }

    /** Aliases in case-insensitive alphabetical order. */
    public List<String> aliasesSorted() {
        List<String> aliases = new ArrayList<>();
        for (Account a : accounts) aliases.add(a.alias());
        // Locale.ROOT keeps the order independent of the default locale's case rules.
        aliases.sort((x, y) ->
                x.toLowerCase(Locale.ROOT).compareTo(y.toLowerCase(Locale.ROOT)));
        return aliases;
    }
}
