package app.sales;

import java.util.HashMap;

/**
 * Elemento léxico de una sentencia SQL.
 *
 * <p>El tipo es un código entero. Las palabras reservadas y los demás tipos están numerados por orden
 * alfabético de su nombre: 15 cadena, 20 coma, 23 operador de comparación, 32 paréntesis derecho,
 * 49 paréntesis izquierdo, 60 nombre, 63 número entero, 64 número decimal, 68 parámetro,
 * 85 signo, 86 símbolo ('*', '/'), 103 fin de la sentencia y 0 error léxico.
 */
public final class Token {
    /** Palabras reservadas y su código. */
    private static final HashMap KEYWORDS = new HashMap();

    static {
        String[] words = {
            "ADD", "1", "ALTER", "3", "AND", "4", "AS", "5", "ASC", "6", "BY", "7",
            "CALL", "16", "CASCADE", "17", "CHECKPOINT", "19", "COMMENT", "21", "COMMIT", "22",
            "CREATE", "24", "DATABASE", "25", "DELETE", "29", "DESC", "30",
            "DROP", "33", "EXCLUSIVE", "34", "FALSE", "35", "FOREIGN", "36",
            "FROM", "37", "GET", "38", "GRANT", "39", "IN", "43", "INDEX", "45", "INSERT", "46",
            "INTO", "47", "IS", "48", "KEY", "51", "LOCK", "53", "MODE", "57", "NOT", "61",
            "NULL", "62", "ON", "65", "OR", "66", "ORDER", "67", "PRIMARY", "69", "PROCEDURE", "71",
            "REFERENCES", "74", "RESTRICT", "75", "REVOKE", "76", "ROLLBACK", "77", "SAVEPOINT", "78",
            "SCHEMA", "79", "SCRIPT", "80", "SELECT", "81", "SET", "83", "SHARED", "84",
            "TABLE", "89", "TO", "90", "TRUE", "91", "UNIQUE", "97", "UPDATE", "98", "USER", "99",
            "VALUES", "100", "VIEW", "101", "WHERE", "102",
        };
        for (int i = 0; i < words.length; i += 2) KEYWORDS.put(words[i], Integer.valueOf(words[i + 1]));
    }

    private final int type;
    /** Texto de la palabra, nombre u operador; {@code null} en los valores. */
    private final String text;
    /** Valor de un literal o de un parámetro ya asignado. */
    private Object value;

    private Token(int type, String text, Object value) {
        this.type = type;
        this.text = text;
        this.value = value;
    }

    public static Token of(int type) {
        return new Token(type, null, null);
    }

    /**
     * Nombre (60), cadena (15) o número (63, 64); el nombre es también su valor.
     */
    public static Token of(int type, Object value) {
        return new Token(type, value instanceof String ? (String)value : null, value);
    }

    /**
     * Palabra formada sólo por letras: una palabra reservada o, si no lo es, un nombre.
     */
    public static Token of(String word) {
        Integer code = (Integer)KEYWORDS.get(word);
        if (code == null) return new Token(60, word, word);
        int type = code.intValue();
        return new Token(type, word, type == 91 ? Boolean.TRUE : type == 35 ? Boolean.FALSE : null);
    }

    public static Token ofSymbol(String symbol) {
        return new Token(86, symbol, null);
    }

    public static Token ofComparison(String operator) {
        return new Token(23, operator, null);
    }

    public static Token ofSign(String sign) {
        return new Token(85, sign, null);
    }

    public int getType() {
        return this.type;
    }

    public Object getObject() {
        return this.value;
    }

    /**
     * Asigna el valor de un parámetro (68) antes de cada ejecución.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.text != null ? this.text : String.valueOf(this.value);
    }
}
