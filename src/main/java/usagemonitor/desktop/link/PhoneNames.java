package usagemonitor.desktop.link;

import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.text.Redact;
import usagemonitor.desktop.model.SessionView;

/** Names of a computer's sessions as the phone can show them. A name that would not pass as it is gets mended here where it can be, and what cannot be mended is not sent at all rather than shown wrong. */
public final class PhoneNames {

    /** The longest either part of a mended slash-joined word may be. */
    static final int MAX_HALF = 16;

    private PhoneNames() {}

    /** The nickname one session carries to the phone, or null when it has none of its own or none fit to send. */
    public static String of(SessionView view) {
        String name = view.label;
        if (name == null) return null;
        // A label equal to the name SessionNames.numbered gives this session's number counts as no
        // nickname of its own, and so does any label on a session numbered below 1.
        if (view.number < 1 || name.equals(SessionNames.numbered(view.number))) return null;
        return fits(name) ? name : mended(name);
    }

    /** A name as it is, kept only when the wire would keep it as it is too: nothing to be dropped, nothing cut off. */
    static boolean fits(String label) {
        // Both checks use the same 80-character limit, so a label passes only when neither would
        // drop a character nor cut one off.
        return Redact.line(label, 80).equals(label) && LinkPayload.isName(label, 80);
    }

    /** A name with each slash-joined word turned into a hyphen-joined one and each "@" that is not spaced apart turned into a space; null when the result still does not fit. */
    static String mended(String label) {
        // No length limit yet: a label that would lose characters for any other reason cannot be
        // mended. Its length is judged after mending.
        if (!Redact.line(label, Integer.MAX_VALUE).equals(label)) return null;
        // The limit of -1 keeps empty tokens, so the join below restores double, leading and
        // trailing spaces exactly.
        String[] tokens = label.split(" ", -1);
        for (int i = 0; i < tokens.length; i++) {
            // A backslash anywhere sends its token to pair, which refuses it, so the whole label
            // is then dropped.
            String token = tokens[i], pair = token.indexOf('/') < 0 && token.indexOf('\\') < 0 ? token : pair(token);
            if (pair == null) return null;
            tokens[i] = pair;
        }
        String named = String.join(" ", tokens);
        StringBuilder out = new StringBuilder(named.length());
        for (int i = 0; i < named.length(); i++) {
            char c = named.charAt(i);
            // Each character maps to exactly one, so mending never changes the length.
            out.append(c == '@' && !LinkPayload.spacedAt(named, i) ? ' ' : c);
        }
        String mended = Redact.line(out.toString(), 80);
        return fits(mended) ? mended : null;
    }

    /** A token with the brackets and punctuation around it set aside and its single "/" between two plain parts turned into "-"; null when it is not such a pair. What was set aside goes back where it was. */
    static String pair(String token) {
        int from = 0, to = token.length();
        while (from < to && "([{\"\'".indexOf(token.charAt(from)) >= 0) from++;
        while (to > from && ")]}\"\',;:!?".indexOf(token.charAt(to - 1)) >= 0) to--;
        // For "(foo/bar)," this gives from 1 and to 8, so core is "foo/bar" and the result is
        // "(foo-bar),".
        String core = token.substring(from, to);
        int cut = core.indexOf('/');
        if (core.indexOf('\\') >= 0 || cut < 0 || core.indexOf('/', cut + 1) >= 0) return null;
        String head = core.substring(0, cut), tail = core.substring(cut + 1);
        return half(head) && half(tail) ? token.substring(0, from) + head + '-' + tail + token.substring(to) : null;
    }

    private static boolean half(String half) {
        // An empty half, as in "a/" or "/b", never passes. Neither does one longer than 16
        // characters.
        if (half.isEmpty() || half.length() > MAX_HALF) return false;
        for (int i = 0; i < half.length(); i++) {
            char c = half.charAt(i);
            // Character.isLetterOrDigit also accepts letters and digits outside ASCII.
            if (!Character.isLetterOrDigit(c) && c != '.' && c != '-' && c != '_') return false;
            /* A dot before a letter would let a host or domain name through as a part. */
            if (c == '.' && i + 1 < half.length() && Character.isLetter(half.charAt(i + 1))) return false;
        }
        return true;
    }
}
