/*
 * Turns the relay subcommand's arguments into a Config, reads the hosts file of relay IDs and
 * starts a RelayServer whose mailboxes expire after the chosen minutes and whose connections are
 * held to the chosen limits. run ties the steps together in order: parse, then start, then a
 * shutdown hook, then an endless wait. Argument errors, including an empty hosts file, end with
 * exit code 2 and the usage line. Start failures end with exit code 1.
 */
package usagemonitor.desktop.link;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;

import usagemonitor.core.link.RelayBox;

/**
 * The relay subcommand: a relay of your own that the PCs listed in the hosts file leave their sealed copies on, one relay ID per line.
 */
public final class RelayCommand {

    /**
     * The port the relay listens on unless --port says otherwise.
     */
    public static final int DEFAULT_PORT = 47824;


	/**
	 * Printed below the message of any argument error, so the user sees which option failed and
	 * the full set at once.
	 */
	public static final String USAGE = "relay --hosts < file> [--port <n>] [--bind <address>] [--ttl-minutes <1-60>] [--pipe]"
            + " [--max-connections <n>] [--per-address-connections <n>] [--per-address-per-minute <n>]"
            + " [--all-per-minute <n>]"
            + "   (your own relay, on a server you control)";

    /** A whole number in a range, or the option's name and the range in the message. */
    private static int number( String option, String text, int min, int max ) {
        // The pattern allows at most nine digits, so parseInt cannot overflow. A sign, a blank or
        // a tenth digit fails the match. For example "1000000000" for --max-connections gives
        // "--max-connections must be 1 to 1000000".
        if (!text.matches("[0-9]{1,9}") || Integer.parseInt(text) < min || Integer.parseInt(text) > max)
            throw new IllegalArgumentException(option + " must be " + min + " to " + max);
        return Integer.parseInt(text);
    }

    private RelayCommand() {}

    /**
     * The parsed options.
	 */
    static final class Config {
        final Path hosts;
        final int port;
        final InetAddress bind;
        final int ttlMinutes;
        final boolean pipe;
        final RelayLimits.Config limits;

        /**
         * These defaults match parse's starting values: a 15-minute TTL, the pipe off and the
         * default limits.
         */
        Config( Path hosts, int port, InetAddress bind ) { this(hosts, port, bind, 15, false); }
        Config( Path hosts, int port, InetAddress bind, int ttlMinutes, boolean pipe ) {
            this(hosts, port, bind, ttlMinutes, pipe, RelayLimits.Config.DEFAULT);
        }
        Config( Path hosts, int port, InetAddress bind, int ttlMinutes, boolean pipe,
                RelayLimits.Config limits ) {
            this.limits = limits;
            this.ttlMinutes = ttlMinutes;
            this.pipe = pipe;
            this.hosts = hosts;
            this.port = port;
            this.bind = bind;
        }

        /** The same options with another port. */
        Config withPort( int port ) { return new Config(hosts, port, bind, ttlMinutes, pipe, limits); }

        RelayLimits.Config limits() { return limits; }
    }

    /** Parses the options; anything unknown, missing or out of range is an error naming the option. */
    static Config parse( String[] args ) {
        Path hosts = null;
        int port = DEFAULT_PORT;
        InetAddress bind = null;
        int ttl = 15;
        boolean pipe = false;
        var limits = RelayLimits.Config.DEFAULT;
        // Each limit starts at its default and is replaced only when its option is given, so
        // naming some limits still yields a complete RelayLimits.Config.
        int maxConnections = limits.maxConnections();
        int perAddressConnections = limits.perAddressConnections();
        int perAddressPerMinute = limits.perAddressPerMinute();
        int allPerMinute = limits.allPerMinute();
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            // --pipe is the only option that takes no value. Every other option consumes the next
            // argument, so a trailing "--port" fails with "missing value after --port". A repeated
            // option keeps its last value.
            if (option.equals("--pipe")) { pipe = true; continue; }
            if (i + 1 >= args.length)
                throw new IllegalArgumentException("missing value after " + option);
            String value = args[++i];
            switch (option) {
                case "--hosts" -> hosts = Path.of(value);
                case "--port" -> {
                    // The pattern rejects 0, leading zeros and more than five digits before
                    // parsing. "70000" matches the pattern but fails the 65535 bound.
                    if (!value.matches("[1-9][0-9]{0,4}") || Integer.parseInt(value) > 65535)
                        throw new IllegalArgumentException("--port must be 1 to 65535");
                    port = Integer.parseInt(value);
                }
                case "--bind" -> {
                    // Only hex digits, colons and dots pass, so most host names, such as
                    // "localhost", are refused before getByName. A value that passes the pattern
                    // but still cannot be resolved gets the same message.
                    if (!value.matches("[0-9A-Fa-f:.]+"))
                        throw new IllegalArgumentException("--bind must be an IP address of this server");
                    try { bind = InetAddress.getByName(value); }
                    catch (UnknownHostException invalid) {
                        throw new IllegalArgumentException("--bind must be an IP address of this server");
                    }
                }
                case "--ttl-minutes" -> {
                    // "0" and "05" fail the pattern, and "61" to "99" fail the bound, leaving 1 to
                    // 60.
                    if (!value.matches("[1-9][0-9]?") || Integer.parseInt(value) > 60)
                        throw new IllegalArgumentException("--ttl-minutes must be 1 to 60");
                    ttl = Integer.parseInt(value);
                }
                case "--max-connections" -> maxConnections = number(option, value, 1, 1_000_000);
                case "--per-address-connections" -> perAddressConnections = number(option, value, 1, 100_000);
                // The per-minute limits have higher floors than the connection limits: 6 per
                // address and 60 overall.
                case "--per-address-per-minute" -> perAddressPerMinute = number(option, value, 6, 1_000_000);
                case "--all-per-minute" -> allPerMinute = number(option, value, 60, 100_000_000);
                default -> throw new IllegalArgumentException("unknown option " + option);
            }
        }
        // The hosts file is the only option without a default.
        if (hosts == null)
            throw new IllegalArgumentException("--hosts is required: a file with the relay ID of each"
                    + " of your PCs (shown in Stintmon's Phone link window), one per line");
        return new Config(hosts, port, bind, ttl, pipe,
                new RelayLimits.Config(maxConnections, perAddressConnections,
                        perAddressPerMinute, allPerMinute));
    }

    /** Reads the hosts file, starts the relay and reports the port it listens on. */
    static RelayServer start( Config options, PrintStream out ) throws IOException {
        // parseHosts receives the file's UTF-8 lines. An empty result is thrown as an argument
        // error, so run prints it with the usage line and returns 2.
        var relayIds = RelayServer.parseHosts(Files.readAllLines(options.hosts, StandardCharsets.UTF_8));
        if (relayIds.isEmpty()) throw new IllegalArgumentException("the hosts file lists no relay IDs");
        // Minutes become milliseconds in long arithmetic, so 15 gives 900000. The mailboxes accept
        // sealed copies up to RelayBox.MAX_SEALED and also receive the overall per-minute limit.
        // Mailboxes and limits both read the wall clock.
        var server = new RelayServer(relayIds, new SecureRandom(), options.pipe,
                new RelayMailboxes(options.ttlMinutes * 60_000L, System::currentTimeMillis,
                        RelayBox.MAX_SEALED, options.limits().allPerMinute()),
                new RelayLimits(options.limits(), System::currentTimeMillis));
        // The message reports the port returned by server.start rather than the requested one.
        int port = server.start(options.bind, options.port);
        // The count picks the singular for exactly one relay ID and the plural otherwise.
        out.println("Relay running on port " + port + " for " + relayIds.size() + (relayIds.size() == 1 ? " computer." : " computers.")
                + " It keeps sealed copies of the numbers in memory for " + options.ttlMinutes + " minutes"
                + " and passes encrypted bytes only" + (options.pipe ? "; the pipe is on too" : "") + "."
                + " No logs. Stop it with Ctrl+C.");
        return server;
    }

    public static int run( String[] args, PrintStream out, PrintStream err ) {
        final RelayServer server;
        try { server = start(parse(args), out); }
        catch (IllegalArgumentException help) {
            err.println(help.getMessage());
            err.println("usage: " + USAGE);
            return 2;
        }
        catch (IOException noStart) {
            /* The exception's name says whether it is a busy port, a missing hosts file or something rarer, without a stack trace. */
            err.println("The relay could not start: " + noStart.getClass().getSimpleName()
                    + " (is the port in use, or the hosts file missing?)");
            return 1;
        }
        /* Closes the relay when the process shuts down; the relay itself runs until then. */
        Thread.Builder.OfPlatform builder = Thread.ofPlatform().name("relay-stop").uncaughtExceptionHandler(RelayServer.QUIET);
        // The hook thread is created unstarted and is run by the runtime only at shutdown.
        // RelayServer.QUIET handles any exception it throws.
        Runtime.getRuntime().addShutdownHook(builder.unstarted(server::close));
        // The latch is never counted down, so this thread waits until it is interrupted. On
        // interrupt it restores the flag, closes the server itself and returns 0. Otherwise the
        // process ends through the shutdown hook.
        try { new CountDownLatch(1).await(); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        server.close();
        return 0;
    }

}
