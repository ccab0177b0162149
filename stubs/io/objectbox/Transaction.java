// Stand-in for ObjectBox's Transaction: the in-memory store keeps no transaction state.
package io.objectbox;

/**
 * No commit, abort or close here, unlike ObjectBox's Transaction, which has all three.
 */
public class Transaction {
}
