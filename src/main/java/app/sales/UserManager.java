package app.sales;

import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashMap;

import lib.util.Guard;
import lib.util.XDate;

/**
 * Gestiona contraseñas, tiempos de expiración y máquinas autorizadas.<br>
 * Usuarios registrados: contienen la contraseña, el grupo, el número máximo
 * de conexiones, el correo electrónico y los datos de validación.
 */
public final class UserManager {

    /**
     * Keyed by login. Outside the constructor, the methods touch this map only while holding a
     * lockManager guard.
     */
    private final HashMap users = new HashMap();
    final lib.util.GuardFactory lockManager = new lib.util.GuardFactory();
    /**
     * This is shared and mutable, so currentDay and buildTokenString use it only under the guard.
     */
    final GregorianCalendar calendar = new GregorianCalendar();

    // Máquinas autorizadas
    private final File hostsFile;
    private long hostsModified;
    private HostsFile hostsCache;

    /** Lee la definición de los usuarios desde la base de datos. */
    UserManager(DbSession s) throws IOException 
    { 
        loadUsers(s);
        this.hostsFile = hostsFileFor(s);
    }

    /**
     * Builds one TwoFactorInfo per row of SYS.USERS. A LOGIN that appears twice stops loading with
     * DatabaseException. MAXCONN is unboxed, so a null there fails with NullPointerException;
     * DAYS2FA may stay null.
     */
    private void loadUsers(DbSession s) throws IOException 
    {
        TableSession t = s.openTable("SYS.USERS");
        TableSchema ctd = t.getSchema();
        int pv = ctd.columnIndex("LOGIN");
        int ph = ctd.columnIndex("PASSWORD");
        int pn = ctd.columnIndex("USERGROUP");
        int pt = ctd.columnIndex("MAXCONN");
        int pg = ctd.columnIndex("EMAIL");
        int pd = ctd.columnIndex("DAYS2FA");
        int pr = ctd.columnIndex("DATA2FA");
        Cursor c = t.openRowIterator();
        c.reset();
        while (c.hasNext()) {
            Row r = t.readRow(c.currentRowId());
            String id = (String) r.getValue(pv);
            byte[] pwd = (byte[]) r.getValue(ph);
            String un = (String) r.getValue(pn);
            int attempts = ((Integer) r.getValue(pt)).intValue();
            String email = (String) r.getValue(pg);
            Integer wd = (Integer) r.getValue(pd);
            String key = (String) r.getValue(pr);
            TwoFactorInfo info = new TwoFactorInfo(pwd, un, attempts, 
                                                   email, wd, key);
            if (users.put(id, info) != null) {
                throw new DatabaseException();
            }
            c.next();
        }
        // DBA exists in every database, as DbSession.checkUserAccess takes it; its password is
        // DBA.key.
        users.putIfAbsent("DBA", new TwoFactorInfo(null, null, 0, null, null, null));
    }

    /** Define un nuevo usuario.
     * @param id
     *        nombre del usuario. 
     * @param password
     *        contraseña o código secreto.
     * @param name
     *        grupo del usuario.
     * @param attempts
     *        número máximo de conexiones.
     * @param email
     *        dirección de correo electrónico.
     * @param days
     *        valor de DAYS2FA.
     * @param otpKey 
     *        valor de DATA2FA.
     */
    public void addUser(String id, 
                        byte[] password,
                        String name, 
                        int attempts,
                        String email,
                        Integer days,
                        String otpKey) {
        try (Guard g = lockManager.acquire()) {
            if (users.containsKey(id)) {
                throw new DatabaseException("Ya existe el usuario '" + id + "'");
            }
            TwoFactorInfo u = new TwoFactorInfo(password, name, attempts, email,
                                       days, otpKey);
            if (users.put(id, u) != null) {
                throw new DatabaseException();
            }
        }
    }

    /** Elimina un usuario. 
     *
     * @throws DatabaseException si no existe el usuario.
     */
    public void removeUser(String id) {
        try (Guard g = lockManager.acquire()) {
            if (users.remove(id) == null) {
                throw new DatabaseException("No existe el usuario '" + id + "'");
            }
        }
    }

    /** Devuelve la contraseña de un usuario, o null si no existe. */
    final byte[] getPassword(String name) {
        try (Guard g = lockManager.acquire()) {
            TwoFactorInfo u = (TwoFactorInfo) users.get(name);
            return u == null ? null : u.passwordHash;
        }
    }

    /** Define la contraseña de un usuario.
     * @throws DatabaseException si el usuario no existe. 
     */
    public void setPassword(String name, byte[] value) {
        try (Guard g = lockManager.acquire()) {
            findUser(name).passwordHash = value;
        }
    }

    /** Devuelve el grupo de un usuario.
     * @throws DatabaseException si el usuario no existe.
     */
    final String getUserGroup(String name) {
        try (Guard g = lockManager.acquire()) {
            return findUser(name).userName;
        }
    }

    /** Define el grupo de un usuario.
     * @throws DatabaseException si el usuario no existe. 
     */
    public void setUserGroup(String name, String value) {
        try (Guard g = lockManager.acquire()) {
            findUser(name).userName = value;
        }
    }

    /** Define el máximo número de conexiones de un usuario. 
     * @throws DatabaseException si el usuario no existe. 
     */
    public void setMaxConnections(String name, int value) {
        // Checked before taking the guard. 0 is accepted and makes checkConnectionLimit fail as
        // soon as attempts reaches 0.
        if (value < 0) {
            throw new IllegalArgumentException("MAXCONN < 0");
        }
        try (Guard g = lockManager.acquire()) {
            findUser(name).ttl = value;
        }
    }

    /** Define la dirección de correo electrónico de un usuario.
     * @throws DatabaseException si el usuario no existe. 
     */
    public void setEmail(String name, String value) {
        try (Guard g = lockManager.acquire()) {
            findUser(name).group = value;
        }
    }

    /** Devuelve la dirección electrónica de un usuario.
     * @throws DatabaseException si el usuario no existe.
     */
    public String getEmail(String name) {
        try (Guard g = lockManager.acquire()) {
            return findUser(name).group;
        }
    }

    /** Define el valor de DAYS2FA de un usuario.
     * @throws DatabaseException si el usuario no existe. 
     * @throws IllegalArgumentException 
     *      si <code>days != null && days < 0</code>.
     */
    public void setDays2fa(String name, Integer days) {
        // The null test must come first, because days < 0 unboxes. A null is stored as no DAYS2FA
        // value.
        if (days != null && days < 0) {
            throw new IllegalArgumentException("DAYS2FA < 0");
        }
        try (Guard g = lockManager.acquire()) {
            findUser(name).windowDays = days;
        }
    }

    /** Borra todos los códigos de validación de un usuario.
     * @param session
     *        conexión con la base de datos.
     * @param name
     *        nombre del usuario. 
     * @throws DatabaseException si el usuario no existe. 
     */
    public void resetSequences(DbSession session, String name) {
        try (Guard g = lockManager.acquire()) {
            findUser(name).tokens.clear();
        }
    }

    /** Genera un nuevo código de validación. 
     * @param s
     *        conexión con la base de datos.
     * @param usr
     *        nombre del usuario. 
     * @param uid
     *        id de la petición de código.
     * @param save
     *        si se guarda el resultado.
     * @throws DatabaseException si el usuario no existe. 
     */
    public String issue2faCode(DbSession s, String usr, String uid, boolean save) 
            throws IOException 
    {
        assert SchemaCatalog.isPlain(s.getCatalogName());        
        // n is the length of the optional numeric prefix of uid.
        int n = 8;
        TwoFactorInfo u;
        int prefix;
        String result;
        try (Guard g = lockManager.acquire()) {
            int currentDay = currentDay();
            prefix = currentDay;
            // Un prefijo numérico de n cifras sustituye al día actual.
            if (hasDigitPrefix(n, uid)) {
                prefix = Integer.parseInt(uid.substring(0, n));                     
                uid = uid.substring(n);
            } 
            u = findUser(usr);
            // A repeated uid replaces its earlier prefix.
            u.tokens.put(uid, prefix);
            result = u.buildTokenString(calendar, currentDay);
        }
        // The write runs after the guard is released, since AlterUser takes the guard while it holds
        // the user's row. Writes of a user run one at a time, each with the string built in its turn,
        // so an older string cannot overwrite a newer one.
        if (save) {
            synchronized (u) {
                try (Guard g = lockManager.acquire()) {
                    result = u.buildTokenString(calendar, currentDay());
                }
                u.storeTwoFactorData(s, usr, result);
            }
        }
        return result;
    }

    /**
     * True only when s is longer than n and its first n chars are digits. The length test comes
     * first, so charAt never reads past the end.
     */
    private boolean hasDigitPrefix(int n, String s) {
        if (s.length() <= n)
            return false;
        for (int i = 0; i < n; i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Incrementa el contador de conexiones de un usuario. 
     * @throws DatabaseException si el usuario no existe.
     */ 
    public void addConnections(int n, String name) {
        try (Guard g = lockManager.acquire()) {
            TwoFactorInfo u = findUser(name);
            // n is added as given, with no bound, so a negative n lowers the count.
            u.attempts += n;
        }
    }
    /** Comprueba los intentos de conexión.
     * @param runnable
     *        código a ejecutar si se  supera el contador de accesos del
     * usuario.
     * @throws DatabaseException si el usuario no existe o ha superado el
     * número máximo de conexiones.
     */
    public void checkConnectionLimit(String name, Runnable runnable) {
        try (Guard g = lockManager.acquire()) {
            TwoFactorInfo u = findUser(name);
            // Fails once attempts reaches ttl (MAXCONN). runnable runs first, still under the
            // guard, and the exception is thrown after it returns.
            if (u.attempts >= u.ttl) {
                if (runnable != null) {
                    runnable.run();
                }
                throw new DatabaseException("El número máximo de conexiones es "
                            + u.ttl + ".");
            }
        }
    }

    private File hostsFileFor(DbSession s) {
        String path = AppPaths.dirFor(s.getCatalogName());
        if (path.isEmpty())
            return null;
        // The pieces are joined with no separator added, so the directory string must carry its
        // own. A null result makes recordHost do nothing.
        return new File(AppPaths.dataDir() + path + "hosts.txt");
    }

    /** Añade una máquina al listado de máquinas autorizadas.  
     */
    public void recordHost(String user, String hostname) throws IOException {
        HostsFile hosts = loadHostsFile();
        if (hosts != null) {
            hosts.add(user, hostname);
        }
    }

    private synchronized HostsFile loadHostsFile() throws IOException {
        if (hostsFile == null) {
            return null;
        }
        // lastModified is 0 when the file does not exist. Since hostsModified also starts at 0, a
        // missing file never builds a cache and recordHost does nothing.
        long modified = hostsFile.lastModified();
        // The file is read again only when its time stamp changes; otherwise the cached HostsFile
        // is reused.
        if (hostsModified != modified) {
            hostsModified = modified;
            if (modified == 0) {
                hostsCache = null;
            } else {
                hostsCache = new HostsFile(hostsFile);
            }
        }
        return hostsCache;
    }

    /** Devuelve los datos de un usuario dado su nombre. */
    final TwoFactorInfo findUser(String name) {
        // Takes no guard itself, so callers must already hold one.
        TwoFactorInfo u = (TwoFactorInfo) users.get(name);
        if (u == null) {
            throw new DatabaseException("No existe el usuario '" + name + "'");
        }
        return u;
    }

    /** Devuelve el día actual. */
    final int currentDay() { 
        // Uses the shared calendar, so it must run under the guard.
        calendar.setTimeInMillis(System.currentTimeMillis());
        return XDate.getInt(calendar);
    }
}
