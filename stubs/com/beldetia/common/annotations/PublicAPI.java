/*
 * Stand-in for the maker's annotation (com.beldetia.common.annotations.PublicAPI), which no registry serves.
 */
package com.beldetia.common.annotations;

/**
 * Marks a type that belongs to the public API.
 */
public @interface PublicAPI {
}
