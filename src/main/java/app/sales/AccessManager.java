package app.sales;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import lib.util.XDate;

/**
 * Keeps all privileges information, for all accounts.
 */
public final class AccessManager {
  private final UserManager store;
  private final HashSet grants = new HashSet();
  private static final lib.util.GuardFactory keyLock = new lib.util.GuardFactory();
  private static final String keyPath = AppPaths.dataDir() + "DBA.key";
  private static byte[] keyBytes;
  private static final Set localMacs = loadMacAddresses();

  public AccessManager(DbSession ses) throws IOException {
    this(ses, new UserManager(ses));
  }

  public AccessManager(DbSession ses, UserManager st) throws IOException {
    store = st;
    loadGrants(ses);
  }

  public UserManager getStore() {
    return store;
  }

  public String getGroup(String account) {
    return store.getUserGroup(account);
  }

  public void checkGroupAssignment(String name, String newGroup) {
    if (newGroup == null)
      return;
    if (name.equals(newGroup))
      throw new DatabaseException("El usuario '" + name + "' no puede "
                                + "pertenecer a un grupo de su mismo nombre");
    String group = newGroup;
    for (;;) {
      group = getGroup(group);
      if (group == null)
        break;
      if (group.equals(name))
        throw new DatabaseException("La asignación del usuario '"
                                  + name + "' al grupo '" + newGroup
                                  + "' provoca un ciclo");
    }
  }

  private void loadGrants(DbSession ses) throws IOException {
    TableSession tr = ses.openTable("SYS.TABGRANTS");
    TableSession syc = ses.openTable("SYS.COLGRANTS");
    TableSchema ts;
    int loginCol, typeCol, creatorCol, tableCol;
    Cursor incar;
    Row row;

    ts = tr.getSchema();
    loginCol = ts.columnIndex("LOGIN");
    typeCol = ts.columnIndex("TYPE");
    creatorCol = ts.columnIndex("CREATOR");
    tableCol = ts.columnIndex("TBNAME");
    incar = tr.openRowIterator();
    for (incar.reset(); incar.hasNext(); incar.next()) {
      row = tr.readRow(incar.currentRowId());
      grants.add(grantKey(row.getValue(loginCol).toString(),
                          row.getValue(typeCol).toString(),
                          row.getValue(creatorCol).toString(),
                          row.getValue(tableCol).toString(),
                          null));
    }

    ts = syc.getSchema();
    loginCol = ts.columnIndex("LOGIN");
    typeCol = ts.columnIndex("TYPE");
    creatorCol = ts.columnIndex("CREATOR");
    tableCol = ts.columnIndex("TBNAME");
    int colCol = ts.columnIndex("COLNAME");
    incar = syc.openRowIterator();
    for (incar.reset(); incar.hasNext(); incar.next()) {
      row = syc.readRow(incar.currentRowId());
      grants.add(grantKey(row.getValue(loginCol).toString(),
                          row.getValue(typeCol).toString(),
                          row.getValue(creatorCol).toString(),
                          row.getValue(tableCol).toString(),
                          row.getValue(colCol).toString()));
    }
  }

  private String grantKey(String login, String type, String creator,
      String table, String column) {
    StringBuilder sb = new StringBuilder();
    sb.append(login);
    sb.append('|');
    sb.append(type);
    sb.append('|');
    sb.append(creator);
    sb.append('.');
    sb.append(table);
    if (column != null) {
      sb.append('.');
      sb.append(column);
    }
    return sb.toString();
  }

  public static void saveKey(String key) throws IOException {
    try (lib.util.Guard g = keyLock.acquire()) {
      keyBytes = lib.util.PasswordHash.hash(key);
      try (DataOutputStream va = new DataOutputStream(
          Files.newOutputStream(Paths.get(keyPath)))) {
        va.write(keyBytes);
      }
    }
  }

  private static byte[] loadKey() {
    try (lib.util.Guard g = keyLock.acquire()) {
      if (keyBytes == null) {
        try {
          File file = new File(keyPath);
          if (file.exists()) {
            try (DataInputStream va = new DataInputStream(Files.newInputStream(file.toPath()))) {
              long len = file.length();
              if (len == 16) {
                keyBytes = new byte[16];
                va.readFully(keyBytes);
              } else {
                keyBytes = new byte[0];
              }
            }
          }
        } catch (IOException e) {
          keyBytes = null;
          throw lib.util.Errors.unchecked(e);
        }
        if (keyBytes == null) {
          // Sin clave guardada se usa la derivada de "SQL".
          keyBytes = lib.util.PasswordHash.hash("SQL");
        }
      }
      return keyBytes;
    }
  }

  public byte[] getPasswordHash(String account) {
    return store.getPassword(account);
  }

  public static boolean isKeyMismatch(String login, String password) {
    return !login.equals("DBA") || !lib.util.PasswordHash.matches(loadKey(), password);
  }

  public void checkPassword(String login, String password) {
    byte[] hash = null;
    if (login.equals("DBA"))
      hash = loadKey();
    else
      hash = getPasswordHash(login);
    if (hash == null || !lib.util.PasswordHash.matches(hash, password))
      throw new AccessDeniedException();
  }

  /**
   * Checks whether a given password matches the user's credentials. If the
   * MAC address is not a local one, check if it is in a valid window for
   * two-factor authentication to proceed. If it is not, do an effective
   * 2FA login handshake.
   */
  public void verifyPasswordAndTwoFactor(DbSession ses, String password,
                                         String macAddress,
                                         Runnable flushTableHandles)
                                            throws IOException {
    String accountName = ses.getUserName();
    checkPassword(accountName, password);
    if (!isLocalMac(macAddress))
      checkTwoFactorWindow(ses, macAddress, flushTableHandles);
  }

  public boolean checkTwoFactorWindow(DbSession ses, String macAddress,
        Runnable flushTableHandles) throws IOException {
    String accountName = ses.getUserName();
    TwoFactorInfo twoFactorInfo;
    boolean performedHandshake = false;
    boolean insideWindow = false;
    String dblStr = null;
    Integer lastSignIn;
    int today;
    try (lib.util.Guard g = store.lockManager.acquire()) {
      twoFactorInfo = store.findUser(accountName);
      if (twoFactorInfo.group == null || twoFactorInfo.windowDays == null)
        return false;
      today = store.currentDay();
      if (macAddress == null)
        lastSignIn = null;
      else
        lastSignIn = (Integer) twoFactorInfo.tokens.get(macAddress);
      if (!isWithinWindow(lastSignIn, twoFactorInfo.windowDays, today)) {
        if (today > lastSignIn && SchemaCatalog.isPlain(ses.getCatalogName())) {
          // Refrescar la lista de PCs autorizados.
          performedHandshake = true;
          twoFactorInfo.tokens.put(macAddress, today);
          dblStr = twoFactorInfo.buildTokenString(store.calendar, today);
        } else
          return false;
      } else
        insideWindow = true;
    }
    if (performedHandshake) {
      twoFactorInfo.storeTwoFactorData(ses, accountName, dblStr);
      return false;
    } else if (insideWindow) {
      // Hemos desbloqueado el 'twoFactorInfo'.
      if (flushTableHandles != null)
        flushTableHandles.run();
      generateTwoFactorCode(ses, twoFactorInfo.group);
      return true;
    } else
      throw new AssertionError();
  }

  private boolean isWithinWindow(Integer lastSignIn, int windowDays, int today) {
    if (lastSignIn == null)
      // No hay últimos accesos para esta MAC, devolver 'true' y emparejar.
      return true;
    // Comprobar si estamos fuera del periodo de gracia desde el último acceso.
    XDate.setInt(store.calendar, lastSignIn);
    store.calendar.add(Calendar.DAY_OF_MONTH, windowDays);
    return today > XDate.getInt(store.calendar);
  }

  public boolean hasPrivilege(String login, String type, String creator,
        String name) {
    if (creator.equals("TMP"))
      return true;
    if (creator.equals("SYS"))
      return type.equals("S");
    String currentLogin = login;
    int infLoop = 0;
    while (currentLogin != null) {
      if (currentLogin.equals("DBA"))
        // El usuario DBA es todopoderoso
        return true;
      if (currentLogin.equals(creator))
        // El usuario es creador de la tabla
        return true;
      if (grants.contains(grantKey(currentLogin, type, creator, name, null)))
        // El privilegio se ha dado al usuario
        return true;
      currentLogin = getGroup(currentLogin);
      if (infLoop++ > 100)
        throw new DatabaseException("Posible bucle infinito");
    }
    // Grupo raíz alcanzado.
    return false;
  }

  public void requirePrivilege(String login, String type, String creator,
                               String name) {
    if (!hasPrivilege(login, type, creator, name))
      throw new AccessDeniedException(login, operationName(type), creator, name);
  }

  /**
   * Determina si se tiene permiso para hacer la operación indicada sobre una
   * tabla o una columna de una tabla.
   *
   * @param login - Nombre de usuario.
   * @param type - Acción que se quiere realizar (I=INSERT, U=UPDATE,
   * D=DELETE o S=SELECT).
   * @param creator - Nombre del usuario creador de la tabla.
   * @param tabName - Nombre de la tabla.
   * @param colName - Nombre de la columna o 'null' si no se quieren
   * comprobar los permisos sobre las columnas.
   */
  public void requireColumnPrivilege(String login, String type, String creator,
        String tabName, String colName) {
    if (creator.equals("TMP"))
      return;
    if (creator.equals("SYS")) {
      if (type.equals("S"))
        return;
      throw new AccessDeniedException(login, operationName(type), creator, tabName, colName);
    }
    String currentLogin = login;
    int infLoop = 0;
    while (currentLogin != null) {
      if (currentLogin.equals("DBA"))
        // El usuario DBA es todopoderoso
        return;
      if (currentLogin.equals(creator))
        // El usuario es creador de la tabla
        return;
      if (grants.contains(grantKey(currentLogin, type, creator, tabName, null)))
        // El privilegio se ha dado al usuario
        return;
      if (grants.contains(grantKey(currentLogin, type, creator, tabName, colName)))
        // El privilegio se ha dado al usuario sobre la columna
        return;
      currentLogin = getGroup(currentLogin);
      if (infLoop++ > 100)
        throw new DatabaseException("Posible bucle infinito");
    }
    // Grupo raíz alcanzado.
    throw new AccessDeniedException(login, operationName(type), creator, tabName, colName);
  }

  /**
   * Determina si la operación indicada sobre una tabla del creador dado
   * necesita un privilegio concedido de forma explícita.
   *
   * @param userName - Nombre del usuario.
   * @param operation - Código de la operación (I, U, D o S).
   * @param creator - Nombre del usuario creador de la tabla.
   * @return 'true' si hace falta un privilegio explícito, o 'false' si no.
   */
  public static boolean isAllowedWithoutGrant(String userName, String operation, String creator) {
    if (creator.equals("TMP"))
      // Puede haber cualquier privilegio sobre las tablas temporales.
      return false;
    if (creator.equals("SYS"))
      // Los SELECT sobre las tablas del sistema se permiten por omisión.
      return !operation.equals("S");
    if (userName.equals("DBA"))
      // El usuario DBA se ignora completamente en la gestión de permisos,
      // porque tiene total acceso al sistema.
      return false;
    return !userName.equals(creator);
  }

  private static String operationName(String code) {
    switch (code) {
    case "D": return "DELETE";
    case "I": return "INSERT";
    case "S": return "SELECT";
    case "U": return "UPDATE";
    }
    throw new AssertionError();
  }

  public void setTwoFactorEmail(DbSession ses, String email) throws IOException {
    if (email != null) {
      String userName = ses.getUserName();
      store.issue2faCode(ses, userName, email, true);
    }
  }

  public void requestTwoFactorCode(DbSession ses) throws IOException {
    String userName = ses.getUserName();
    String group;
    try (lib.util.Guard g = store.lockManager.acquire()) {
      TwoFactorInfo tfi = store.findUser(userName);
      group = tfi.group;
    }
    generateTwoFactorCode(ses, group);
  }

  private void generateTwoFactorCode(DbSession ses, String group)
                                                  throws IOException {
    if (Thread.currentThread().isInterrupted())
      return;
    if (!SchemaCatalog.isPlain(ses.getCatalogName())) {
      throw new IOException("La autenticación de doble factor (2FA) ha caducado.\n"
                          + "Por favor, intenta conectar con la base de datos raíz.");
    }
    // Código de cuatro cifras, con ceros a la izquierda.
    String code = Integer.toString(10000 + new SecureRandom().nextInt(10000)).substring(1);
    sendTwoFactorEmail(ses, group, code);
    ses.setTwoFactorCode(code);
  }

  private void sendTwoFactorEmail(DbSession ses, String group, String code)
        throws IOException {
    if (group == null)
      throw new IOException("No se ha definido el e-mail para 2FA.");
    StringBuilder sb = new StringBuilder();
    sb.append(ses.getUserName()).append(',');
    sb.append("\n\nEste es el código 2FA:  ").append(code);
    sb.append("\n\nIMPORTANTE:\nSi no has intentado iniciar sesión");
    sb.append(" en la base de datos ").append(ses.getCatalogName());
    sb.append(" es posible que te hayan robado la contraseña.");
    sb.append(" Te recomendamos cambiarla lo antes posible.\n");
    sb.append("El acceso se ha realizado desde esta dirección: ");
    sb.append(ses.getHost());
    lib.util.SmtpMailer mailer = lib.util.MailNotifier.currentMailer();
    if (mailer == null)
      throw new IOException("No se ha configurado el envío de notificaciones por e-mail.");
    mailer.send(group, "Autenticación de doble factor", sb.toString());
  }

  /**
   * The identity of this machine that its clients send at login: one of its MAC addresses as
   * loadMacAddresses reads them, or null when it has none.
   */
  public static String machineId() {
    return localMacs.isEmpty() ? null : (String) new java.util.TreeSet(localMacs).first();
  }

  public static boolean isLocalMac(String macAddress) {
    return localMacs.contains(macAddress);
  }

  private static Set loadMacAddresses() {
    try {
      Set list = new HashSet();
      byte[] mac;
      String macStr;

      Base64.Encoder enc = Base64.getEncoder();
      Enumeration ies = NetworkInterface.getNetworkInterfaces();
      while (ies.hasMoreElements()) {
        NetworkInterface ni = (NetworkInterface) ies.nextElement();
        mac = ni.getHardwareAddress();
        if (mac != null) {
          macStr = enc.encodeToString(mac);
          list.add(macStr);
        }
      }
      return Collections.unmodifiableSet(list);
    } catch (SocketException ex) {
      throw lib.util.Errors.unchecked(ex);
    }
  }
}
