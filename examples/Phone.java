import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import usagemonitor.android.logic.NoticeWords;
import usagemonitor.android.logic.PhoneConnection;
import usagemonitor.android.logic.PhoneOverview;
import usagemonitor.android.logic.PhonePairing;
import usagemonitor.android.logic.PhoneState;
import usagemonitor.android.logic.PhoneView;
import usagemonitor.core.noise.StaticKeys;

/**
 * Plays the phone's part of the link, and no more: pairs with the pairing link the
 * computer gives, fetches the numbers once, and prints what the phone would show.
 *
 * <pre>java -cp target/stintmon.jar examples/Phone.java "stintmon://pair?v=1&amp;k=..."</pre>
 *
 * The computer asks whether the phone named "Example phone" may pair before it answers.
 */
public class Phone {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -cp target/stintmon.jar examples/Phone.java \"<pairing link>\"");
            System.exit(2);
        }
        SecureRandom random = new SecureRandom();
        StaticKeys keys = StaticKeys.generate(random);
        PhoneConnection.Opener tcp = (host, port, timeoutMs) -> {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return socket;
        };

        PhoneState.Pairing pairing;
        try {
            pairing = PhonePairing.pair(PhonePairing.parse(args[0]), keys, "Example phone", tcp, random,
                    System.currentTimeMillis());
        } catch (PhonePairing.PairingException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            return;
        }
        System.out.println("Paired with the computer at " + String.join(", ", pairing.addresses));

        PhoneConnection.Fetch fetch = PhoneConnection.fetchOnce(keys, pairing.desktopKey, pairing.addresses, tcp,
                random, 10_000);
        long now = System.currentTimeMillis();
        PhoneView view = PhoneView.of(fetch.conn, fetch.payload, now, now);
        System.out.println(PhoneOverview.linkLine(view));
        System.out.println(PhoneOverview.title(view));
        System.out.println(NoticeWords.title(view));
        System.out.println(NoticeWords.body(view));
        System.exit(fetch.conn == PhoneView.Conn.CONNECTED ? 0 : 1);
    }
}
