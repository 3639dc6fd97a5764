package app.sales;

/**
 * Configuración remota (código 28) que manda una máquina con certificado: su dirección y dos
 * valores. El código no dice qué configuran; se anotan en la consola del servidor y el servidor
 * vuelve a leer su configuración (MonitorServer.reload).
 */
final class RemoteConfigurator {
    void apply(String host, int first, int second) {
        System.out.println("Configuración remota de " + host + ": " + first + ", " + second);
    }
}
