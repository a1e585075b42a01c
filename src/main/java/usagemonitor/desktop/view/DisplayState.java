package usagemonitor.desktop.view;

import java.util.List;
import java.util.stream.Stream;

import usagemonitor.core.Light;
import usagemonitor.desktop.link.SessionNames;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.ModelBuilder;
import usagemonitor.desktop.model.SessionView;
import usagemonitor.desktop.other.OtherTiles;

/**
 * Everything the card renders for one moment, pure data: the real usage or
 * the built-in demo mode. Both paths produce {@link AccountView}s through the
 * same ModelBuilder rules.
 *
 * <p>Demo views are named through {@link SessionNames}.
 */
public final class DisplayState {

    public final boolean demo;
    public final List<AccountView> accounts;
    public final long atMillis;
    /** Other vendors' tiles on this reading. */
    public final List<OtherTiles.Shown> other;
    /** Accounts hidden from the picker, for unhiding; empty in demo mode. */
    public final List<Hidden> hidden;

    private DisplayState(boolean demo, List<AccountView> accounts, List<Hidden> hidden,
                         long atMillis) {
        // No other tiles unless they are given.
        this(demo, accounts, hidden, atMillis, List.of());
    }

    private DisplayState(boolean demo, List<AccountView> accounts, List<Hidden> hidden,
                         long atMillis, List<OtherTiles.Shown> other) {
        // Every list is copied, so later changes by the caller do not alter this state.
        // List.copyOf also rejects null elements.
        this.other = List.copyOf(other);
        this.demo = demo;
        this.accounts = List.copyOf(accounts);
        this.hidden = List.copyOf(hidden);
        this.atMillis = atMillis;
    }

    /** Real state for the given accounts. */
    public static DisplayState real(List<AccountView> accounts, long atMillis) {
        return real(accounts, List.of(), atMillis);
    }

    /** As {@link #real}, with the accounts hidden from the picker, for unhiding. */
    public static DisplayState real(List<AccountView> accounts, List<Hidden> hidden,
                                    long atMillis) {
        return new DisplayState(false, accounts, hidden, atMillis);
    }

    /** The built-in invented mode, with its sessions named. */
    public static DisplayState demo(long atMillis) {
        // Only the demo path names its sessions here. Real accounts are taken as given.
        return new DisplayState(true,
                new SessionNames().apply(DemoData.views(atMillis)), List.of(), atMillis,
                // The demo brings its own invented other tile.
                DemoData.other(atMillis));
    }

    /** The same state with the other tiles replaced. */
    public DisplayState withOther(List<OtherTiles.Shown> replacement) {
        // Everything but the tiles is kept, including the demo flag.
        return new DisplayState(demo, accounts, hidden, atMillis, replacement);
    }

    /** The other tiles that are visible. */
    public List<OtherTiles.Shown> otherShown() {
        return other.stream().filter(OtherTiles.Shown::visible).toList();
    }

    /** The worst light across the shown accounts, or null when there are none. */
    public Light worstLight() {
        Light worst = null;
        for (AccountView a : accounts) {
            // The first account seeds the worst light. With no accounts the loop never runs and
            // null is returned.
            worst = worst == null ? a.light : worst.worst(a.light);
        }
        return worst;
    }

    /** The current reading of an account, by id (falls back to the given one). */
    public AccountView newest(AccountView fallback) {
        // Matched by account id, so a view held from an earlier moment is swapped for this
        // moment's. The fallback is returned when the account is no longer here.
        return accounts.stream()
                .filter(a -> a.accountId.equals(fallback.accountId))
                .findFirst().orElse(fallback);
    }

    /** The current reading of a session inside its account (open or closed tail). */
    public SessionView newest(AccountView account, SessionView fallback) {
        AccountView current = newest(account);
        // Open sessions are searched before closed ones, and the first match wins.
        return Stream.concat(current.sessions.stream(), current.closed.stream())
                .filter(s -> s.sessionId.equals(fallback.sessionId))
                .findFirst().orElse(fallback);
    }

    /** The account the card leads with, as ModelBuilder picks it. */
    public AccountView topAccount() {
        return ModelBuilder.topAccount(accounts);
    }

    /** An account that exists but is hidden. */
    public record Hidden(String accountId, String alias) { }
}
