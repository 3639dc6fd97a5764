package app.sales;

/**
 * Entrada extendida (código 23 antes del 1): el cliente la pide antes de entrar y se completa
 * tras la comprobación de la contraseña. Ningún cliente del programa la pide ni manda datos
 * para ella, así que no se intercambia nada más.
 */
final class ExtendedHandshake {
    private ExtendedHandshake() {
    }

    static void perform(DataInput2 input, Channel channel, int version) {
    }
}
