package app.sales;

/**
 * Error de sintaxis o de forma de una sentencia SQL, como un alias repetido en la cláusula FROM.
 */
public class DuplicateAliasException extends DatabaseException {

    public DuplicateAliasException() {
        super("Error de sintaxis en la sentencia SQL.");
    }

    public DuplicateAliasException(String message) {
        super(message);
    }
}
