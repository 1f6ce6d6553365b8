package beldetia.automapper;

/**
 * Thrown when a reaction cannot be mapped, or when its mapping is illegal.
 */
class ReactionMappingException extends Exception {

    ReactionMappingException(String message) {
        super(message);
    }

    ReactionMappingException(String message, Throwable cause) {
        super(message, cause);
    }
}
