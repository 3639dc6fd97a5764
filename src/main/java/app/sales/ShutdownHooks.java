package app.sales;

/**
 * Acciones que se ejecutan al terminar el proceso.
 */
final class ShutdownHooks {

  private ShutdownHooks() {
  }

  static void add(Runnable action) {
    Runtime.getRuntime().addShutdownHook(new Thread(action, "BD4 shutdown"));
  }
}
