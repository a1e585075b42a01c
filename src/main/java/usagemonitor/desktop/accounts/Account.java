package usagemonitor.desktop.accounts;

import java.nio.file.Path;
import java.util.Objects;

/**
 * One Claude Code configuration folder being watched. The {@code id} is a hash of the folder
 * path; the {@code alias} is the name shown for it.
 */
public final class Account {
    private final String id;
    private final String alias;
    private final Path configDir;
    private final boolean aliasFromFolder;
    private final boolean hidden;

    /**
     * Defaults to a typed alias (not from the folder) and a visible account.
     */
    public Account(String id, String alias, Path configDir) {
        this(id, alias, configDir, false);
    }

    public Account(String id, String alias, Path configDir, boolean aliasFromFolder) {
        this(id, alias, configDir, aliasFromFolder, false);
    }

    public Account(String id, String alias, Path configDir,
                   boolean aliasFromFolder, boolean hidden) {
        this.id = Objects.requireNonNull(id);
        this.alias = Objects.requireNonNull(alias);
        this.configDir = Objects.requireNonNull(configDir);
        this.aliasFromFolder = aliasFromFolder;
        this.hidden = hidden;
    }

    public String id() { return id; }
    public String alias() { return alias; }
    /** True when the alias was derived from the folder name; a typed alias clears it. */
    public boolean aliasFromFolder() { return aliasFromFolder; }
    public Path configDir() { return configDir; }
    /** Hidden accounts stay registered. */
    public boolean hidden() { return hidden; }

    /**
     * A new alias always counts as typed, so aliasFromFolder is cleared; id, folder and hidden
     * flag carry over.
     */
    public Account withAlias(String newAlias) {
        return new Account(id, newAlias, configDir, false, hidden);
    }

    public Account withHidden(boolean newHidden) {
        return new Account(id, alias, configDir, aliasFromFolder, newHidden);
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field, not only the id, so a renamed or re-hidden copy is not equal to
        // the instance it replaced.
        return o instanceof Account a && a.id.equals(id) && a.alias.equals(alias)
                && a.configDir.equals(configDir) && a.aliasFromFolder == aliasFromFolder
                && a.hidden == hidden;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, alias, configDir, aliasFromFolder, hidden);
    }

    @Override
    public String toString() { return "Account[" + alias + "]"; }
}
