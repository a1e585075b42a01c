package usagemonitor.desktop.platform;

import java.nio.file.Path;
import java.util.Locale;

/** The process environment the app reads: variables, the home folder and the kind of system. */
public interface Env {
    /** The variable's value, or null when it is unset. */
    String get(String name);

    Path home();

    boolean isWindows();

    /** This process's own environment. */
    static Env system() {
        return new Env() {
            @Override
            public String get(String name) {
                return System.getenv(name);
            }

            @Override
            public Path home() {
                return Path.of(System.getProperty("user.home"));
            }

            @Override
            public boolean isWindows() {
                return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
            }
        };
    }
}
