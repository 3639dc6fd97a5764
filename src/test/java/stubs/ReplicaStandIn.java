package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Set;

import app.sales.Channel;
import app.sales.DataInput2;
import app.sales.InputChannel;
import app.sales.OutputChannel;
import app.sales.WalFile;
import app.sales.WalFileIterator;
import lib.util.Digests;

/**
 * STAND-IN, not a replication server: a plain receiver on this machine for what a BD4 server
 * replicates (app.sales.SyncSession; the server's setting security.sync = 127.0.0.1:port). It keeps
 * a copy of each database in its own folder (folder/NAME). Code 30 and a database's name bring its
 * first full copy through the file exchange of FileSync: file lists in message 29, whole files (31
 * after PAGES.dat), MD5s of 64 KB pages and the pages that differ; it answers 30 before and 1 after.
 * Code 32 and the sender's id bring the WAL stream of PageWriter: blocks of type (1 records, 2
 * flush, 3 keep-alive), database and bytes; the records go to the end of the copy's WAL.dat, which
 * the engine redoes when the copy opens. Started alone (port optional, 4010 by default):
 *
 *     java -cp "target/test-classes:target/classes" stubs.ReplicaStandIn folder 4010
 */
public final class ReplicaStandIn implements AutoCloseable {

	private static final Set<String> FILES = Set.of("PAGES.dat", "BD4.version");

	private final ServerSocket server;
	private final File folder;

	/** A receiver on the given port of this machine (0: any free port). */
	public ReplicaStandIn(File folder, int port) throws IOException {
		this.folder = folder;
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "replica stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	private void serve() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread thread = new Thread(() -> receive(socket), "replica stand-in connection");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException closed) {
				// close() ends the loop
			}
		}
	}

	private void receive(Socket socket) {
		try (socket) {
			DataInput2 in = new InputChannel(new BufferedInputStream(socket.getInputStream()));
			Channel out = new OutputChannel(new BufferedOutputStream(socket.getOutputStream()));
			if (in.readShort() != 3028) {
				throw new IOException("Número mágico erróneo");
			}
			in.readShort();
			int code = in.readByte();
			if (code == 30) {
				receiveCopy(in, out, in.readString());
			} else if (code == 32) {
				System.out.println("Réplica: registros de " + in.readInt());
				while (true) {
					int type = in.readByte();
					String name = in.readString();
					byte[] data = new byte[in.readInt()];
					in.readFully(data, 0, data.length);
					if (type == 1) {
						append(name, data);
					}
				}
			}
		} catch (IOException ex) {
			System.out.println("Réplica: " + ex);
		}
	}

	/** The first full copy: the same walk of both file lists as FileSync, from the other end. */
	private synchronized void receiveCopy(DataInput2 in, Channel out, String name) throws IOException {
		File dir = new File(folder, name);
		dir.mkdirs();
		// The records kept for an earlier copy don't apply to this one.
		new File(dir, "WAL.dat").delete();
		out.writeByte(30);
		out.flush();
		WalFileIterator files = new WalFileIterator(in, out, dir, FILES, false, null);
		WalFile theirs = files.readBatch();
		WalFile mine = files.nextBatch();
		while (theirs != null || mine != null) {
			int order = theirs == null ? 1 : mine == null ? -1 : theirs.relPath.compareTo(mine.relPath);
			if (order < 0) {
				receiveFile(in, theirs);
				theirs = files.readBatch();
			} else if (order > 0) {
				mine = files.nextBatch();
			} else {
				if (theirs.length != mine.length || theirs.modified != mine.modified
						&& !(theirs.relPath.contains("/wal/WAL_") && theirs.relPath.endsWith(".gz"))) {
					receiveChanges(in, out, theirs, mine);
				}
				theirs = files.readBatch();
				mine = files.nextBatch();
			}
		}
		out.writeByte(1);
		out.flush();
	}

	private void receiveFile(DataInput2 in, WalFile file) throws IOException {
		expectPath(in, file);
		file.file.getParentFile().mkdirs();
		try (RandomAccessFile copy = new RandomAccessFile(file.file, "rw")) {
			copy.setLength(0);
			for (long position = 0; position < file.length; position += 65536) {
				receivePage(in, copy, position, file.length);
			}
		}
		if (file.relPath.endsWith("PAGES.dat") && in.readByte() != 31) {
			throw new IOException("Falta la señal 31 tras " + file.relPath);
		}
		file.file.setLastModified(file.modified);
	}

	/** The pages of a file both ends hold: ours where the MD5s of a 64 KB page match, theirs where not. */
	private void receiveChanges(DataInput2 in, Channel out, WalFile theirs, WalFile mine) throws IOException {
		expectPath(in, theirs);
		long common = Math.min(theirs.length, mine.length);
		byte[] page = new byte[65536];
		byte[] sent = new byte[16384];
		byte[] own = new byte[16384];
		MessageDigest md5 = Digests.md5();
		try (RandomAccessFile copy = new RandomAccessFile(mine.file, "rw")) {
			for (long position = 0; position < common; position += 65536) {
				int at = (int) (position / 65536 % 1024) * 16;
				if (at == 0) {
					int count = (int) Math.min(1024, (common - position + 65535) / 65536) * 16;
					in.readFully(sent, 0, count);
					copy.seek(position);
					for (int i = 0; i < count; i += 16) {
						int length = (int) Math.min(common - position - i / 16 * 65536L, 65536);
						copy.readFully(page, 0, length);
						md5.reset();
						md5.update(page, 0, length);
						System.arraycopy(md5.digest(), 0, own, i, 16);
					}
					out.write(own, 0, count);
					out.flush();
				}
				if (!Arrays.equals(sent, at, at + 16, own, at, at + 16)) {
					receivePage(in, copy, position, common);
				}
			}
			for (long position = common; position < theirs.length; position += 65536) {
				receivePage(in, copy, position, theirs.length);
			}
			copy.setLength(theirs.length);
		}
		mine.file.setLastModified(theirs.modified);
	}

	private static void receivePage(DataInput2 in, RandomAccessFile copy, long position, long size) throws IOException {
		byte[] page = new byte[(int) Math.min(size - position, 65536)];
		in.readFully(page, 0, page.length);
		copy.seek(position);
		copy.write(page);
	}

	private static void expectPath(DataInput2 in, WalFile file) throws IOException {
		String path = in.readString();
		if (!file.relPath.equals(path)) {
			throw new IOException("Se esperaba " + file.relPath + " y llega " + path);
		}
	}

	/** The records go to the end of the copy's WAL.dat; a new one starts with the WAL's header (3028, version 3). */
	private synchronized void append(String name, byte[] data) throws IOException {
		File dir = new File(folder, name);
		if (!new File(dir, "PAGES.dat").exists()) {
			return;
		}
		File wal = new File(dir, "WAL.dat");
		try (FileOutputStream out = new FileOutputStream(wal, true)) {
			if (wal.length() == 0) {
				out.write(new byte[] { (byte) (3028 >> 8), (byte) 3028, 0, 3 });
			}
			out.write(data);
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		ReplicaStandIn replica = new ReplicaStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 4010);
		System.out.println("Réplica en 127.0.0.1:" + replica.port() + " (security.sync), copias en " + args[0]);
		Thread.currentThread().join();
	}
}
