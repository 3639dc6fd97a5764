package app.sales;

import java.sql.SQLException;

    // Clase para comprobar si se ha cancelado el envío de documentos.
    class ControlCancelacion extends ReportMailer {

        final EnvioRegistroTask tarea;

        ControlCancelacion(EnvioRegistroTask task) {
            tarea = task;
        }

        /** Avisa en caso de que la tarea haya sido cancelada. */
        @Override
        protected void onProgress(String texto, boolean ok) {
            // Every progress callback checks whether the task is still active.
            try {
                if (!tarea.isRunning())
                    throw new SQLException("Se ha cancelado el proceso.");
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        // El método heredado no declara SQLException, así que se relanza sin comprobar.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is erased, so it never fails and the checked exception leaves unchanged.
            // This method never returns normally.
            throw (T) thrown;
        }

    }
