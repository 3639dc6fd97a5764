package app.sales;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

/**
 * Lo que una conexión pide al servidor fuera de JDBC: uso como DBA, segundo factor de
 * autenticación, hashes de contraseñas, tablas y archivos sincronizados y tareas. Lo implementa
 * la sesión del motor ({@link DbSession}).
 */
public interface ServerProxy {

  boolean isTrusted();

  /** Mientras el uso es mayor que cero la sesión actúa como DBA. */
  void incrementUse();

  void decrementUse();

  /** Código de segundo factor pendiente, o null. */
  String getAuthCode();

  /** Comprueba el código de segundo factor recibido. */
  boolean authenticate(String password) throws IOException;

  /** Da por superado el segundo factor. */
  void completeAuthentication() throws IOException;

  /** Pide un código nuevo de segundo factor. */
  void disconnect() throws IOException;

  /** Correo del usuario, al que se manda el código. */
  String getUserRole();

  /** Si no hay cambios ni cerrojos pendientes. */
  boolean isIdleTx();

  /** Hash de la contraseña de un usuario (solo DBA). */
  byte[] readBlob(String blobName);

  boolean hasTable(String tableName);

  /** Si el usuario puede modificar la tabla. */
  boolean hasPrivilege(String tableName);

  /** Añade un archivo al almacenamiento sincronizado. */
  void addFile(File file);

  void removeFile(File file);

  Future submitTask(Runnable task);
}
