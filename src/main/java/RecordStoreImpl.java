/** Entry of the RecordStorage hook list that keeps a record id and its data. */
public final class RecordStoreImpl extends RecordStorage {
    final int id;
    final byte[] data;

    RecordStoreImpl(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }
}
