/*
 * Stand-in for the maker's MCS search (com.beldetia.search.mcs), which no registry serves: one result.
 */
package com.beldetia.search.mcs;

/**
 * A common substructure of the query and the target.
 */
public class McsSearchResult {
    private final int[] atomMapping;

    McsSearchResult(int[] atomMapping) {
        this.atomMapping = atomMapping;
    }

    /**
     * @return for each query atom, the index of the target atom that it matches, -1 where it matches none
     */
    public int[] getAtomMapping() {
        return atomMapping;
    }
}
