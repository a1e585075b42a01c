package usagemonitor.core.link;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.scripts.ScriptControl;

class RelayBoxTest {

	private final SecureRandom random = new SecureRandom();
	private final StaticKeys desktop = StaticKeys.generate(random);
	private final StaticKeys phone = StaticKeys.generate(random);

	@Test
	void sealedCopiesAndRequestsOpenForTheirRecipient() throws Exception {
		byte[] numbers = "{\"v\":1}".getBytes(StandardCharsets.UTF_8);
		byte[] copy = RelayBox.seal(desktop, phone.publicKey(), numbers, random);
		assertEquals(RelayBox.BLOCK, copy.length);
		assertArrayEquals(numbers, RelayBox.open(phone, desktop.publicKey(), copy));

		byte[] key = ScriptControl.key(phone.privateKey(), desktop.publicKey());
		byte[] request = ScriptControl.encode(key, 3, true, new byte[ScriptControl.NONCE_LEN], 1L);
		byte[] sealed = RelayScripts.sealRequest(phone, desktop.publicKey(), request, random);
		assertEquals(RelayScripts.REQUEST_SEALED, sealed.length);
		assertArrayEquals(request, RelayScripts.openRequest(desktop, phone.publicKey(), sealed));
	}

	@Test
	void aChangedOrMisaddressedCopyIsRefused() throws Exception {
		byte[] copy = RelayBox.seal(desktop, phone.publicKey(), new byte[] {1, 2, 3}, random);
		for (int at : new int[] {0, 40, copy.length - 1}) {
			byte[] changed = copy.clone();
			changed[at] ^= 1;
			assertThrows(NoiseException.class, () -> RelayBox.open(phone, desktop.publicKey(), changed));
		}
		StaticKeys other = StaticKeys.generate(random);
		assertThrows(NoiseException.class, () -> RelayBox.open(phone, other.publicKey(), copy));
		assertThrows(NoiseException.class, () -> RelayBox.open(other, desktop.publicKey(), copy));
	}
}
