package com.beldetia.mapper;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Interface which represents an Object, with which chemical reaction can be mapped
 */
@PublicAPI
public interface Mapper<T> {
    /**
     * Writes the atom maps into item; returns true if a mapping was produced.
     */
    boolean map(final T item);

    void setMappingStyle(MappingStyle style);

    /**
     * Marks the mapping
     *
     * @param mark true if the mapping should be marked
     */
    void setMarkBonds(boolean mark);

    void setKeepMapping(boolean keepMapping);

    /**
     * The implementations here treat -1 as no limit.
     */
    void setTimeLimit(long timeLimitMilliseconds);

    /**
     * Different styles of mappings
     */
    enum MappingStyle {
        /** all atoms are mapped*/
        COMPLETE,
        /**
         * the matching atoms are mapped
         */
        MATCHING,
        /** only maps the changing atoms */
        CHANGING
    }
}
