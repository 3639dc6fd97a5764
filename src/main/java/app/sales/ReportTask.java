package app.sales;

import java.util.Map;

/**
 * Informe del servidor pedido por el monitor (orden 40): memoria y la pila de cada hilo, en la
 * consola del servidor.
 */
final class ReportTask implements Runnable {
    @Override
    public void run() {
        Runtime runtime = Runtime.getRuntime();
        StringBuilder report = new StringBuilder("Informe del servidor\n");
        report.append("Memoria: ").append(runtime.freeMemory() / 1048576L).append('/')
                .append(runtime.totalMemory() / 1048576L).append(" MB\n");
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            report.append(thread.getName()).append(" (").append(thread.getState()).append(")\n");
            for (StackTraceElement element : entry.getValue()) {
                report.append("    ").append(element).append('\n');
            }
        }
        System.out.print(report);
    }
}
