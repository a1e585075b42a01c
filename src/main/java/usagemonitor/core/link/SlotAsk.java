/*
 * Packs and unpacks a numbered request for slots of several accounts, plus the numbered answer to
 * it, and rate-limits how often such requests are made. The record holds defensive copies of its
 * lists and arrays, so neither the caller's lists nor its returned ones can change it. `encode`
 * writes the fields in the same order `decode` reads them back. `decode` returns null instead of
 * throwing on any malformed or out-of-range input. `Gate` counts asks in a sliding one-minute
 * window.
 */
package usagemonitor.core.link;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ask for slots of several accounts.
 *
 * <p>Accounts are named by their index in the computer's account list
 * rather than by email address.</p>
 */
public record SlotAsk(int number,
                      List<Integer> accounts,
                      List<long[]> spans,
                      List<long[]> before,
                      long from, long to) {

    /** The most spans in one list. */
    public static final int MAX_SPANS = 31;

    /** No span may be longer than this. */
    public static final long MAX_SPAN_MS = 367L * 24 * 3_600_000L;

    /** How many asks may be made in a minute. */
    public static final int PER_MINUTE = 30;

    /**
     * Each `long[]` is cloned as well as the lists, since a shallow list copy would still share
     * the span arrays with the caller.
     */
    public SlotAsk {
        accounts = List.copyOf(accounts);
        spans = copy(spans);
        before = copy(before);
    }

    private static List<long[]> copy(List<long[]> source) {
        List<long[]> spans = new ArrayList<>();
        for (long[] span : source) {
            spans.add(span.clone());
        }
        return List.copyOf(spans);
    }

    /**
     * Returns fresh clones on each call, so callers may modify the result without affecting this
     * record.
     */
    @Override
    public List<long[]> spans() {
        return copy(spans);
    }

    @Override
    public List<long[]> before() {
        return copy(before);
    }

    /** The packed ask. */
    public byte[] encode() {
        // The sizes are one tag byte, two number bytes, one count byte, then one byte per account.
        // Each span list has one count byte and 16 bytes per span, and `from` and `to` take 8
        // bytes each.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 2 + 1 + accounts.size()
                + 1 + 16 * spans.size() + 1 + 16 * before.size() + 8 + 8);
        buffer.put(LinkWire.SLOT_ASK);
        buffer.putShort((short) number);
        buffer.put((byte) accounts.size());
        for (int account : accounts) {
            buffer.put((byte) account);
        }
        for (List<long[]> spanList : List.of(spans, before)) {
            buffer.put((byte) spanList.size());
            for (long[] span : spanList) {
                buffer.putLong(span[0]);
                buffer.putLong(span[1]);
            }
        }
        buffer.putLong(from);
        buffer.putLong(to);
        return buffer.array();
    }

    /** The ask, or {@code null} where it is unusable. */
    public static SlotAsk decode(byte[] bytes, int accountCount) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // An empty array underflows on this first `get`, which the catch turns into null.
            if (buffer.get() != LinkWire.SLOT_ASK) {
                return null;
            }
            int number = buffer.getShort() & 0xFFFF;
            int count = buffer.get() & 0xFF;
            if (count < 1 || count > accountCount) {
                return null;
            }
            List<Integer> accounts = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int account = buffer.get() & 0xFF;
                // Accounts must be strictly ascending and below `accountCount`, so duplicates and
                // reordering are both rejected; for example [0, 2, 2] fails on the second 2.
                if (account >= accountCount
                        || (!accounts.isEmpty()
                        && account <= accounts.get(accounts.size() - 1))) {
                    return null;
                }
                accounts.add(account);
            }
            // `spans` needs at least one entry, while `before` may be empty; a null from the first
            // list skips reading the second.
            List<long[]> spans = spans(buffer, 1);
            List<long[]> before = spans == null ? null : spans(buffer, 0);
            // Exactly 16 bytes, for `from` and `to`, must remain, so trailing bytes also make the
            // ask unusable.
            if (before == null || buffer.remaining() != 16) {
                return null;
            }
            long from = buffer.getLong();
            long to = buffer.getLong();
            if (from < 0 || to <= from) {
                return null;
            }
            return new SlotAsk(number, accounts, spans, before, from, to);
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    /**
     * Allows at most 31 spans, each with `start >= 0`, `end > start` and a length of no more than
     * 367 days (31,708,800,000 ms); a span of exactly that length still passes.
     */
    private static List<long[]> spans(ByteBuffer buffer, int minimum) {
        int count = buffer.get() & 0xFF;
        if (count < minimum || count > MAX_SPANS) {
            return null;
        }
        List<long[]> spans = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            long start = buffer.getLong();
            long end = buffer.getLong();
            if (start < 0 || end <= start || end - start > MAX_SPAN_MS) {
                return null;
            }
            spans.add(new long[] {start, end});
        }
        return spans;
    }

    /** An answer: the ask's number, then the detail. */
    public static byte[] answer(int number, byte[] detail) {
        // The number is written big-endian in two bytes; for example, 300 becomes 0x01, 0x2C.
        byte[] answer = new byte[3 + detail.length];
        answer[0] = LinkWire.SLOT;
        answer[1] = (byte) (number >> 8);
        answer[2] = (byte) number;
        System.arraycopy(detail, 0, answer, 3, detail.length);
        return answer;
    }

    /** An answer's number, or {@code -1} where it is not one. */
    public static int answerNumber(byte[] answer) {
        // At least four bytes are required, so an answer with an empty detail reads as -1.
        if (answer.length < 4 || answer[0] != LinkWire.SLOT) {
            return -1;
        }
        return (answer[1] & 0xFF) << 8 | answer[2] & 0xFF;
    }

    /** An answer's detail body. */
    public static byte[] answerBody(byte[] answer) {
        return Arrays.copyOfRange(answer, 3, answer.length);
    }

    /**
     * Allows at most {@link #PER_MINUTE} asks in any minute.
     */
    public static final class Gate {
        private final ArrayDeque<Long> asked = new ArrayDeque<>();

        /** Record an ask, or refuse it. */
        public synchronized boolean ask(long now) {
            // Drops entries at least 60,000 ms old, as well as entries newer than `now` when the
            // clock has gone back. A refused ask is not recorded, so refusals do not extend the
            // wait.
            while (!asked.isEmpty()
                    && (now - asked.peekFirst() >= 60_000 || now < asked.peekFirst())) {
                asked.pollFirst();
            }
            if (asked.size() >= PER_MINUTE) {
                return false;
            }
            asked.addLast(now);
            return true;
        }
    }
}
