package usagemonitor.android.logic;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

import usagemonitor.core.link.Channel;
import usagemonitor.core.link.LinkClient;
import usagemonitor.core.link.PairingLink;
import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.StaticKeys;

/**
 * The pairing attempt as plain code: given a scanned or pasted link, the phone's static
 * key, the phone's name, the dialler, and a clock, produce the stored pairing or one
 * of three messages. No UI types appear here.
 */
public final class PhonePairing {

    /** No address of the link could be reached. */
    public static final String UNREACHABLE =
            "The computer could not be reached. Check that the phone is on the same network and "
                    + "that the phone link is on.";

    /** The computer was reached but the pairing did not complete. */
    public static final String REFUSED =
            "The computer did not accept the code. It may have expired, been used, or been "
                    + "cancelled. Make a new code on the computer.";

    /** The computer refused this phone: it was not allowed within two minutes. */
    public static final String NOT_ALLOWED =
            "The computer did not allow this phone. A new phone has to be allowed on the "
                    + "computer within two minutes. Make a new code on the computer and try again.";

    /** Shown while the computer is asking a person to allow this phone. */
    public static final String WAITING =
            "Pairing... Allow this phone on your computer.";

    /** How long to wait for the approval on the computer, in milliseconds. */
    public static final int CONFIRM_WAIT_MS = 135_000;

    /** An input that is not a pairing code at all. */
    public static final String BAD_LINK = "This is not an Stintmon pairing code.";

    private PhonePairing() {}

    /** True when any of the addresses names a Bluetooth endpoint. */
    public static boolean usesBluetooth(List<String> dialable) {
        for (String address : dialable)
            if (PairingLink.isBluetooth(address)) return true;
        return false;
    }

    /**
     * Parses a scanned or pasted pairing code with {@link PairingLink#parse}; anything it
     * cannot read becomes {@link #BAD_LINK}.
     */
    public static PairingLink parse(String scanned) throws PairingException {
        try {
            // A null input is read as empty, and whitespace around a paste is stripped before
            // parsing.
            return PairingLink.parse(scanned == null ? "" : scanned.strip());
        } catch (IllegalArgumentException e) {
            throw new PairingException(BAD_LINK);
        }
    }

    /**
     * Dials each address of the link in turn until one completes the pairing. A refusal
     * by the computer ends the attempt at once; other failures move on to the next
     * address. When none succeeds, the message says whether any address was reached.
     */
    public static PhoneState.Pairing pair(PairingLink link, StaticKeys mine, String phoneName,
            PhoneConnection.Opener localTcp, SecureRandom random, long pairedAt)
            throws PairingException {
        // Passes no Bluetooth opener; only the TCP dialler is given.
        return pair(link, mine, phoneName, localTcp, null, random, pairedAt);
    }

    public static PhoneState.Pairing pair(PairingLink link, StaticKeys mine, String phoneName,
            PhoneConnection.Opener localTcp, PhoneConnection.BluetoothOpener nearby,
            SecureRandom random, long pairedAt)
            throws PairingException {
        // This is set once any address dials, even when the pairing then fails on it. It decides
        // between the refused and unreachable messages at the end.
        boolean reached = false;
        for (String address : link.addresses) {
            Channel channel;
            try {
                channel = PhoneConnection.dial(localTcp, nearby, address, link.desktopKey);
                reached = true;
            } catch (IOException | IllegalArgumentException e) {
                continue; // this address could not be dialled; try the next
            }
            try {
                // The handshake runs under the short timeout. The callback passed to pair
                // lengthens it to CONFIRM_WAIT_MS, 135,000 ms, a little over the two minutes the
                // computer gives for allowing the phone.
                channel.setReadTimeout(PhoneConnection.HANDSHAKE_TIMEOUT_MS);
                // Only the pairing itself is needed from this channel, so it is closed afterwards.
                LinkClient.pair(channel.in(), channel.out(), channel, mine, link, phoneName,
                        // Once the code is spent, wait longer while the computer asks for approval.
                        random, () -> channel.setReadTimeout(CONFIRM_WAIT_MS)).close();
                // The stored pairing keeps every address of the link, not just the one that
                // answered.
                return new PhoneState.Pairing(link.desktopKey, link.addresses, pairedAt);
            } catch (LinkClient.PairRefusedException e) {
                // The computer rejected this phone.
                PhoneConnection.closeQuietly(channel);
                // A refusal ends the whole attempt; the remaining addresses are not tried.
                throw new PairingException(NOT_ALLOWED);
            } catch (IOException | NoiseException e) {
                // Timeouts land here too; this address failed, so try the next.
                PhoneConnection.closeQuietly(channel);
            }
        }
        // "Never reached the computer" and "reached it and did not pair" are different problems.
        throw new PairingException(reached ? REFUSED : UNREACHABLE);
    }

    /** Pairing can fail for a reason worth showing. */
    public static final class PairingException extends Exception {
        private static final long serialVersionUID = 1L;

        PairingException(String message) {
            super(message);
        }
    }
}
