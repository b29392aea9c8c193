// Stand-in for LiteOrm's ConflictAlgorithm (com.litesuits.orm): a small working replacement, only the members this app calls.
package com.litesuits.orm.db.model;

/** The SQLite conflict clause written after INSERT or UPDATE. */
public enum ConflictAlgorithm {
    /**
     * Only Ignore exists here, where LiteOrm also offers None, Rollback, Abort, Fail and Replace.
     */
    Ignore(" OR IGNORE ");

    private final String algorithm;

    ConflictAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
