/*
 * Keeps one outgoing connection to the relay alive in a loop: run() calls session() again and
 * again. session() opens the socket, proves ownership of the static key in authenticate(), then
 * reads single-byte messages until the link dies or stop() is called. Each phone notice carries a
 * token and is handled on its own virtual thread by openFor(), which dials a second connection,
 * announces the token and hands that socket to phones. state, stopped, current and runner are
 * volatile because state() and stop() are called from other threads.
 */
package usagemonitor.desktop.link;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.function.Consumer;

import usagemonitor.core.link.PairingLink;
import usagemonitor.core.link.RelayProtocol;
import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.Primitives;
import usagemonitor.core.noise.StaticKeys;

/**
 * Хост держит исходящее соединение к медиатору: здоровается своим
 * static-ключом, доказывает владение им и дальше ждёт уведомлений о
 * телефонах. На каждое уведомление открывается отдельное соединение,
 * которое передаётся в phones.
 *
 * После неудачной сессии пауза перед повтором удваивается, но не больше
 * MAX_RETRY_MS; после удачной она снова начинается с FIRST_RETRY_MS.
 */
final class RelayHost implements Runnable
{
/**
 * Used both as the TCP connect timeout and as the read timeout while authenticating.
 */
static final int CONNECT_TIMEOUT_MS = 10_000;
/**
 * Idle read timeout once connected: one silent period sends a probe, and a second one in a row
 * ends the session.
 */
static final int KEEPALIVE_MS = 60_000;
static final long FIRST_RETRY_MS = 2_000;
static final long MAX_RETRY_MS = 60_000;

/**
 * UNREACHABLE covers failed opens and I/O errors; REFUSED means the relay answered but did not
 * accept the proof.
 */
enum State { CONNECTING, CONNECTED, UNREACHABLE, REFUSED }

/** Открытие соединения отдельным интерфейсом, чтобы его можно было
 *  подменить. */
interface Opener { Socket open( String host, int port, int timeout ) throws IOException; }

private final String address;
private final StaticKeys keys;
private final Consumer<Socket> phones;
private final Opener opener;
private final Runnable changed;
private final int keepaliveMs;
private final Sleeper sleeper;

@FunctionalInterface
interface Sleeper { void sleep( long ms ) throws InterruptedException; }

private volatile State state = State.CONNECTING;
private volatile boolean stopped;
/**
 * Socket of the session in progress, or null between sessions; stop() closes it to unblock a
 * pending read.
 */
private volatile Socket current;
/**
 * Thread executing run(), kept so stop() can interrupt its backoff sleep.
 */
private volatile Thread runner;

RelayHost( String address, StaticKeys keys, Consumer<Socket> phones, Runnable changed )
{
    // Production wiring: a real TCP dial through connect and the default keepalive.
    this( address, keys, phones, RelayHost::connect, changed, KEEPALIVE_MS );
}

RelayHost( String address, StaticKeys keys, Consumer<Socket> phones, Opener opener,
    Runnable changed, int keepaliveMs )
{
    this( address, keys, phones, opener, changed, keepaliveMs, Thread::sleep );
}

RelayHost( String address, StaticKeys keys, Consumer<Socket> phones, Opener opener,
    Runnable changed, int keepaliveMs, Sleeper sleeper )
{
    // Rejects anything PairingLink.isAddress refuses and anything RelayProtocol.isRelay accepts,
    // so the host and port parsed later in session() and openFor() come from a checked value.
    if ( !PairingLink.isAddress( address ) || RelayProtocol.isRelay( address ) )
        throw new IllegalArgumentException( "not a host:port address" );
    this.address = address;
    this.keys = keys;
    this.phones = phones;
    this.opener = opener;
    this.changed = changed;
    this.keepaliveMs = keepaliveMs;
    this.sleeper = sleeper;
}

static Socket connect( String host, int port, int timeout ) throws IOException
{
    Socket s = new Socket();
    try
    {
        // On failure the unconnected socket is closed before rethrowing, so no descriptor is left
        // open.
        s.connect( new InetSocketAddress( host, port ), timeout );
        return s;
    }
    catch ( IOException e )
    {
        s.close();
        throw e;
    }
}

State state()
{
    return state;
}

private void setState( State s )
{
    // changed fires only on a real transition, so setting CONNECTING at the top of every loop does
    // not notify when the state was already CONNECTING.
    if ( state != s )
    {
        state = s;
        changed.run();
    }
}

@Override
public void run()
{
    runner = Thread.currentThread();
    long delay = FIRST_RETRY_MS;
    while ( !stopped )
    {
        setState( State.CONNECTING );
        boolean connected = session();
        if ( stopped )
            return;
        if ( connected )
            delay = FIRST_RETRY_MS;
        try
        {
            // Backoff example: after failed sessions the sleeps are 2000, 4000, 8000, 16000,
            // 32000, then 60000 ms each time. After a session that returned true the pause is
            // FIRST_RETRY_MS / 2, i.e. 1000 ms, and the doubling starts again from 2000.
            sleeper.sleep( connected ? FIRST_RETRY_MS / 2 : delay );
        }
        catch ( InterruptedException e )
        {
            // An interrupt without stop() just cuts the sleep short, and the loop retries at once.
            if ( stopped )
                return;
        }
        // Doubling comes after the sleep, so the first failure waits FIRST_RETRY_MS itself.
        if ( !connected )
            delay = Math.min( MAX_RETRY_MS, delay * 2 );
    }
}

/**
 * Одна сессия: true означает, что соединение жило достаточно, чтобы бэкофф
 * можно было не наращивать.
 */
private boolean session()
{
    Socket socket;
    try
    {
        socket = opener.open( PairingLink.host( address ), PairingLink.port( address ),
            CONNECT_TIMEOUT_MS );
    }
    catch ( IOException | RuntimeException e )
    {
        setState( State.UNREACHABLE );
        return false;
    }
    // Published before any blocking call so stop() can close it; the try-with-resources closes it
    // on every exit.
    current = socket;
    try ( socket )
    {
        // Covers a stop() that ran before current was set, when it had nothing to close.
        if ( stopped )
            return false;
        // The short timeout bounds the handshake; after it, the longer keepalive timeout governs
        // idle reads.
        socket.setSoTimeout( CONNECT_TIMEOUT_MS );
        socket.setTcpNoDelay( true );
        InputStream in = new BufferedInputStream( socket.getInputStream() );
        OutputStream out = socket.getOutputStream();
        if ( !authenticate( in, out ) )
        {
            setState( State.REFUSED );
            return false;
        }
        setState( State.CONNECTED );
        socket.setSoTimeout( keepaliveMs );
        boolean probing = false;
        while ( !stopped )
        {
            int msg;
            try
            {
                msg = in.read();
            }
            catch ( SocketTimeoutException silent )
            {
                // Two timeouts in a row with no 'K' in between end the session, yet it still
                // counts as connected, so the backoff is reset.
                if ( probing )
                    return true; /* на пробу никто не ответил — сессия окончена */
                /* 'K' — проба живости */
                send( out, new byte[] { RelayProtocol.KEEPALIVE } );
                probing = true;
                continue;
            }
            if ( msg == RelayProtocol.KEEPALIVE )
            {
                /* ответ на пробу */
                probing = false;
                continue;
            }
            /* 'N' — уведомление о телефоне, следом 16 байт метки */
            if ( msg != RelayProtocol.NEW_PHONE )
                return true;
            // Any byte other than KEEPALIVE or NEW_PHONE, including -1 at end of stream, has
            // already ended the session with true. readExactly pulls the whole token before the
            // next message byte is read.
            byte[] nonce = RelayProtocol.readExactly( in, RelayProtocol.TOKEN_LEN );
            // Dialing on a separate virtual thread keeps this loop reading; the nonce array is
            // used only by that thread.
            Thread.ofVirtual().name( "relay-phone" ).start( () -> openFor( nonce ) );
        }
        return true;
    }
    catch ( IOException | RuntimeException e )
    {
        // Any I/O error reports UNREACHABLE and returns false, including the one caused by stop()
        // closing the socket. A link that fails this way after CONNECTED therefore still grows the
        // backoff.
        setState( State.UNREACHABLE );
        return false;
    }
    finally
    {
        // Cleared so a later stop() does not close a session that is already over.
        current = null;
    }
}

/**
 * Доказывает медиатору владение static-ключом. Ответ медиатора — его ключ
 * (32 байта) и ещё 16 байт, которые входят в доказательство.
 */
private boolean authenticate( InputStream in, OutputStream out ) throws IOException
{
    byte[] hostKey = keys.publicKey();
    send( out, RelayProtocol.hostHello( hostKey ) );
    byte[] reply;
    try
    {
        // A short or failed read counts as refusal rather than unreachability, since session()
        // maps false to REFUSED.
        reply = RelayProtocol.readExactly( in, 48 );
    }
    catch ( IOException e )
    {
        return false;
    }
    // The first 32 bytes are the relay's key and the remaining 16 the tag.
    byte[] peer = Arrays.copyOf( reply, 32 );
    byte[] tag = Arrays.copyOfRange( reply, 32, reply.length );
    byte[] own = keys.privateKey(), shared;
    try
    {
        /** Негодный ключ медиатора — просто «не доказал». */
        shared = Primitives.x25519( own, peer );
    }
    catch ( NoiseException e )
    {
        return false;
    }
    finally
    {
        // The array returned by privateKey() is wiped whether or not the exchange succeeds.
        Arrays.fill( own, (byte) 0 );
    }
    // The proof is built from the shared secret, the tag and both public keys; shared is wiped
    // right after it is sent.
    send( out, RelayProtocol.proof( shared, tag, peer, hostKey ) );
    Arrays.fill( shared, (byte) 0 );
    // One status byte decides the result; end of stream reads as -1 and gives false.
    try
    {
        /* 1 — медиатор признал ключ */
        return in.read() == RelayProtocol.HOST_OK;
    }
    catch ( IOException e )
    {
        return false;
    }
}

private static void send( OutputStream out, byte[] data ) throws IOException
{
    /** Кадр пишется целиком под монитором потока. */
    synchronized ( out )
    {
        out.write( data );
        // Each frame is flushed at once instead of waiting in the stream's buffer.
        out.flush();
    }
}

/** Открывает отдельное соединение для телефона с полученной меткой и
 *  передаёт его в phones. */
private void openFor( byte[] nonce )
{
    Socket socket;
    try
    {
        // A failed dial drops this notice silently; the main session is not affected.
        socket = opener.open( PairingLink.host( address ), PairingLink.port( address ),
            CONNECT_TIMEOUT_MS );
    }
    catch ( IOException | RuntimeException e )
    {
        return;
    }
    try
    {
        OutputStream out = socket.getOutputStream();
        // The new connection opens with acceptHello built from the notice's token.
        out.write( RelayProtocol.acceptHello( nonce ) );
        out.flush();
    }
    catch ( IOException e )
    {
        // On a write failure the socket is closed here; after a successful write, closing it is
        // left to phones.
        try { socket.close(); } catch ( IOException ignored ) {}
        return;
    }
    phones.accept( socket );
}

void stop()
{
    // Set first so that run() and session() see it when they wake from the close or interrupt
    // below.
    stopped = true;
    Socket socket = current;
    /** close() будит блокирующий read() текущей сессии. */
    if ( socket != null )
    {
        try
        {
            socket.close();
        }
        catch ( IOException ignored )
        {
        }
    }
    /** Спящий бэкофф будит только interrupt(). */
    Thread t = runner;
    if ( t != null )
        t.interrupt();
}
}
