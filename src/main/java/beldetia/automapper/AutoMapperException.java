package beldetia.automapper;

/**
 * Thrown when something illegal occurred while the automapper computed a mapping.
 */
class AutoMapperException extends Exception {

    AutoMapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
