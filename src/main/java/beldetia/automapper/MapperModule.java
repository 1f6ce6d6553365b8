package beldetia.automapper;

/**
 * Represents an independent mapping algorithm,
 * its input is a ReactionMapping containing a reaction with partial mapping.
 * It's output is the extended completed mapping.
 * 
 * It works in a two-phase manner:
 * - first the parameters are set (time limit),
 * - in 'map' it calculates new mapping, extending original, and has to put it
 * into ReactionMapping object.
 *
 */
interface MapperModule {
    /**
     * Maps the reaction.
     * @param rm the mapping to extend
     */
    public void map(ReactionMapping rm);

    public MapperPhaseType getPhaseType();

    /**
     * Defines a time limit for module, measured in milliseconds.
     * Module must respect time limit.
     * @param timeLimitMilliseconds limit in milliseconds
     */
    void setTimeLimit(long timeLimitMilliseconds);
    
}
