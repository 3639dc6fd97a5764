package app.sales;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import lib.util.XDate;

/**
 * Information relative to an user account registered for 2FA.
 */
class TwoFactorInfo {
  /** Hash de la clave del usuario. */
  byte[] passwordHash;
  String userName;
  /** E-mail to which the 2FA code is sent. */
  String group;
  int ttl;
  int attempts;
  /** Maximum number of days that can elapse between consecutive
   * authentications from a machine; beyond this number, intercept the
   * authentication mechanism with 2FA.
   */
  Integer windowDays;
  /** MAC addresses this user has logged in from, with the day of the last access. */
  Map tokens;

  TwoFactorInfo(byte[] passwordHash, String userName, int currentDay,
        String group, Integer windowDays, String macAddresses) {
    this.passwordHash = passwordHash;
    this.userName = userName;
    this.ttl = currentDay;
    this.group = group;
    this.windowDays = windowDays;
    tokens = parseTokens(macAddresses);
  }

  private static Map parseTokens(String macAddresses) {
    Map macList = new HashMap();
    if (macAddresses == null)
      return macList;
    StringTokenizer tok = new StringTokenizer(macAddresses, " ");
    while (tok.hasMoreTokens()) {
      String mac = tok.nextToken();
      if (mac.length() > 8) {
        try {
          int days = Integer.parseInt(mac.substring(0, 8));
          macList.put(mac.substring(8), days);
        } catch (NumberFormatException nfe) {}
      }
    }
    return macList;
  }

  /**
   * Builds the token string with the MAC entries still inside the window,
   * or null if there are none.
   */
  final String buildTokenString(GregorianCalendar cal, int today) {
    if (tokens.isEmpty() || windowDays == null)
      return null;
    XDate.setInt(cal, today);
    cal.add(Calendar.DAY_OF_MONTH, -windowDays);
    int oldestDayForSignIn = XDate.getInt(cal);
    StringBuilder sb = new StringBuilder();
    for (Iterator it = tokens.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      int signInTime = ((Integer) entry.getValue()).intValue();
      if (oldestDayForSignIn <= signInTime)
        sb.append(' ').append(signInTime).append((String) entry.getKey());
    }
    return sb.length() == 0 ? null : sb.substring(1);
  }

  /**
   * Guarda los datos de 2FA de una cuenta en SYS.USERS.
   */
  final void storeTwoFactorData(DbSession ses, String accountName,
                                String dblStr) throws IOException {
    int userId;
    TableSession tsUsers;
    TableSchema tsysUsers;
    IndexRow key;

    tsUsers = ses.openTable("SYS.USERS");
    tsysUsers = tsUsers.getSchema();
    key = new IndexRow(tsysUsers.getPrimaryKey().getColumns());
    key.setValue(0, accountName);
    key.freeze();
    DbHandle h = null;
    try {
      ses.requireNoPendingTx();
      ses.checkpointNow();
      h = tsUsers.lockRow(true, key);
      Row row, newRow;

      userId = tsUsers.findRowId(key);
      row = tsUsers.readRow(userId);
      if (row == null)
        throw new MissingKeyException();
      newRow = new Row(row);
      newRow.setValue(tsysUsers.columnIndex("DATA2FA"), dblStr);
      ses.updateRow(tsUsers, userId, row, newRow);
      ses.rollbackTransaction(true);
    } finally {
      if (h != null)
        h.release();
      ses.rollbackToStart();
    }
  }
}
