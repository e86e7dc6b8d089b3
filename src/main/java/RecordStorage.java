/**
 * Keeps a static singly linked list of instances: link pushes onto the head, so updateAll calls
 * update newest first. All the hooks do nothing unless overridden.
 */
public abstract class RecordStorage {
    private static RecordStorage head;
    private RecordStorage next;

    public void onEvent(int type) {
    }

    public void onFrame(int time) {
    }

    public boolean isDone() {
        return false;
    }

    public void onStop() {
    }

    public void update() {
    }

    static void link(RecordStorage n) {
        n.next = head;
        head = n;
    }

    static void closeAll() {
        for (RecordStorage cur = head; cur != null; cur = cur.next) {
            cur.onStop();
        }
        head = null;
    }

    static void updateAll() {
        for (RecordStorage cur = head; cur != null; cur = cur.next) {
            cur.update();
        }
    }
}
