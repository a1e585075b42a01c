package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The paired PCs as they appear in Settings: one status line each. */
public final class PcList {
    private PcList() {}

    /** One PC's line: id, name and the current link status. */
    public record Line(String id, String name, String status, boolean live, boolean unpairOnItsOwn) {}

    /** One line per paired PC; the first uses the active link's status, the others their own,
     *  connecting when unknown. */
    public static List<Line> lines(PhoneState state, PhoneView.Conn active,
                                   Map<String, PhoneView.Conn> byId, long now) {
        List<Line> out = new ArrayList<>();
        List<PhoneState.Pc> pcs = state.pcs();
        for (int i = 0; i < pcs.size(); i++) {
            PhoneState.Pc pc = pcs.get(i);
            String id = pc.pairing.desktopId();
            PhoneView.Conn conn = i == 0 ? active
                    : byId.getOrDefault(id, PhoneView.Conn.CONNECTING);
            // The age suffix is added only once the PC has sent a reading.
            String age = pc.last == null ? "" : " · " + PhoneFormat.age(pc.lastAtMillis, now);
            // A PC can be unpaired on its own only while another PC stays paired.
            out.add(new Line(id, pc.name(), "● " + conn.text + age, PcLinks.live(conn), pcs.size() > 1));
        }
        return out;
    }
}
