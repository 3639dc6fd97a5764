package app.sales;

/**
 * Indica si quien abrió una sesión sigue activo (la conexión de un cliente).
 */
public interface AccessGate {
  boolean isActive();
}
