package beldetia.automapper;

/**
 * The phases of a mapping computation, as its debug results name them.
 */
enum MapperPhaseType {
    /** the reaction as given */
    INPUT,
    /** the state after the last phase */
    OUTPUT,
    /** the simplified (skeleton) reaction */
    SIMPLIFIER,
    /** the maximum common edge subgraph phase */
    MCES,
    /** the heuristic phase */
    HEURISTIC,
    /** the mapping written back onto the original reaction */
    CONVERTER
}
