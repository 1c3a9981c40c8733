import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * One record store per name, holding one record with the whole blob.
 */
public final class Storage {

	/** The stored blob; a name never written reads as empty. */
	public static DataInputStream openInput(String name) {
		byte[] data = null;
		try {
			// false: a store never created throws, which is caught and read as empty.
			RecordStore store = RecordStore.openRecordStore(name, false);
			if (store.getNumRecords() > 0)
				data = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
		}
		// With an empty blob the first read throws EOFException.
		return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
	}

	/** The blob written here replaces the stored one when the stream is closed. */
	public static DataOutputStream openOutput(final String name) {
		// Nothing is stored until close; flush leaves the record untouched.
		return new DataOutputStream(new ByteArrayOutputStream() {
			public void close() throws IOException {
				try {
					RecordStore store = RecordStore.openRecordStore(name, true);
					// The first write adds record 1; later writes overwrite it.
					if (store.getNumRecords() == 0)
						store.addRecord(buf, 0, count);
					else
						store.setRecord(1, buf, 0, count);
					store.closeRecordStore();
				} catch (Exception e) {
					// RMS failures surface from close, so a failed save reaches whoever closes the
					// stream.
					throw new IOException(e.toString());
				}
			}
		});
	}
}
