/*
 * Stand-in for the maker's MCS search (com.beldetia.search.mcs), which no registry serves: its search modes.
 */
package com.beldetia.search.mcs;

/**
 * How many results a search gives.
 */
public enum SearchMode {
    /** Only the first, largest result. */
    FAST,
    /** All the results, largest first. */
    NORMAL
}
