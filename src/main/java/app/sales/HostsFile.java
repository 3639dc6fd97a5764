package app.sales;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Lista de máquinas autorizadas de una base (hosts.txt): una línea "usuario máquina" por cada
 * máquina desde la que ha entrado cada usuario.
 */
final class HostsFile {
	private final File file;
	private final Set<String> entries = new HashSet<>();

	HostsFile(File file) throws IOException {
		this.file = file;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isBlank()) {
				entries.add(line.trim());
			}
		}
	}

	/** Añade la máquina del usuario si no estaba. */
	synchronized void add(String user, String host) throws IOException {
		String entry = user + " " + host;
		if (entries.add(entry)) {
			Files.write(file.toPath(), (entry + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		}
	}
}
