import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    public static void readFully(InputStream stream, byte b[])
        throws IOException
    {
        int n, off = 0, len = b.length;
        while((n = stream.read(b, off, len - off)) >= 0 && len != off)
            off += n;
    }

    public static long skipFully(InputStream stream, long n)
        throws IOException
    {
        long k = 0L;
        while(k < n)
            k += stream.skip(n - k);
        return k;
    }
}
