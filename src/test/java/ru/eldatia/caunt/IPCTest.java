/*
 * Runs the server once per test class, with standard output captured, and drives it over loopback
 * sockets. Each printed port line is queued, and each connect takes the next one, so the tests
 * rely on the server printing a new port after every disconnect. Requests are newline-separated
 * JSON and are checked against exact reply lines.
 */
package ru.eldatia.caunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Starts the program through IPC.main and talks to it over its socket, as the launcher does.
public class IPCTest {

	/**
	 * Ports are filled by the output hook on the server's printing thread and drained by connect,
	 * which waits up to ten seconds.
	 */
	private static final BlockingQueue<Integer> ports = new LinkedBlockingQueue<Integer>();
	/**
	 * This holds every completed output line, so a test can check log text such as the library
	 * count.
	 */
	private static final StringBuffer output = new StringBuffer();
	private Socket socket;
	private BufferedReader answers;
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() {
		final PrintStream console = System.out;
		// Bytes are echoed to the real console and buffered until '\n'; each byte is cast to a
		// char, so only ASCII lines are read correctly.
		System.setOut(new PrintStream(new OutputStream() {
			private final StringBuilder line = new StringBuilder();
			@Override
			public void write(int b) {
				console.write(b);
				if(b != '\n') {
					line.append((char) b);
					return;
				}
				if(line.toString().startsWith("Running server on port: ")) {
					// 24 is the length of "Running server on port: ", so the substring is just the
					// digits.
					ports.add(Integer.valueOf(line.substring(24)));
				}
				output.append(line).append('\n');
				line.setLength(0);
			}
		}, true));
		// This runs once for the whole class, so every test shares one server and its queue of
		// ports.
		IPC.main(new String[0]);
	}

	// connects to the port of the next "Running server on port" line
	private void connect() throws Exception {
		Integer port = ports.poll(10, TimeUnit.SECONDS);
		assertTrue("no port printed", port != null);
		socket = new Socket("127.0.0.1", port);
		// The ten-second read timeout turns a missing reply into a test failure instead of a hang.
		socket.setSoTimeout(10000);
		answers = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
	}

	private String ask(String lines) throws Exception {
		socket.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
		// Only the first reply line is read; later replies stay buffered in answers for the next
		// readLine.
		return answers.readLine();
	}

	// a setup request line, its params encrypted with the token
	private static String setup(JsonObject params, String token) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)), "AES"));
		// This mirrors Utils.decrypt: the same cipher and the same SHA-256 key, Base64-encoded and
		// placed as a string in params.
		return "{\"method\":\"setup\",\"hash\":\"s\",\"params\":\"" + Base64.getEncoder().encodeToString(cipher.doFinal(params.toString().getBytes(StandardCharsets.UTF_8))) + "\"}\n";
	}

	@Test
	public void pingAndHandshakeInOneWriteThenServerReopensAfterDisconnect() throws Exception {
		connect();
		// the port is open on loopback only, not on this machine's other addresses
		for(NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for(InetAddress address : Collections.list(net.getInetAddresses())) {
				if(address instanceof Inet4Address && !address.isLoopbackAddress()) {
					try {
						// The probe must be refused; a successful connect means the server also
						// listens on an outside address.
						new Socket(address, socket.getPort()).close();
						fail(new StringBuilder("port open on ").append(address).toString());
					} catch(ConnectException e) {
					}
				}
			}
		}
		// Two requests are sent in one write to check that the server splits lines and answers in
		// order; the handshake echoes its token.
		assertEquals("{\"hash\":\"1\",\"result\":\"pong\"}", ask("{\"method\":\"ping\",\"hash\":\"1\"}\n{\"method\":\"handshake\",\"hash\":\"2\",\"token\":\"abc\"}\n"));
		assertEquals("{\"hash\":\"2\",\"result\":\"abc\"}", answers.readLine());
		socket.close();
		connect();
		assertEquals("{\"hash\":\"3\",\"result\":\"pong\"}", ask("{\"method\":\"ping\",\"hash\":\"3\"}\n"));
		// a connection reset by the launcher ends the session too
		socket.setSoLinger(true, 0);
		socket.close();
		connect();
		assertEquals("{\"hash\":\"4\",\"result\":\"pong\"}", ask("{\"method\":\"ping\",\"hash\":\"4\"}\n"));
		socket.close();
	}

	@Test
	public void setupLaunchAndLoadedMods() throws Exception {
		// newFolder creates libs/sub, and its parent is the libs folder.
		File libs = temp.newFolder("libs", "sub").getParentFile();
		temp.newFile("libs/first.jar");
		temp.newFile("libs/sub/second.jar");
		// notes.txt is skipped, so only first.jar and second.jar make up the "2 game libraries"
		// checked below.
		temp.newFile("libs/notes.txt");
		File gameDir = temp.newFolder("game");
		JsonObject params = new JsonObject();
		for(String key : new String[] {"nativesDir", "accessToken", "uuid", "userProperties", "version", "username", "assetsDir", "tweakClass"}) {
			params.addProperty(key, "test");
		}
		params.addProperty("libs", new File(libs, "missing").getPath());
		params.add("customArgs", new JsonObject());
		params.addProperty("gameDir", gameDir.getPath());
		params.addProperty("extramods", "mods/one.jar,two.jar");
		params.addProperty("mainClass", "net.minecraft.launchwrapper.Missing");

		connect();
		assertEquals("{\"hash\":\"h\",\"result\":\"token\"}", ask("{\"method\":\"handshake\",\"hash\":\"h\",\"token\":\"token\"}\n"));
		// a setup encrypted with another token, or whose libs folder is missing, gets no answer, and the server goes on
		assertEquals("{\"hash\":\"p\",\"result\":\"pong\"}", ask(setup(params, "other") + setup(params, "token") + "{\"method\":\"ping\",\"hash\":\"p\"}\n"));
		params.addProperty("libs", libs.getPath());
		// A successful setup replies with its hash and no result field.
		assertEquals("{\"hash\":\"s\"}", ask(setup(params, "token")));
		assertTrue(output.toString().contains("2 game libraries loaded"));
		// launch answers when the game's main class cannot start
		assertEquals("{\"hash\":\"l\"}", ask("{\"method\":\"launch\",\"hash\":\"l\"}\n"));
		params.addProperty("mainClass", "net.minecraft.launchwrapper.Launch");
		assertEquals("{\"hash\":\"s\"}", ask(setup(params, "token")));
		assertEquals("{\"hash\":\"l\"}", ask("{\"method\":\"launch\",\"hash\":\"l\"}\n"));
		JsonArray mods = new JsonArray();
		// Expected mods are the comma-separated extramods entries, resolved against gameDir and
		// made absolute, in their given order.
		mods.add(new File(gameDir, "mods/one.jar").getAbsolutePath());
		mods.add(new File(gameDir, "two.jar").getAbsolutePath());
		JsonObject loaded = JsonParser.parseString(ask("{\"method\":\"loadedMods\",\"hash\":\"m\"}\n")).getAsJsonObject();
		assertEquals("m", loaded.get("hash").getAsString());
		assertEquals(mods, loaded.get("result"));
		socket.close();
	}
}
