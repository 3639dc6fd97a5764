package app.sales;

/**
 * A value that is refused. The message names the field, by its caption, or says what is wrong.
 */
public class ValidationException extends java.sql.SQLException {

    public ValidationException(String message) {
        super(message);
    }
}
