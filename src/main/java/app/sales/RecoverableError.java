package app.sales;

/**
 * Una sentencia preparada ya no vale (una tabla que usa ha cambiado de definición) y se vuelve a
 * analizar.
 */
public final class RecoverableError extends RuntimeException {
    public RecoverableError() {
        super("La definición de una tabla de la sentencia ha cambiado.");
    }
}
