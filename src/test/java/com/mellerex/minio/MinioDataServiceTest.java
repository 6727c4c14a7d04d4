/*
 * Starts an S3Proxy server once for the whole class as a child Java process on a free loopback
 * port. It waits until the port accepts connections, then creates the "data" bucket and shares one
 * MinioDataService among all tests. Most tests use their own key prefix so their objects stay
 * apart in the shared bucket. The save and load helpers close each stream so the upload or read
 * has finished before anything is asserted.
 */
package com.mellerex.minio;

import static org.junit.Assert.*;

import com.mellerex.framework.DataService.DataEntry;

import io.minio.MinioClient;
import io.minio.errors.InvalidEndpointException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs every job against S3Proxy, the stand-in for the MinIO server, started on a free loopback port.
 */
public class MinioDataServiceTest {

	private static Process server;
	private static String url;
	private static MinioDataService service;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding port 0 lets the OS pick a free port, and the socket is closed again so the
		// server can bind that port.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		url = "http://127.0.0.1:" + port;
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Ds3proxy.endpoint=" + url,
				"-jar", "target/s3proxy.jar", "--properties", "stubs/s3proxy.properties")
				.redirectErrorStream(true).redirectOutput(new File("target/s3proxy.log")).start();
		// Polls up to 601 times with a 100 ms sleep between tries, about 60 s, and fails at once
		// if the server process has exited.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (i == 600 || !server.isAlive()) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// The bucket is created only once, so every test works on the same set of objects.
		new MinioClient(url, "minioadmin", "minioadmin").makeBucket("data");
		service = new MinioDataService(url, "minioadmin", "minioadmin", "data");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	private static DataEntry save(String path, String text) throws IOException {
		DataEntry entry = service.getDataEntry(path);
		try (OutputStream out = entry.save()) {
			out.write(text.getBytes());
		}
		return entry;
	}

	private static String load(DataEntry entry) throws IOException {
		try (InputStream in = entry.load()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void opensServiceOnBucket() throws Exception {
		assertEquals("data", service.getBucketName());
		assertThrows(InvalidEndpointException.class, () -> new MinioDataService("", "minioadmin", "minioadmin", "data"));
	}

	@Test
	public void saveUploadsWrittenBytesOnClose() throws Exception {
		DataEntry entry = service.getDataEntry("save/a");
		OutputStream out = entry.save();
		out.write("ten bytes!".getBytes());
		// The entry is still absent after the write, so the upload happens only when the stream is
		// closed.
		assertFalse(entry.exists());
		out.close();
		assertEquals("ten bytes!", load(entry));
	}

	@Test
	public void loadGivesSavedBytes() throws Exception {
		DataEntry a = save("load/a", "first");
		DataEntry b = save("load/b", "second item");
		assertEquals("first", load(a));
		assertEquals("second item", load(b));
		// Loading a key that was never saved fails with IOException instead of giving an empty
		// stream.
		assertThrows(IOException.class, () -> service.getDataEntry("load/missing").load());
	}

	@Test
	public void existsOnlyAfterSave() throws Exception {
		DataEntry entry = service.getDataEntry("exists/a");
		assertFalse(entry.exists());
		save("exists/a", "x");
		assertTrue(entry.exists());
		// A service built with a wrong secret key reports the entry as absent instead of throwing.
		assertFalse(new MinioDataService(url, "minioadmin", "wrong", "data").getDataEntry("exists/a").exists());
	}

	@Test
	public void deleteRemovesObject() throws Exception {
		DataEntry entry = save("delete/a", "x");
		DataEntry other = save("delete/b", "y");
		entry.delete();
		assertFalse(entry.exists());
		assertTrue(other.exists());
	}

	@Test
	public void relativeIsFullKey() throws Exception {
		save("other", "x");
		// relative ignores the base entry's path, so "other" taken from "dir/a" names the key
		// "other", not "dir/other".
		DataEntry entry = service.getDataEntry("dir/a").relative("other");
		assertEquals("other", entry.getName());
		assertEquals("x", load(entry));
	}

	@Test
	public void describesFlatData() {
		DataEntry entry = service.getDataEntry("flat/a");
		assertEquals("flat/a", entry.getName());
		assertTrue(entry.isData());
		assertFalse(entry.isDirectory());
		// Keys are treated as flat objects, so this entry counts as data, not a directory, and
		// lists nothing.
		assertEquals(0, entry.list().length);
	}

	@Test
	public void refusesDirectoryOperations() {
		DataEntry entry = service.getDataEntry("dir/a");
		// Both calls fail even though neither entry exists: moveTo with IOException, mkdir with
		// UnsupportedOperationException.
		assertThrows(IOException.class, () -> entry.moveTo(service.getDataEntry("dir/b")));
		assertThrows(UnsupportedOperationException.class, entry::mkdir);
	}

}
