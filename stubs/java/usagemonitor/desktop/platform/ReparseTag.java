// Stand-in for reading Windows reparse tags and online-only (cloud) attributes: the kind is
// unknown here, nothing is online-only, and a folder is simply a directory.
package usagemonitor.desktop.platform;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/** What kind of Windows reparse point a path is. */
public final class ReparseTag {
    public enum Kind {
        LINK, ONLINE, SPECIAL
    }

    private ReparseTag() {
    }

    /** Null when unknown. */
    public static Kind kind(Path path) {
        return null;
    }

    /** Whether the file is online-only, its content kept in the cloud. */
    public static boolean online(Path path) {
        return false;
    }

    /** Whether it is a folder, found without fetching an online-only file. */
    public static boolean folder(Path path) {
        return Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
    }
}
