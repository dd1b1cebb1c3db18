/*
 * Immutable singly linked list node. fromList builds a chain in the list's order and returns null
 * for an empty list.
 */
package com.apptimize;

import java.util.List;

public class LinkedNode<E> {
    private final LinkedNode<E> next;
    private final E value;

    public LinkedNode(E e, LinkedNode<E> linkedNode) {
        this.value = e;
        this.next = linkedNode;
    }

    /**
     * Recurses once per element, ending with a null next after the last one. A very long list can
     * therefore overflow the stack.
     */
    private static <E> LinkedNode<E> buildNodes(List<E> list, int i) {
        return i == list.size() ? null : new LinkedNode<>(list.get(i), buildNodes(list, i + 1));
    }

    public static <E> LinkedNode<E> fromList(List<E> list) {
        return buildNodes(list, 0);
    }

    public E getValue() {
        return this.value;
    }

    public LinkedNode<E> getNext() {
        return this.next;
    }
}
