package com.beldetia.mapper;

/**
 * Object which represents a Score of an item.
 * Used to score reactions.
 *
 * @param <T> item type (reaction type mainly)
 */
public interface Score<T> {
    /**
     * Higher is better; FusedMapper treats negative scores as 0.
     */
    double score(T item);
}
