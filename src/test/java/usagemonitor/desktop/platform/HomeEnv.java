package usagemonitor.desktop.platform;

import java.nio.file.Path;

/** The environment of a user on Linux with this home and no variables set, for tests. */
public final class HomeEnv {
    private HomeEnv() {
    }

    public static Env of(Path home) {
        return new Env() {
            @Override
            public String get(String name) {
                return null;
            }

            @Override
            public Path home() {
                return home;
            }

            @Override
            public boolean isWindows() {
                return false;
            }
        };
    }
}
