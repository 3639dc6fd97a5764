/*
 * Backs up every database folder under the data folder into a destination folder, either once a
 * day or on demand, using the path, time, WAL days and mail settings read from backup.txt.
 * reconfigure reloads that file, replaces the DailyScheduler and sets up MailNotifier, while
 * startNow runs one manual job on its own thread. Each run executes driver tasks, cleans the files
 * and backup folders, takes checkpoints, runs the caller's prepare task and then copies the
 * databases, writing everything to backup.log in the destination. The static paths and WAL days
 * are shared by all runs, and a guarded running flag stops runs from overlapping.
 */
package app.sales;

import static java.lang.System.out;

import bd4.jdbc.LDriver;
import bd4.jdbc.XDriver;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import bd4.jdbc.DriverTask;
import bd4.jdbc.EngineConnection;
import lib.io.BufferedOutput;
import lib.io.FileInput;
import lib.io.FileUtils;
import lib.util.Threads;
import lib.util.Errors;
import lib.util.GuardFactory;
import lib.util.MailNotifier;
import lib.util.DailyScheduler;
import lib.util.XDate;
import lib.util.XTime;

public final class BackupJob implements Runnable {

  /**
   * Joined to entry names by plain concatenation, so it is expected to end with a separator. It is
   * refreshed by reconfigure.
   */
  private static String basePath = AppPaths.dataDir();

  /**
   * destPath and walDays come from the last scheduleBackup call and are read by every run,
   * scheduled or manual.
   */
  private static String destPath;
  private static DailyScheduler scheduler;
  private static Integer walDays;
  /**
   * Read and written only while guards is held, so a second run that starts while one is active
   * returns at once.
   */
  private static boolean running;
  private static final GuardFactory guards = new GuardFactory();

  private final Runnable prepareTask;
  private final Runnable onDone;

  /**
   * A manual run skips the driver tasks and is passed on to DbBackupWriter.
   */
  private boolean manual;
  private boolean failed;

  private BackupJob(boolean manual, Runnable prepare, Runnable onDone) {
    this.manual = manual;
    this.prepareTask = prepare;
    this.onDone = onDone;
  }

  /**
   * Runs with whatever destination and WAL days the last reconfigure loaded.
   */
  public static void startNow(Runnable prepare, Runnable onDone) {
    Threads.start(new BackupJob(true, prepare, onDone));
  }

  public static void reconfigure(Runnable prepare, Runnable onDone) {

    try (var guard = guards.acquire()) {
      if (scheduler != null) {
        scheduler.cancel();
        scheduler = null;
      }
      // The data folder of this start: the server's, or the embedded desktop's.
      basePath = AppPaths.dataDir();
      // A missing or unreadable backup.txt gives empty properties, so no backup is scheduled and
      // mail stays unconfigured.
      var p = loadConfig();
      scheduleBackup(p, prepare, onDone);
      configureMail(p);
    }
  }

  /**
   * Cancels the scheduled backup; a run already under way finishes.
   */
  public static void stop() {
    try (var guard = guards.acquire()) {
      if (scheduler != null) {
        scheduler.cancel();
        scheduler = null;
        out.println("Backup parado.");
      }
    }
  }

  private static void scheduleBackup(Properties p, Runnable prepare, Runnable onDone) {

    destPath = p.getProperty("PATH");
    var time = p.getProperty("TIME");
    var walStr = p.getProperty("WALDAYS");
    // A non-numeric WALDAYS throws here, outside the try, so reconfigure fails with scheduler
    // still null.
    walDays = walStr == null || walStr.isEmpty() ? null : Integer.valueOf(walStr);

    // Both PATH and TIME must have non-blank text before a job is scheduled.
    if (destPath != null
        && destPath.trim().length() > 0
        && time != null
        && time.trim().length() > 0) {
      try {
        var job = new BackupJob(false, prepare, onDone);
        scheduler = new DailyScheduler();
        scheduler.schedule(new XTime(time), job);
        out.println("Backup a las " + time + " h");
        out.println("Destino: " + destPath);
        if (walDays != null) out.println("Guardar WAL " + walDays + " días.");
      } catch (Exception ex) {
        Errors.report(ex);
      }
    } else {
      out.println("Backup no programado.");
    }
  }

  private static void configureMail(Properties p) {

    var host = p.getProperty("MAILSMTP");
    var portStr = p.getProperty("MAILPORT");
    var user = p.getProperty("MAILUSER");
    var pwd = p.getProperty("MAILPASS");
    // The security mode defaults to "T" when MAILSECUR is absent. MAILTRUST counts as true only
    // for "true" in any case.
    var con = p.getProperty("MAILSECUR", "T");
    var from = p.getProperty("MAILFROM");
    var to = p.getProperty("MAILTO");

    // Host, user, password, sender and recipient are all required. The port may be left out and is
    // then passed as null.
    if (host == null
        || host.isEmpty()
        || user == null
        || user.isEmpty()
        || pwd == null
        || pwd.isEmpty()
        || from == null
        || from.isEmpty()
        || to == null
        || to.isEmpty()) {
      out.println("Notificaciones por e-mail: NO configurado");
      return;
    }
    var trust = "TRUE".equalsIgnoreCase(p.getProperty("MAILTRUST"));
    var port = portStr == null || portStr.isEmpty() ? null : Integer.valueOf(portStr);
    // MAILPASS is stored Base64-encoded. Invalid Base64 makes decode throw out of reconfigure.
    var pass = Base64.getDecoder().decode(pwd);
    MailNotifier.configure(host, port, user, pass, con, trust, from, to);
    out.println("Notificaciones por e-mail: configurado");
  }

  public static Properties loadConfig() {
    var p = new Properties();
    try (InputStream is = new FileInput(basePath + "backup.txt")) {
      p.load(is);
    } catch (IOException ignore) {
    }
    return p;
  }

  @Override
  public void run() {

    // A refused run returns before the try below, so it neither mails nor calls onDone.
    try (var guard = guards.acquire()) {
      if (running) return;
      running = true;
    }
    // logError and the outer catch below set this. onDone is skipped when any logged step failed.
    failed = false;

    // The log lives in the destination folder, so an unset PATH makes it a relative backup.log.
    var log = new File(destPath, "backup.log");

    boolean updateLog = false;

    try (PrintStream o = new PrintStream(new BufferedOutput(log), false, StandardCharsets.UTF_8.name())) {
      logHeader(o, "  Inicio:  ");
      o.flush();
      // The length is taken after the start header is flushed, so it marks where the steps' own
      // output begins.
      long size = log.length();
      // The order matters: checkpoints come before the copies so that collectCheckpoints can tell
      // backupDatabase which databases did not finish one.
      try {
        runDriverTasks(o);
        cleanup(o);
        var checkPointSet = collectCheckpoints(o);
        prepareTask.run();
        backupAll(o, manual, checkPointSet);
      } finally {
        o.flush();
        // For example, a run that writes nothing after the header leaves the length unchanged, so
        // the log is not mailed.
        updateLog |= size != log.length();
        logHeader(o, "     Fin:  ");
      }
    } catch (AssertionError | Exception ex) {
      failed = true;
      var txt = ex.toString();
      out.println(txt);
      MailNotifier.sendNotification("Backup", txt);
    } finally {
      // The log is mailed even after a failure, while onDone runs only when neither logError nor
      // the catch above set failed.
      if (updateLog) MailNotifier.sendNotification("Backup", log);
      if (!failed) onDone.run();
      try (var guard = guards.acquire()) {
        running = false;
      }
    }
  }

  /**
   * A failing task is printed to the log but does not set failed, and the remaining tasks still
   * run.
   */
  private void runDriverTasks(PrintStream out) {
    if (manual) return;
    for (DriverTask task : (Set<DriverTask>) XDriver.getTasks()) {
      try {
        task.execute();
      } catch (AssertionError | Exception ex) {
        ex.printStackTrace(out);
      }
    }
  }

  /**
   * The result holds the "folder/name" keys of databases whose checkpoint returned false.
   */
  private Set collectCheckpoints(PrintStream out) {
    System.out.println("Inicio check point");
    FileFilter fileFilter = BackupJob::isBackupEntry;
    Set checkPointSet = new HashSet();
    try {
      // Numeric entries are group folders holding databases one level deeper. Numeric entries
      // inside them are skipped.
      for (File f1 : listEntries(fileFilter)) {
        if (!isNumericEntry(f1)) {
          recordCheckpoint(out, checkPointSet, null, f1);
          continue;
        }
        var d1 = f1.getName();
        for (var f2 : listFiltered(f1, fileFilter))
          if (!isNumericEntry(f2)) recordCheckpoint(out, checkPointSet, d1, f2);
      }
    } catch (AssertionError | Exception ex) {
      logError(out, ex, "ERROR: " + ex);
    } finally {
      System.out.println("FIN check point");
    }
    return checkPointSet;
  }

  private void recordCheckpoint(
      PrintStream out, Set checkPointSet, String d1, File f) throws IOException {

    boolean lnk = f.getName().toLowerCase().endsWith(".lnk");
    if (lnk) {
      // A .lnk shortcut is replaced by its target, so the key uses the target's name, the same
      // name backupDatabase builds its URL from.
      var ref = ShortcutResolver.resolve(f);
      f = new File(ref);
    }
    var txt = f.getName();
    if (d1 != null) txt = d1 + "/" + txt;
    DbSession s = null;
    try {
      s = LDriver.crearAccesoSync(txt);
      boolean completed = s.checkpoint();
      if (!completed) checkPointSet.add(txt);
    } catch (AssertionError | Exception ex) {
      logError(out, ex, "ERROR: " + txt);
    } finally {
      // The session is closed even when checkpoint throws.
      if (s != null) LDriver.closeAccesoSync(s);
    }
  }

  private void backupAll(PrintStream out, boolean manual, Set checkPointSet) {

    if (destPath == null || destPath.length() == 0) {
      System.out.println("No se ha definido el directorio de backup.");
      return;
    }
    System.out.println("Inicio backup");
    // Only databases whose copy is missing or older than their data are copied, plus the numeric
    // group folders that hold them.
    FileFilter fileFilter = BackupJob::isStaleEntry;
    try {
      for (File f1 : listEntries(fileFilter)) {
        if (!isNumericEntry(f1)) {
          backupDatabase(out, manual, checkPointSet, null, f1);
          continue;
        }
        var d1 = f1.getName();
        for (var f2 : listFiltered(f1, fileFilter))
          if (!isNumericEntry(f2)) backupDatabase(out, manual, checkPointSet, d1, f2);
      }
    } catch (AssertionError | Exception ex) {
      logError(out, ex, "ERROR: " + ex);
    } finally {
      System.out.println("FIN backup");
    }
  }

  private void backupDatabase(
      PrintStream out, boolean manual, Set checkPointSet, String d1, File f) throws IOException {

    var lnk = f.getName().toLowerCase().endsWith(".lnk");
    var copyName = f.getName();
    if (lnk) {
      // The copy is named after the shortcut without ".lnk", while the JDBC URL uses the target
      // folder's name.
      copyName = copyName.substring(0, copyName.length() - ".lnk".length());
      var ref = ShortcutResolver.resolve(f);
      f = new File(ref);
    }
    var fileNameExt = f.getName();
    var fileName = copyName + ".bd4";
    var prot = "jdbc:bd4://";
    if (d1 != null) {
      // The copy path uses the platform separator, whereas the URL and the checkpoint key always
      // use "/".
      fileName = d1 + File.separator + fileName;
      fileNameExt = d1 + "/" + fileNameExt;
    }
    var jdbcUrl = prot + fileNameExt;
    try (var conni = new EngineConnection(jdbcUrl, "DBA", "SQL")) {
      conni.setAutoCommit(false);
      // The copy is first written to a name ending in "_" and only replaces the previous .bd4 once
      // write has finished, so a failed write leaves the old copy in place.
      var backup = new File(destPath, fileName + "_");
      var wal = new File(f, "wal");
      backup.getParentFile().mkdirs();
      var backupOut = new DbBackupWriter(conni, backup, wal);
      backupOut.setManual(manual);
      boolean includeVersion = checkPointSet.contains(fileNameExt);
      backupOut.setIncludeVersion(includeVersion);
      backupOut.write();
      var result = new File(destPath, fileName);
      FileUtils.deleteRecursively(result);
      // The old copy is deleted before the rename, so if renaming fails only the "_" file remains.
      if (!FileUtils.renameWithRetry(backup, result))
        throw new IOException("No se ha podido renombrar la copia.");
      // Old WAL files are purged only when the writer saw a checkpoint. Otherwise the database
      // path is logged.
      if (backupOut.hasCheckpoint()) backupOut.purgeWal(walDays);
      else out.println("NO CHECKPOINT: " + f.getPath());
    } catch (AssertionError | Exception ex) {
      logError(out, ex, "ERROR: " + jdbcUrl);
    }
  }

  private static File[] listEntries(FileFilter fileFilter) {
    // An empty base path lists the current directory.
    var path = basePath.length() == 0 ? "." + File.separator : basePath;
    var folder = new File(path);
    return listFiltered(folder, fileFilter);
  }

  private static File[] listFiltered(File folder, FileFilter fileFilter) {
    var list = folder.listFiles(fileFilter);
    // Entries are sorted by name, so databases are processed in a predictable order.
    Arrays.sort(list, (f1, f2) -> f1.getName().compareTo(f2.getName()));
    return list;
  }

  private static boolean isBackupEntry(File f) {
    try {
      // A database folder, or its shortcut, qualifies only if it has BD4.version and FileDeleter
      // reports that it needs a checkpoint. IOExceptions count as no.
      return isNumericEntry(f) || isBackupDir(f);
    } catch (IOException ex) {
    }
    return false;
  }

  private static boolean isStaleEntry(File f) {
    try {
      return isNumericEntry(f) || isOutdated(f);
    } catch (IOException ex) {
    }
    return false;
  }

  private static boolean isNumericEntry(File f) {
    var txt = f.getName();
    return isNumeric(txt);
  }

  /**
   * The name must be all digits and must survive a round trip through int. For example "12"
   * passes, but "012" parses to 12, prints as "12" and fails.
   */
  private static boolean isNumeric(String txt) {
    for (int i = 0; i < txt.length(); i++) {
      char c = txt.charAt(i);
      if (!Character.isDigit(c)) return false;
    }
    int v = Integer.parseInt(txt);
    return txt.equals(Integer.toString(v));
  }

  private static boolean isBackupDir(File f) throws IOException {

    // The path must lie under basePath, because rel in isOutdated is cut from it by length.
    if (!f.getPath().startsWith(basePath)) throw new AssertionError();
    if (f.getName().toLowerCase().endsWith(".lnk")) {
      var ref = ShortcutResolver.resolve(f);
      f = new File(ref);
    }
    var f2 = new File(f, "BD4.version");
    if (!f2.exists()) return false;
    return FileDeleter.needsCheckpoint(f.getPath());
  }

  private static boolean isOutdated(File f) throws IOException {

    if (!f.getPath().startsWith(basePath)) throw new AssertionError();
    // For example "<base>3/shop.lnk" gives rel "3/shop", which matches the destination copy
    // "3/shop.bd4" that backupDatabase writes.
    var rel = f.getPath().substring(basePath.length());
    if (f.getName().toLowerCase().endsWith(".lnk")) {
      rel = rel.substring(0, rel.length() - ".lnk".length());
      var ref = ShortcutResolver.resolve(f);
      f = new File(ref);
    }
    var f2 = new File(f, "BD4.version");
    if (!f2.exists()) return false;
    var f3 = new File(destPath, rel + ".bd4");
    if (!f3.exists()) return true;
    // The data is newer than the copy when FileDeleter's time for the folder is later than the
    // copy's modification time.
    return f3.lastModified() < FileDeleter.lastModified(f.getPath());
  }

  private void logHeader(PrintStream out, String txt) {
    var date = new XDate().getDMY();
    var time = new XTime().toString();
    out.println(txt + date + "  " + time);
  }

  private void logError(PrintStream out, Throwable ex, String txt) {
    failed = true;
    System.out.println(txt + "\n" + ex);
    out.println(txt);
    ex.printStackTrace(out);
  }

  private static void cleanup(PrintStream log) {
    // Cleanup runs only when the data folder is named "home".
    if (!basePath.endsWith("home" + File.separator)) return;
    try {
      cleanFiles(log, null);
      cleanBackups(log, null);
    } catch (AssertionError | Exception ex) {
      ex.printStackTrace(log);
    }
  }

  private static void cleanFiles(PrintStream log, String rel) throws IOException {

    var path1 = AppPaths.baseDir() + "files";
    if (rel != null) path1 = path1 + File.separator + rel;
    final var folder1 = new File(path1);
    if (!folder1.isDirectory()) return;
    if (rel == null) out.println("Depurando files");

    for (var file1 : listSorted(folder1)) {
      var name = file1.getName();
      if (isNumeric(name)) {
        // carpeta de primer nivel
        assert rel == null;
        // A numeric folder in files is deleted entirely when its group folder no longer exists
        // under basePath; otherwise its contents are checked one level down.
        var folder2 = new File(basePath + name);
        if (!folder2.isDirectory()) deleteRecursive(log, file1);
        else cleanFiles(log, name);
        continue;
      }
      // Every other entry is kept only if existsEntry finds a matching database, folder or
      // shortcut.
      if (!existsEntry(rel, name)) deleteRecursive(log, file1);
    }
  }

  private static void cleanBackups(PrintStream log, String rel) {

    var path1 = AppPaths.baseDir() + "backup";
    if (rel != null) path1 = path1 + File.separator + rel;
    final var folder1 = new File(path1);
    if (!folder1.isDirectory()) return;
    var suffix = ".bd4";
    if (rel == null) out.println("Depurando backup");

    for (var file1 : listSorted(folder1)) {
      var name = file1.getName();
      if (isNumeric(name)) {
        // carpeta de primer nivel
        assert rel == null;
        var folder2 = new File(basePath + name);
        if (!folder2.isDirectory()) deleteRecursive(log, file1);
        else cleanBackups(log, name);
        continue;
      }
      // A .bd4 copy is kept while its database folder or its .lnk shortcut still exists. Only
      // backup.log is exempt, and any other entry is deleted.
      if (name.endsWith(suffix)) {
        // fichero .bd4
        name = name.substring(0, name.length() - suffix.length());
        if (rel != null) name = rel + File.separator + name;
        final var file2 = new File(basePath + name);
        if (file2.isDirectory()) continue;
        var file3 = new File(basePath + name + ".lnk");
        if (file3.exists()) continue;
        deleteRecursive(log, file1);
        continue;
      }
      if (name.equals("backup.log")) continue;
      deleteRecursive(log, file1);
    }
  }

  private static void deleteRecursive(PrintStream log, File f) {
    // Only the top entry is logged, because children are deleted with a null log.
    if (log != null) log.println("Borrando:  " + f);
    if (f.isDirectory()) for (var f2 : f.listFiles()) deleteRecursive(null, f2);
    f.delete();
  }

  private static File[] listSorted(File folder) {
    var list = folder.listFiles();
    Arrays.sort(list, (f1, f2) -> f1.getName().compareTo(f2.getName()));
    return list;
  }

  private static boolean existsEntry(String dirName, String fileNameExt) throws IOException {

    File dir = new File(basePath + (dirName == null ? "" : dirName));
    int pos = fileNameExt.indexOf('_');
    // Names without a numeric suffix after their first '_' must match a folder or shortcut
    // exactly.
    if (pos == -1
        || pos == fileNameExt.length() - 1
        || !isNumeric(fileNameExt.substring(pos + 1))) {
      return new File(dir, fileNameExt).isDirectory()
          || new File(dir, fileNameExt + ".lnk").exists();
    }
    // directory names are compared in upper case
    String system = fileNameExt.substring(0, pos + 1).toUpperCase();
    String key = fileNameExt.substring(pos);
    String keyLnk = (key + ".lnk").toUpperCase();

    DirectoryStream.Filter<Path> filter =
        path -> {
          var name = path.getFileName().toString().toUpperCase();
          if (!name.startsWith(system)) return false;
          return name.endsWith(key) || name.endsWith(keyLnk);
        };

    try (var strm = Files.newDirectoryStream(dir.toPath(), filter)) {
      return strm.iterator().hasNext();
    }
  }
}
