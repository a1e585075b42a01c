package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import usagemonitor.core.scripts.ScriptList;

/** The scripts the phone holds per paired PC. */
public final class PcScripts {

    /**
     * Kept in order of first use; every access goes through this object's synchronized methods.
     */
    private final Map<String, PhoneScripts> byPc = new LinkedHashMap<>();

    /** The entry for a PC, created on first use. */
    public synchronized PhoneScripts of(String pcId) {
        // This creates an entry even for a PC that never shared; groups() skips it while shared()
        // is null.
        return byPc.computeIfAbsent(pcId, k -> new PhoneScripts());
    }

 /** Forget a PC's entry (when the PC is removed). */
    public synchronized void forget(String pcId) { byPc.remove(pcId); }

    /** Record an ask for a script on a PC whose shared list has that script; returns whether it was recorded. */
   public synchronized boolean ask(String pcId, int id, boolean running, long now) {
        PhoneScripts pc = byPc.get(pcId);
        ScriptList list = pc == null ? null : pc.shared();
        // An unknown PC, a missing shared list, or an id not in that list records nothing and
        // creates no entry.
        if (list == null || list.items.stream().noneMatch(x -> x.number() == id)) return false;
        pc.asked(id, running, now);
      return true;
    }

    /** One PC's scripts, for the screen, with its note. */
    public record Group(String pcId, String pcName, List<PhoneScripts.Row> rows, String note) {
        public Group { rows = List.copyOf(rows); }
    }

    /** The groups to show, in the order the PCs come in, only for PCs that shared scripts at all. Also forgets the entries of PCs no longer in the store. */
   public synchronized List<Group> groups(List<PhoneState.Pc> pcs, long now) {
        Set<String> known = new HashSet<>();
        pcs.forEach(p -> known.add(p.pairing.desktopId()));
        // Each call drops entries for PCs no longer in the store, as forget() would.
        byPc.keySet().retainAll(known);
        List<Group> out = new ArrayList<>();
        for (PhoneState.Pc pc : pcs) {
            PhoneScripts scripts = byPc.get(pc.pairing.desktopId());
            if (scripts == null || scripts.shared() == null) continue;   /* never heard from */
            out.add(new Group(pc.pairing.desktopId(), pc.name(),
                    scripts.rows(now), scripts.note()));
        }
        return out;
    }

    /** The nearest moment one of the PCs' pending asks times out, or -1 when none is pending. */
    public synchronized long nextTimeout() {
        long next = -1;
        for (PhoneScripts scripts : byPc.values()) {
            long at = scripts.nextTimeout();
            // -1 marks "none"; only non-negative times take part in the minimum.
            if (at >= 0) next = next < 0 ? at : Math.min(next, at);
        }
        return next;
    }
}
