package usagemonitor.desktop.link;

import java.util.ArrayList;
import java.util.List;

import usagemonitor.core.link.SlotAsk;
import usagemonitor.core.payload.HistorySlot;
import usagemonitor.core.payload.PayloadException;

/** Answers a phone's {@link SlotAsk} for one history bar. */
public final class SlotAnswers {

    /** Where the slot's numbers come from. */
    @FunctionalInterface
    public interface Source {
        /** The slot of these accounts over {@code spans}, with {@code before} and {@code from}..{@code to} to measure it by. */
        HistorySlot slot(List<String> accounts, List<long[]> spans, List<long[]> before, long from, long to);
    }

    private SlotAnswers() {
    }

    /**
     * The answer to a packed ask, or {@code null} where the ask is unusable or there is nothing to send.
     *
     * @param visible      the account ids in the order the phone numbers them
     * @param details      how much of the slot's names may be shared
     * @param withSessions whether the slot's largest sessions go along
     */
    public static byte[] answer(byte[] ask, List<String> visible, PayloadBuilder.Details details,
            boolean withSessions, Source source) {
        SlotAsk asked = SlotAsk.decode(ask, visible.size());
        if (asked == null) {
            return null;
        }
        List<String> accounts = new ArrayList<>();
        for (int index : asked.accounts()) {
            accounts.add(visible.get(index));
        }
        HistorySlot slot = source.slot(accounts, asked.spans(), asked.before(), asked.from(), asked.to());
        if (slot == null) {
            return null;
        }
        if (!withSessions) {
            slot = new HistorySlot(slot.from(), slot.to(), slot.accounts(), slot.spent(), List.of(),
                    slot.weekPct(), slot.previous(), slot.period());
        }
        slot = details == PayloadBuilder.Details.OFF ? slot.withoutNames()
                : details == PayloadBuilder.Details.ON_WITHOUT_NAMES ? slot.withoutProjects()
                : slot;
        try {
            return SlotAsk.answer(asked.number(), slot.encode());
        } catch (PayloadException e) {
            // A slot the phone could not read is not sent.
            return null;
        }
    }
}
