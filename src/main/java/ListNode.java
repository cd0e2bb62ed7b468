/**
 * Node of a doubly linked list. insertAfter needs node.next to be non-null, as in a ring closed by
 * a sentinel; remove relinks both neighbours but leaves this node's own links set.
 */
public class ListNode {
    public ListNode prev;
    public ListNode next;
    public int index;

    public void onDrain() {
    }

    public final void insertAfter(ListNode node) {
        this.prev = node;
        this.next = node.next;
        node.next.prev = this;
        node.next = this;
    }

    public final void remove() {
        this.prev.next = this.next;
        this.next.prev = this.prev;
    }

    public ListNode createNode() {
        return null;
    }

    public void release() {
    }

    public void onDestroy() {
    }
}
