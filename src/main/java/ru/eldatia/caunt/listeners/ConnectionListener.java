/*
 * Answers "ping" with "pong" and "handshake" by storing the given token on the shared game object
 * and echoing it back. Each reply carries the request's hash.
 */
package ru.eldatia.caunt.listeners;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.eldatia.caunt.IPC;
import ru.eldatia.caunt.IPCServer;
import ru.eldatia.caunt.Method;
import ru.eldatia.caunt.Utils;

public class ConnectionListener implements IPCServer.Listener {

	@Override
	public void handle(InputStream input, OutputStream output) throws IOException {
		Method method = Method.from(input);
		switch(method.getName()) {
		case "ping":
			output.write(Utils.makeResponse(method.getHash(),"pong"));
			break;
		case "handshake":
			// This token later serves as the key for decrypting setup parameters.
			IPC.getMinecraft().setToken(method.parameters.get("token").getAsString());
			output.write(Utils.makeResponse(method.getHash(),IPC.getMinecraft().getToken()));
			break;
		}
	}

}
