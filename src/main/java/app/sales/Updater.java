/*
 * A background thread that fetches an application update over HTTP with Basic authentication and
 * reports the outcome to its UpdateDialog. run calls checkVersion, downloadUpdate and
 * applyUpdateInfo in that order. The update.txt properties that checkVersion loads into
 * updateProps drive the later two steps. Any exception or assertion error ends in
 * finishUpdate(true, message); success ends in finishUpdate(false, ...). The settings files are
 * written before the server is contacted and again after the new version info is copied in.
 */
package app.sales;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import lib.io.FileUtils;
import lib.io.Urls;
import lib.util.Version;

class Updater extends Thread {

	final UpdateDialog owner;
	private Properties updateProps = new Properties();

	Updater(UpdateDialog owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			checkVersion();
			downloadUpdate();
			applyUpdateInfo();
			owner.finishUpdate(false, "La actualizaci\u00f3n se ha obtenido correctamente.");
		} catch (AssertionError | Exception ex) {
			String s = "";
			// Any failure whose text contains 401 gets a credentials message in place of the
			// generic description.
			if (ex.toString().contains("401")) {
				s = "Acceso denegado. Compruebe el usuario y la contrase\u00f1a.";
			} else {
				// An IOException gets an address hint before the described error; other failures
				// show only the description.
				if (ex instanceof IOException)
					s = "No se ha podido obtener la actualizaci\u00f3n. Compruebe la direcci\u00f3n.\n\n";
				s += lib.util.Errors.describe(ex);
			}
			owner.finishUpdate(true, s);
		}
	}

	private void checkVersion() throws IOException {
		// Stores the dialog's settings before any network access, so they are on disk even if the
		// check fails.
		saveConfig();
		try (InputStream ir = openRemote("update.txt")) {
			updateProps.load(ir);
		}
		String currentVer = owner.settings.getProperty("VERSION", "0");
		String updateVer = updateProps.getProperty("VERSION");
		Version r = new Version(currentVer);
		Version javaVersion = new Version(System.getProperty("java.version"));
		Version nr = new Version(updateVer);
		Version njava = new Version(updateProps.getProperty("JAVA"));
		// Fails when the installed version is newer, or when the versions compare equal and the
		// raw current string sorts at or after the update's; e.g. "2.1" against "2.1" fails, so
		// only a strictly newer update proceeds.
		if ((r.compareTo(nr) > 0) || ((r.compareTo(nr) == 0) && (currentVer.compareTo(updateVer) >= 0)))
			throw new RuntimeException("Ya dispone de la versi\u00f3n m\u00e1s reciente.");
		// The running JVM must be at least the JAVA version named in update.txt.
		if (javaVersion.compareTo(njava) < 0)
			throw new RuntimeException("La versi\u00f3n de Java '" + javaVersion + "' es antigua. Se necesita la versi\u00f3n '" + njava + "'.");
		// A BACKUP key with any value makes the backup checkbox mandatory.
		if (!owner.backupCheck.isSelected() && (updateProps.getProperty("BACKUP") != null))
			throw new RuntimeException("Es necesario hacer copia de seguridad para realizar este proceso de actualizaci\u00f3n.");
	}

	/**
	 * Streams the UPDATE file to <base>_download.jar and then renames it to <base>_update.jar in
	 * AppPaths.baseDir(); e.g. "app.jar" gives app_download.jar and app_update.jar.
	 */
	private void downloadUpdate() throws IOException {
		String qupd = updateProps.getProperty("UPDATE");
		// The substring below strips exactly four characters, so the name must end in ".jar".
		assert qupd.endsWith(".jar");
		String bak = qupd.substring(0, qupd.length() - 4);
		File updateFile = new File(AppPaths.baseDir() + bak + "_update.jar");
		File downloadFile = new File(AppPaths.baseDir() + bak + "_download.jar");
		try {
			try (InputStream ir = openRemote(qupd); OutputStream ow = new FileOutputStream(downloadFile)) {
				byte[] buffer = new byte[4096];
				long ttime = 0;
				int count, countt = 0;
				while ((count = ir.read(buffer)) != -1) {
					countt += count;
					ow.write(buffer, 0, count);
					long time = System.currentTimeMillis();
					// The label refreshes only after more than 333 ms; ttime starts at 0, so the
					// first chunk always shows progress.
					if (time - ttime > 333) {
						ttime = time;
						owner.statusLabel.setText("Obteniendo '" + qupd + "'... " + countt / 1024 + " K");
					}
				}
				// A download of zero bytes is treated as a missing update.
				if (countt == 0)
					throw new RuntimeException("No se ha encontrado la actualizaci\u00f3n: " + qupd);
			}
			// A failed delete matters only if the old file is still present, because the rename
			// needs its name free.
			if (!FileUtils.deleteRecursively(updateFile) && updateFile.exists())
				throw new RuntimeException("No se ha podido actualizar el archivo: " + updateFile);
			if (!FileUtils.renameWithRetry(downloadFile, updateFile))
				throw new RuntimeException("No se ha podido actualizar el archivo: " + updateFile);
			// Also removes a .pack.gz that has the same base name.
			FileUtils.deleteRecursively(new File(AppPaths.baseDir() + bak + ".pack.gz"));
		} finally {
			// Runs on success and failure alike; after a successful rename the download name no
			// longer exists.
			FileUtils.deleteRecursively(downloadFile);
		}
	}

	/**
	 * Builds the URL from the dialog address plus filename, adding a missing '/', e.g. "upd"
	 * becomes "upd/update.txt". It sends Basic auth as base64 of UTF-8 "user:password"; with no
	 * user, the credential is empty.
	 */
	private InputStream openRemote(String filename) throws IOException {
		owner.statusLabel.setText("Obteniendo '" + filename + "'...");
		String url = owner.urlField.getString();
		String user = owner.userField.getString();
		String password = owner.passwordField.getPasswordText();
		if (url == null)
			throw new RuntimeException("No se ha indicado la direcci\u00f3n.");
		if (!url.endsWith("/"))
			url += '/';
		url += filename;
		StringBuilder sb = new StringBuilder();
		if (user != null) {
			sb.append(user).append(':');
			if (password != null)
				sb.append(password);
		}
		URLConnection conn = Urls.toUrl(url).openConnection();
		byte[] uauth = sb.toString().getBytes(StandardCharsets.UTF_8);
		String auth = Base64.getEncoder().encodeToString(uauth);
		conn.setRequestProperty("Authorization", "Basic " + auth);
		return new BufferedInputStream(conn.getInputStream());
	}

	/**
	 * Copies TITULO, DIRECCION and VERSION, plus COMMIT only when present, then saves, so the next
	 * check compares against the new VERSION.
	 */
	private void applyUpdateInfo() throws IOException {
		owner.settings.setProperty("TITULO", updateProps.getProperty("TITULO"));
		owner.settings.setProperty("DIRECCION", updateProps.getProperty("DIRECCION"));
		owner.settings.setProperty("VERSION", updateProps.getProperty("VERSION"));
		if (updateProps.getProperty("COMMIT") != null)
			owner.settings.setProperty("COMMIT", updateProps.getProperty("COMMIT"));
		saveConfig();
	}

	/**
	 * Writes settings as plain properties and webSettings deflate-compressed; closing each stream
	 * through try-with-resources also finishes the deflater.
	 */
	private void saveConfig() throws IOException {
		try (OutputStream ow = new BufferedOutputStream(new FileOutputStream(UpdateDialog.SETTINGS_FILE))) {
			owner.settings.store(ow, null);
		}
		try (OutputStream ow = new BufferedOutputStream(new DeflaterOutputStream(new FileOutputStream(UpdateDialog.WEB_SETTINGS_FILE)))) {
			owner.webSettings.store(ow, null);
		}
	}
}
