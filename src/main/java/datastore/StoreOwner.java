package datastore;

/**
 * Owner of a data stream that can also run a block inside a transaction.
 */
public interface StoreOwner {
    H6.d_2 getData();

    Object runInTransaction(t6.p_2 transaction, m6.h_2 block);
}
