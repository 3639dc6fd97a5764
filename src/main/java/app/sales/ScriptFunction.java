package app.sales;

/**
 * A function that a script can call: one of the script's own or a built-in of its ScriptEngine.
 */
@FunctionalInterface
public interface ScriptFunction {
    Object call(Object[] args);
}
