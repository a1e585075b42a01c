package usagemonitor.desktop.platform;

import java.nio.file.Path;

import usagemonitor.core.Product;

/** Where the app keeps its data. */
public final class AppDirs {
    private AppDirs() {
    }

    /**
     * The data folder: %LOCALAPPDATA%\Stintmon on Windows, elsewhere $XDG_DATA_HOME/stintmon or
     * ~/.local/share/stintmon. It is not created here.
     */
    public static Path dataDir(Env env) {
        if (env.isWindows()) {
            String local = env.get("LOCALAPPDATA");
            Path base = local == null || local.isBlank()
                    ? env.home().resolve("AppData").resolve("Local") : Path.of(local);
            return base.resolve(Product.NAME);
        }
        String data = env.get("XDG_DATA_HOME");
        // The XDG rule: a relative path is ignored.
        Path base = data == null || data.isBlank() || !Path.of(data).isAbsolute()
                ? env.home().resolve(".local").resolve("share") : Path.of(data);
        return base.resolve(Product.ID);
    }
}
