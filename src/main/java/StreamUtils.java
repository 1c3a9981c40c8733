import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    public static void readFully(InputStream stream, byte b[])
        throws IOException
    {
        int n, off = 0, len = b.length;
        while((n = stream.read(b, off, len - off)) >= 0 && len != off)
            off += n;
        if(off < len)
            throw new EOFException();
    }

    public static long skipFully(InputStream stream, long n)
        throws IOException
    {
        long k = 0L;
        while(k < n) {
            long s = stream.skip(n - k);
            // skip may return 0 before the end; a byte read tells the end from a pause
            if(s <= 0) {
                if(stream.read() < 0)
                    throw new EOFException();
                s = 1;
            }
            k += s;
        }
        return k;
    }
}
