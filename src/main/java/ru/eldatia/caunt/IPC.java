/*
 * Entry point: builds the IPC server, registers both request listeners and starts its socket
 * thread. The game object is created lazily on first use and shared by both listeners through
 * getMinecraft.
 */
package ru.eldatia.caunt;

import ru.eldatia.caunt.listeners.ConnectionListener;
import ru.eldatia.caunt.listeners.MinecraftListener;

public class IPC {

	private static Minecraft minecraft;
	
	public static void main(String[] argv) {
		System.setSecurityManager(null);
		IPCServer ipc = new IPCServer();
		ipc.registerListener(new ConnectionListener());
		ipc.registerListener(new MinecraftListener());
		
		// A failed start is only printed; main then returns.
		try {
			ipc.start();
		} catch (Exception e) {
			System.err.println("Cannot start IPC server. Details:");
			e.printStackTrace();
		}
	}
	
	public static Minecraft getMinecraft() {
		return minecraft == null?(minecraft = new Minecraft()):minecraft;
	}
}
