package usagemonitor.desktop.providers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import usagemonitor.core.json.Json;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.platform.SavedFile;

/** The provider keys, one sealed blob each in a single file. */
final class ProviderKeys {

  static final String FILE = "provider-keys.json";

  private final Path file;
  private final SavedFile saved;
  private final Protector seal;
  /**
   * Holds sealed blobs only. save replaces the contents only after the file is written.
   */
  private final Map<Provider, byte[]> sealed = new EnumMap<>(Provider.class);

  ProviderKeys(Path folder, Protector seal) {
    this.file = folder.resolve(FILE);
    this.seal = seal;
    // load is the callback that fills sealed from the file's text.
    saved = new SavedFile(file, Long.MAX_VALUE, this::load);
    saved.look();
  }

  /** True when a saved key for the provider still opens. */
  boolean has(Provider provider) {
    return get(provider) != null;
  }

  /** Opens the sealed key, or answers nothing. */
  ApiKey get(Provider provider) {
    saved.look();
    var blob = sealed.get(provider);
    if (blob == null) return null;
    byte[] opened = null;
    try {
      opened = seal.open(blob);
      return ApiKey.of(new String(opened, StandardCharsets.UTF_8).toCharArray());
    } catch (IllegalStateException | IllegalArgumentException e) {
      // The blob no longer opens.
      return null;
    } finally {
      // Do not leave the opened key bytes lying around.
      if (opened != null) Arrays.fill(opened, (byte) 0);
    }
  }

  List<Provider> saved() {
    var found = new ArrayList<Provider>();
    // has opens each blob, so this unseals every saved key on each call.
    for (var provider : Provider.values()) if (has(provider)) found.add(provider);
    return found;
  }

  void put(Provider provider, ApiKey key) throws IOException {
    saved.need();
    // This works on a copy so that a failed write leaves the keys in memory matching the disk.
    var next = new EnumMap<Provider, byte[]>(Provider.class);
    next.putAll(sealed);
    // Clear the plaintext bytes once they are sealed.
    var bytes = key.reveal().getBytes(StandardCharsets.UTF_8);
    try {
      next.put(provider, seal.seal(bytes));
    } finally {
      Arrays.fill(bytes, (byte) 0);
    }
    save(next);
  }

  void remove(Provider provider) throws IOException {
    saved.need();
    var next = new EnumMap<Provider, byte[]>(Provider.class);
    next.putAll(sealed);
    // Removing a provider that has no key writes nothing.
    if (next.remove(provider) != null) save(next);
  }

  /** Forgets every saved key. */
  void removeAll() throws IOException {
    Files.deleteIfExists(file);
    sealed.clear();
    // Also drops the set-aside unreadable copy. Deleting the main file a second time does nothing.
    wipe(file.getParent());
  }

  /** Deletes the key file and its set-aside unreadable copy in the folder. */
  static void wipe(Path folder) throws IOException {
    Files.deleteIfExists(folder.resolve(FILE));
    Files.deleteIfExists(folder.resolve(FILE + ".unreadable"));
  }

  private void save(Map<Provider, byte[]> next) throws IOException {
    // With no keys left the file is deleted, not written with an empty keys object.
    if (next.isEmpty()) {
      Files.deleteIfExists(file);
    } else {
      var keys = new LinkedHashMap<String, Object>();
      for (var entry : next.entrySet()) {
        // Keys are stored under the enum constant name, which load looks up. Renaming a constant
        // orphans that provider's saved key.
        keys.put(entry.getKey().name(), Base64.getEncoder().encodeToString(entry.getValue()));
      }
      var document = new LinkedHashMap<String, Object>();
      document.put("version", 1L);
      document.put("keys", keys);
      AtomicFiles.writeString(file, Json.write(document));
    }
    // Adopted only after the disk agrees.
    sealed.clear();
    sealed.putAll(next);
  }

  private void load(String text) {
    try {
      var keys = Json.obj(Json.parseObject(text), "keys");
      // A document without a keys object counts as damaged, like any other parse failure.
      if (keys == null) throw new IllegalArgumentException("no keys");
      for (var provider : Provider.values()) {
        // Names that are not providers, and values that are not strings, are skipped.
        if (keys.get(provider.name()) instanceof String blob) {
          sealed.put(provider, Base64.getDecoder().decode(blob));
        }
      }
    } catch (RuntimeException e) {
      // Set the damaged file aside; the user simply enters the keys again.
      sealed.clear();
      try {
        // REPLACE_EXISTING overwrites an older unreadable copy. If the move fails, the damaged
        // file stays where it is.
        Files.move(file, file.resolveSibling(FILE + ".unreadable"), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException ignored) {
      }
    }
  }
}
