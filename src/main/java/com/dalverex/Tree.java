package com.dalverex;

import java.util.ArrayList;
import java.util.List;

/**
 * Prefix tree of value rows. Each row added with addNode becomes a path from the root; rows that
 * share their first values share those nodes. getNodeValue gives the values one level below a
 * path, in the order they were first added.
 */
public class Tree<T> {
    public Node<T> root;

    public Tree(T rootValue) {
        root = new Node<>(rootValue);
    }

    /**
     * Adds the path under the root, reusing the nodes that already hold the same values.
     */
    public void addNode(List<T> path) {
        Node<T> current = root;
        for (T value : path) {
            Node<T> child = current.getChild(value);
            if (child == null) {
                child = new Node<>(value);
                current.children.add(child);
            }
            current = child;
        }
    }

    /**
     * Follows path down from start and returns the values of the children found there. An empty
     * path gives the children of start; a path that leaves the tree gives an empty list.
     */
    public List<T> getNodeValue(Node<T> start, List<T> path) {
        List<T> values = new ArrayList<>();
        Node<T> current = start;
        for (T value : path) {
            current = current.getChild(value);
            if (current == null) {
                return values;
            }
        }
        for (Node<T> child : current.children) {
            values.add(child.value);
        }
        return values;
    }

    public static class Node<T> {
        public T value;
        public List<Node<T>> children = new ArrayList<>();

        public Node(T value) {
            this.value = value;
        }

        public Node<T> getChild(T value) {
            for (Node<T> child : children) {
                if (child.value == null ? value == null : child.value.equals(value)) {
                    return child;
                }
            }
            return null;
        }
    }
}
