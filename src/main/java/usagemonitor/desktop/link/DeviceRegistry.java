package usagemonitor.desktop.link;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.core.noise.Primitives;
import usagemonitor.desktop.platform.AtomicFiles;

/**
 * The paired phones and the phones marked lost, kept in devices.json.
 * A phone is known by its public key; its id is the first 8 hex characters of the key's SHA-256.
 */
public final class DeviceRegistry {

    public static final String FILE = "devices.json";
    /** How long a lost phone is still told it was cut off. */
    public static final long LOST_KEPT_MS = 30L * 24 * 3_600_000L;
    /** The most phones paired at once. */
    public static final int MAX_DEVICES = 8;

    private final Path file;
    private final List<Device> devices = new ArrayList<>();
    private final List<Lost> lost = new ArrayList<>();
    private LongSupplier keepTime = () -> Long.MAX_VALUE;

    private DeviceRegistry(Path file) {
        this.file = file;
    }

    /** Reads the registry; a file that can't be understood is set aside and the registry starts empty. */
    public static DeviceRegistry open(Path dataDir) throws IOException {
        var registry = new DeviceRegistry(dataDir.resolve(FILE));
        if (!Files.exists(registry.file)) {
            return registry;
        }
        try {
            var root = Json.parseObject(AtomicFiles.readString(registry.file));
            for (Object o : listOrEmpty(root, "devices")) {
                registry.devices.add(new Device(key(o), Json.str(o, "name"), Json.lng(o, "paired")));
            }
            for (Object o : listOrEmpty(root, "lost")) {
                registry.lost.add(new Lost(key(o), Json.str(o, "name"), Json.lng(o, "at")));
            }
        } catch (CharacterCodingException | JsonException | IllegalArgumentException | NullPointerException bad) {
            Files.move(registry.file, dataDir.resolve(FILE + ".unreadable"), StandardCopyOption.REPLACE_EXISTING);
            registry.devices.clear();
            registry.lost.clear();
        }
        return registry;
    }

    private static List<Object> listOrEmpty(Map<String, Object> root, String key) {
        var list = Json.list(root, key);
        return list == null ? List.of() : list;
    }

    private static byte[] key(Object entry) {
        byte[] key = Primitives.hex(Json.str(entry, "key"));
        if (key.length != 32) {
            throw new IllegalArgumentException("not a key");
        }
        return key;
    }

    /** A phone's or this PC's id: the first 8 hex characters of the SHA-256 of its public key. */
    public static String idFor(byte[] publicKey) {
        return Primitives.toHex(Primitives.sha256(publicKey)).substring(0, 8);
    }

    /** The held clock lost phones are aged by, so a clock jump does not forget them early. */
    public synchronized void setKeepTime(LongSupplier keepTime) {
        this.keepTime = keepTime;
    }

    public synchronized List<Device> list() {
        return List.copyOf(devices);
    }

    /** The phones marked lost within the last 30 days. */
    public synchronized List<Lost> lost(long now) {
        long since = lostSince(now);
        return lost.stream().filter(l -> l.lostAtMillis > since).toList();
    }

    private long lostSince(long now) {
        long kept = keepTime.getAsLong();
        // Zero means the held clock is not known yet: forget nothing.
        return kept <= 0 ? Long.MIN_VALUE : Math.min(now, kept) - LOST_KEPT_MS;
    }

    /** The paired phone with this key, or {@code null}. */
    public synchronized Device find(byte[] key) {
        for (var d : devices) {
            if (Primitives.equal(d.key, key)) {
                return d;
            }
        }
        return null;
    }

    /** The lost phone with this key, or {@code null}. */
    public synchronized Lost findLost(byte[] key, long now) {
        for (var l : lost(now)) {
            if (Primitives.equal(l.key, key)) {
                return l;
            }
        }
        return null;
    }

    /** Pairs a phone, in place of an earlier pairing or lost mark of the same key. */
    public synchronized Device add(byte[] key, String name, long now) throws IOException {
        devices.removeIf(d -> Primitives.equal(d.key, key));
        lost.removeIf(l -> Primitives.equal(l.key, key));
        var device = new Device(key, name, now);
        devices.add(device);
        prune(now);
        save();
        return device;
    }

    /** Moves a paired phone to the lost list. */
    public synchronized void markLost(String id, long now) throws IOException {
        var device = byId(id);
        if (device != null) {
            devices.remove(device);
            lost.add(new Lost(device.key, device.name, now));
            prune(now);
            save();
        }
    }

    /** Forgets a paired phone; returns it, or {@code null} when none had this id. */
    public synchronized Device revoke(String id) throws IOException {
        var device = byId(id);
        if (device != null) {
            devices.remove(device);
            save();
        }
        return device;
    }

    private Device byId(String id) {
        for (var d : devices) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    private void prune(long now) {
        long since = lostSince(now);
        lost.removeIf(l -> l.lostAtMillis <= since);
    }

    private void save() throws IOException {
        List<Object> paired = new ArrayList<>();
        for (var d : devices) {
            paired.add(entry(d.key, d.name, "paired", d.pairedAtMillis));
        }
        List<Object> gone = new ArrayList<>();
        for (var l : lost) {
            gone.add(entry(l.key, l.name, "at", l.lostAtMillis));
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("v", 1L);
        root.put("devices", paired);
        root.put("lost", gone);
        AtomicFiles.writeString(file, Json.write(root));
    }

    private static Map<String, Object> entry(byte[] key, String name, String timeKey, long at) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("key", Primitives.toHex(key));
        entry.put("name", name);
        entry.put(timeKey, at);
        return entry;
    }

    /** A paired phone. */
    public static final class Device {
        public final String id;
        public final String name;
        public final byte[] key;
        public final long pairedAtMillis;

        Device(byte[] key, String name, Long pairedAtMillis) {
            this.id = idFor(key);
            this.name = name == null ? "Phone" : name;
            this.key = key.clone();
            this.pairedAtMillis = pairedAtMillis == null ? 0 : pairedAtMillis;
        }
    }

    /** A phone marked lost: it is told so when it comes back. */
    public static final class Lost {
        public final String id;
        public final String name;
        public final byte[] key;
        public final long lostAtMillis;

        Lost(byte[] key, String name, Long lostAtMillis) {
            this.id = idFor(key);
            this.name = name == null ? "Phone" : name;
            this.key = key.clone();
            this.lostAtMillis = lostAtMillis == null ? 0 : lostAtMillis;
        }
    }
}
