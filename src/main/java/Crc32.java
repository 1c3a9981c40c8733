/**
 * Computes the reflected CRC-32 with polynomial 0xEDB88320 over len bytes of b starting at off.
 */
public final class Crc32 {

	public static int checksum(byte b[], int off, int len) {
		int crc = 0xFFFFFFFF;

		for (int i = 0; i < len; i++) {
			crc ^= (int) b[off + i] & 0xFF;

			for (int k = 0; k < 8; k++)
				crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
		}

		crc = ~crc;
		return crc;
	}
}
