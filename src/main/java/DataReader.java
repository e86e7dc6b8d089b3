/*
 * Wraps a resource stream so that typed big-endian reads never throw, and each failure turns into
 * a fixed value. The class is itself the InputStream under its own DataInputStream, so every typed
 * read passes through read(), which hands out the held byte first. atEnd fills that one-byte hold
 * from the source, which lets callers test for end of data without losing a byte.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Big-endian resource reader without checked exceptions; keeps one byte of read-ahead for atEnd. */
public final class DataReader extends InputStream {

    private final DataInputStream src;
    /**
     * Built over this object rather than over src, so the held byte is not skipped.
     */
    private final DataInputStream in = new DataInputStream(this);
    /**
     * -1 means no byte is held.
     */
    private int peek = -1;

    public DataReader(DataInputStream src) {
        this.src = src;
    }

    public int read() throws IOException {
        if (peek >= 0) {
            int b = peek;
            peek = -1;
            return b;
        }
        return src.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (peek < 0 || len == 0) {
            return src.read(b, off, len);
        }
        // Returns only the held byte. DataInputStream.readFully keeps calling until the rest has
        // come from src.
        b[off] = (byte) read();
        return 1;
    }

    public boolean atEnd() {
        if (peek < 0) {
            try {
                // A read error is treated as end of data.
                peek = src.read();
            } catch (IOException e) {
                peek = -1;
            }
        }
        return peek < 0;
    }

    public byte readByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            // A failed read gives -1, the same value as a stored 0xFF byte.
            return -1;
        }
    }

    public byte readUnsignedByte() {
        return readByte();
    }

    public byte readFormatCode() {
        return readByte();
    }

    public short readShort() {
        try {
            return in.readShort();
        } catch (IOException e) {
            return 0;
        }
    }

    public int readInt() {
        try {
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public long readLong() {
        try {
            return in.readLong();
        } catch (IOException e) {
            return 0;
        }
    }

    public String readUtf() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            return "";
        }
    }

    public void readFully(byte[] b) {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) {
        try {
            // On failure the buffer keeps whatever was read before the error, and the rest stays
            // as it was.
            in.readFully(b, off, len);
        } catch (IOException e) {
        }
    }

    public void close() {
        try {
            src.close();
        } catch (IOException e) {
        }
    }
}
