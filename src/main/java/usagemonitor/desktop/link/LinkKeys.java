/*
 * Loads this computer's static link keys from a JSON file in the data directory, or makes and
 * saves new ones. loadOrCreate asks loadExisting first; when a present file yields null, the file
 * is moved aside and a fresh key from the given SecureRandom is written. Only the private scalar
 * is stored, and the keys are rebuilt from it.
 */
package usagemonitor.desktop.link;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.Primitives;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.desktop.platform.AtomicFiles;

/**
 * This PC's link identity, kept in link-key.json as {@code {"v":1,"private":"<hex>"}}.
 */
public final class LinkKeys {

    public static final String FILE = "link-key.json";

    private LinkKeys() {
    }

    /** The identity, made on first use; a damaged file is set aside as link-key.json.damaged. */
    public static StaticKeys loadOrCreate(Path dataDir, SecureRandom random) throws IOException {
        Path file = dataDir.resolve(FILE);
        if (Files.exists(file)) {
            // A read error throws IOException instead of replacing the key; only content that
            // can't be used returns null and leads to the move below.
            StaticKeys keys = loadExisting(dataDir);
            if (keys != null) {
                return keys;
            }
            // REPLACE_EXISTING lets a later damaged file overwrite an earlier set-aside one.
            Files.move(file, dataDir.resolve(FILE + ".damaged"), StandardCopyOption.REPLACE_EXISTING);
        }
        StaticKeys keys = StaticKeys.generate(random);
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("v", 1L);
        root.put("private", Primitives.toHex(keys.privateKey()));
        AtomicFiles.writeString(file, Json.write(root));
        return keys;
    }

    /** The identity on file, or {@code null} when there is none or it can't be read. */
    public static StaticKeys loadExisting(Path dataDir) throws IOException {
        Path file = dataDir.resolve(FILE);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            var root = Json.parseObject(AtomicFiles.readString(file));
            byte[] scalar = Primitives.hex(Json.str(root, "private"));
            // The file is used only with version 1 and a 32-byte scalar.
            if (!Long.valueOf(1).equals(Json.lng(root, "v")) || scalar.length != 32) {
                return null;
            }
            return StaticKeys.fromPrivate(scalar);
        } catch (CharacterCodingException | JsonException | IllegalArgumentException | NullPointerException
                | NoiseException damaged) {
            return null;
        }
    }
}
