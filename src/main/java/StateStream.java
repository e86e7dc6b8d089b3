/** Big-endian reader/writer over a save record buffer; reads past the end give 0. */
public final class StateStream {

    private byte[] buf;
    private int start;
    private int end;
    /**
     * Next byte to read or write, counted from the start of buf.
     */
    private int pos;

    public void setBuffer(byte[] data, int off, int len) {
        buf = data;
        start = off;
        end = off + len;
        pos = off;
    }

    public int getLength() {
        // Bytes read or written since setBuffer.
        return pos - start;
    }

    public byte readByte() {
        return pos < end ? buf[pos++] : 0;
    }

    public short readShort() {
        // High byte first. Only the low byte is masked, so the sign comes from the high byte.
        return (short) (readByte() << 8 | readByte() & 0xFF);
    }

    public void readBytes(byte[] dst, int off, int len) {
        for (int i = 0; i < len; i++) {
            dst[off + i] = readByte();
        }
    }

    public void writeByte(int v) {
        buf[pos++] = (byte) v;
    }

    public void writeShort(int v) {
        // High byte first, matching readShort.
        writeByte(v >> 8);
        writeByte(v);
    }

    public void writeBytes(byte[] src, int off, int len) {
        System.arraycopy(src, off, buf, pos, len);
        pos += len;
    }
}
