package usagemonitor.desktop.platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

/** Whether a path lives on another computer. */
public final class NetworkDrive {
    /** File system types that are reached over the network. */
    private static final Set<String> REMOTE_TYPES = Set.of("nfs", "nfs4", "cifs", "smb3", "smbfs", "fuse.sshfs",
            "9p", "afs", "ceph", "glusterfs");

    private NetworkDrive() {
    }

    /** A \\server\share or //server/share form: two separators, then something else. */
    public static boolean unc(String text) {
        return text.length() > 2 && separator(text.charAt(0)) && separator(text.charAt(1))
                && !separator(text.charAt(2));
    }

    /** On a network share: a UNC path, or a mounted network file system. */
    public static boolean remote(Path path) {
        Path absolute = path.toAbsolutePath();
        if (unc(absolute.toString())) {
            return true;
        }
        try {
            return REMOTE_TYPES.contains(Files.getFileStore(absolute).type().toLowerCase(Locale.ROOT));
        } catch (IOException unknown) {
            return false;
        }
    }

    private static boolean separator(char c) {
        return c == '\\' || c == '/';
    }
}
