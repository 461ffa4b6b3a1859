/*
 * Serves one local client at a time over a loopback socket and hands each request line to every
 * registered listener. The run loop binds a random port, accepts a client, then reads lines until
 * the client goes away, closes both sockets and starts over on a new port. Listeners should be
 * registered before start, because the socket thread reads the list without locking. The isAlive
 * flag, shared by start, stop and the loop, decides whether a fresh socket is opened after each
 * session.
 */
package ru.eldatia.caunt;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class IPCServer implements Runnable {

	private boolean isAlive = false;
	private ServerSocket server;
	private int port;
	private Thread socketThread;
	private Socket client;
	private List<Listener> listeners = new ArrayList<Listener>();
	
	public void start() throws Exception {
		System.out.println("Starting IPC socket thread");
		// A thread is created only when none is running; calling start while the socket thread is
		// alive throws.
		if(socketThread == null || !socketThread.isAlive()) {
			isAlive = true;
			socketThread = new Thread(this,"socketThread");
			socketThread.start();
		} else {
			if(socketThread.isAlive()) {
				throw new Exception("Cannot start IPC socket that already started");
			}
		}
	}
	
	public void stop() throws Exception {
		if(!isAlive) {
			throw new Exception("Cannot stop IPC socket that already stopped");
		}
		isAlive = false;
		// Closing the server socket makes a blocked accept throw, so the loop sees isAlive false
		// and ends.
		if(!server.isClosed()) {
			server.close();
		}
	}
	
	public boolean registerListener(Listener listener) {
		return listeners.add(listener);
	}
	
	public boolean unregisterListener(Listener listener) {
		return listeners.remove(listener);
	}
	
	@Override
	public void run() {
		while(isAlive) {
			BufferedReader reader;
			try {
				// The port changes on every pass and is only printed, so the peer has to learn it
				// from this process's output.
				port = Utils.randomInt(1024, 65535);
				server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				System.out.println(new StringBuilder("Running server on port: ").append(port).toString());
				// Only one client is served; further connections wait in the backlog until this
				// session ends.
				client = server.accept();
				reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
			} catch(Exception e) {
				System.err.println(new StringBuilder("Cannot start IPC socket. Error: ").append(e.getMessage()).toString());
				if(isAlive) {
					System.out.println("Trying to start IPC socket again...");
				}
				continue;
			}
			
			while(!client.isClosed()) {
				try {
					final ByteArrayOutputStream in = new ByteArrayOutputStream();
					// One request is one line; null means the client closed its side, which ends
					// the session.
					String line = reader.readLine();
					if(line == null) {
						break;
					}
					in.write(line.getBytes());
					
					// every listener gets its own copy of the request line
					listeners.forEach((listener)->{
						try {
							listener.handle(new ByteArrayInputStream(in.toByteArray()), client.getOutputStream());
						} catch (IOException | RuntimeException e) {
							System.err.println("Cannot read IPC request properly");
						}
					});
					
				} catch(IOException e) {
					System.err.println("Cannot get input stream. Details:");
					e.printStackTrace();
					break;
				}
			}
			// Printed on every session end, including an orderly close by the client.
			System.err.println("Client disconnected unexpectedly from IPC");
			try {
				client.close();
				// The server socket is closed too, so the next pass binds a new random port.
				server.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Input holds one request line; output is the client's shared socket stream, so each listener
	 * writes its own reply.
	 */
	public static interface Listener {
		void handle(InputStream input, OutputStream output) throws IOException;
	}
}
