package usagemonitor.desktop.link;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import usagemonitor.core.link.RelayBox;
import usagemonitor.core.link.RelayProtocol;
import usagemonitor.core.link.RelayScripts;
import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.Primitives;
import usagemonitor.core.noise.StaticKeys;

/** The PC's side of a relay connection: it proves this host to the relay, then leaves sealed copies or takes mailboxes back. */
public final class RelayBoxClient {

	/**
	 * Used both as the connect limit and as the read timeout on every reply.
	 */
	public static final int TIMEOUT_MS = 10_000;

	private RelayBoxClient() {}

	/** One copy to leave: a mailbox id and the sealed message, plus the answer key of a proven copy (null for a plain one). */
	public record Copy(byte[] mailboxId, byte[] sealed, byte[] answerKey) {

		public Copy( byte[] mailboxId, byte[] sealed ) { this(mailboxId, sealed, null); }

		public static Copy proven( byte[] masterSecret, byte[] sealed ) throws NoiseException {
			byte[] answerKey = RelayBox.answerKeys(masterSecret).publicKey();
			// The mailbox id of a proven copy comes from the answer key, not from the master
			// secret directly.
			return new Copy(RelayBox.provenId(answerKey), sealed, answerKey);
		}

		/** A proven copy when asked for, otherwise a plain copy under the mailbox id. */
		public static Copy of( byte[] masterSecret, byte[] sealed, boolean proven ) throws NoiseException {
			return proven ? proven(masterSecret, sealed) : new Copy(RelayBox.mailboxId(masterSecret), sealed);
		}
	}

	/** Proves this host to the relay and leaves the copies in the order given, one reply byte for each. A reply of 88 ends the batch at once. */
	public static List<Byte> leave( String host, int port, StaticKeys keys, List<Copy> copies, int timeoutMs )
			throws IOException {
		try (Socket connection = RelayHost.connect(host, port, timeoutMs)) {
			connection.setSoTimeout(timeoutMs);
			// Each copy is a small write followed by a wait for a one-byte reply, which Nagle's
			// algorithm would otherwise hold back.
			connection.setTcpNoDelay(true);
			InputStream in = new BufferedInputStream(connection.getInputStream());
			OutputStream out = connection.getOutputStream();
			prove(in, out, keys);
			List<Byte> replies = new ArrayList<>();
			for (Copy copy : copies) {
				out.write(copy.answerKey() == null
						? RelayBox.put(copy.mailboxId(), copy.sealed())
						: RelayBox.putProven(copy.answerKey(), copy.sealed()));
				out.flush();
				// -1 means the stream ended; any other value is recorded as a reply byte.
				int reply = in.read();
				if (reply < 0) throw new IOException("the relay closed the connection");
				replies.add((byte) reply);
				// Ends without sending QUIT, and the caller gets fewer replies than copies.
				if (reply == RelayBox.TOO_BIG) return replies;
			}
			out.write(RelayBox.QUIT);
			out.flush();
			return replies;
		}
	}

	/** Proves this host to the relay and takes the listed mailboxes: for each one the relay returns, a 32-byte key and the 256-byte sealed message. */
	public static List<RelayRequests.Taken> take( String host, int port, StaticKeys keys, List<byte[]> mailboxIds,
			int timeoutMs ) throws IOException {
		byte[] script = RelayScripts.take(mailboxIds);
		try (Socket connection = RelayHost.connect(host, port, timeoutMs)) {
			connection.setSoTimeout(timeoutMs);
			connection.setTcpNoDelay(true);
			InputStream in = new BufferedInputStream(connection.getInputStream());
			OutputStream out = connection.getOutputStream();
			prove(in, out, keys);
			out.write(script);
			out.flush();
			int count = in.read();
			// The count is a single byte. More entries than mailboxes asked for breaks the format,
			// while fewer is allowed.
			if (count < 0 || count > mailboxIds.size())
				throw new IOException("the relay did not answer in the format");
			List<RelayRequests.Taken> taken = new ArrayList<>();
			// Each entry is a 32-byte key followed by exactly REQUEST_SEALED bytes.
			for (int i = 0; i < count; i++)
				taken.add(new RelayRequests.Taken(RelayProtocol.readExactly(in, 32),
						RelayProtocol.readExactly(in, RelayScripts.REQUEST_SEALED)));
			out.write(RelayBox.QUIT);
			out.flush();
			return taken;
		}
	}

	/** Sends the host hello, answers the relay's key and tag with a proof, and expects the allowed byte. */
	private static void prove( InputStream in, OutputStream out, StaticKeys keys ) throws IOException {
		byte[] staticPublic = keys.publicKey();
		out.write(RelayBox.hostHello(staticPublic));
		out.flush();
		byte[] reply;
		try {
			// 48 bytes: the relay's 32-byte static key followed by a 16-byte tag.
			reply = RelayProtocol.readExactly(in, 48);
		} catch (IOException e) {
			/* A relay that does not know this host drops the connection instead of answering. */
			throw new NotAllowed();
		}
		byte[] relayStatic = Arrays.copyOf(reply, 32);
		byte[] tag = Arrays.copyOfRange(reply, 32, reply.length);
		byte[] staticPrivate = keys.privateKey(), shared;
		try {
			// A relay key that the agreement rejects is treated like a relay that does not know
			// this host.
			shared = Primitives.x25519(staticPrivate, relayStatic);
		} catch (NoiseException bad) {
			throw new NotAllowed();
		} finally {
			// The private key bytes held here are wiped whether or not the agreement succeeds.
			Arrays.fill(staticPrivate, (byte) 0);
		}
		out.write(RelayProtocol.proof(shared, tag, relayStatic, staticPublic));
		out.flush();
		Arrays.fill(shared, (byte) 0);
		// Any other byte, including -1 for a closed stream, means refusal.
		if (in.read() != RelayBox.HOST_OK) throw new NotAllowed();
	}

	/** The relay would not take this host's relay ID. */
	public static final class NotAllowed extends IOException {
		private static final long serialVersionUID = 1L;

		NotAllowed() { super("this computer is not on the relay's list"); }
	}
}
