public class NodeRing {
	public ListNode head;
	public int size;
	public int limit;

	/**
	 * Head starts linked to itself, so the ring is empty before size nodes are added after it.
	 */
	public NodeRing(ListNode head, int size, int limit) {
		this.head = head;
		this.head.prev = this.head;
		this.head.next = this.head;
		for (int i = 0; i < size; i++) {
			head.createNode().insertAfter(this.head);
		}
		this.size = size;
		this.limit = limit;
	}

	/**
	 * Calls onDrain on every node taken until the ring is empty, then once on head itself.
	 */
	public void drain() {
		for (;;) {
			if (head == head.next) {
				if (head != null) {
					head.onDrain();
				}
				return;
			}
			ListNode node = takeFirst();
			if (node != null) {
				node.onDrain();
			}
		}
	}

	public final ListNode takeFirst() {
		// an empty ring is refilled with limit new nodes first
		if (head == head.next) {
			for (int i = 0; i < limit; i++) {
				head.createNode().insertAfter(head);
			}
		}
		ListNode first = head.next;
		first.remove();
		return first;
	}

	public final void insertAfter(ListNode node) {
		node.insertAfter(head);
	}

	// keeps the first size nodes and destroys the ones after them
	public final void unlink() {
		int i = 1;
		ListNode node = head.next;
		// Walks to the node at position size; if the ring is shorter than size, i stays below size
		// and nothing is removed.
		while (i < size && head != node) {
			i++;
			node = node.next;
		}
		if (i == size && head != node) {
			ListNode last = node;
			ListNode other = node.next;
			while (head != other) {
				other.onDestroy();
				other = other.next;
			}
			// Closing the ring here cuts off every destroyed node in one step, so it has to come
			// after the walk that calls onDestroy.
			last.next = head;
			head.prev = last;
		}
	}

	/**
	 * Head itself is never destroyed; only the nodes after it are, and then head is linked to
	 * itself again.
	 */
	public final void clearAll() {
		ListNode node;
		for (node = head.next; head != node; node = node.next) {
			node.onDestroy();
		}
		head.prev = head;
		head.next = head;
	}

	public final void noop() {
	}
}
