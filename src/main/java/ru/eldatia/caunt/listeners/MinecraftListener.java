/*
 * Drives the game through three requests: "setup" decrypts its params with the handshake token and
 * applies them, "launch" starts the game and waits until it becomes visible, and "loadedMods"
 * returns the source paths of loaded Forge mods. Setup needs a prior handshake and launch needs a
 * prior setup.
 */
package ru.eldatia.caunt.listeners;

import com.google.gson.JsonArray;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

import ru.eldatia.caunt.IPC;
import ru.eldatia.caunt.IPCServer;
import ru.eldatia.caunt.Method;
import ru.eldatia.caunt.Utils;

public class MinecraftListener implements IPCServer.Listener {

	@Override
	public void handle(InputStream input, OutputStream output) throws IOException {
		Method method = Method.from(input);
		switch(method.getName()) {
		case "setup":
			IPC.getMinecraft().setupParameters(Utils.decrypt(method.parameters.get("params").getAsString(), IPC.getMinecraft().getToken()));
			output.write(Utils.makeResponse(method.getHash()));
			break;
		case "launch":
			try {
				IPC.getMinecraft().start();
				// The loop sleeps at least once and polls every 100 ms; it blocks the socket
				// thread, so other requests wait until the game window shows or the game thread
				// ends.
				do {
					System.out.println("Minecraft still not visible");
					Thread.sleep(100);
				} while(!IPC.getMinecraft().isVisible() && IPC.getMinecraft().isRunning());
				System.out.println("Now Minecraft  visible");
			} catch (Exception e) {
				System.err.println("Cannot start minecraft thread. Details:");
				e.printStackTrace();
			} finally {
				// The reply is sent even when starting fails, so the client is never left waiting.
				output.write(Utils.makeResponse(method.getHash()));
			}
			break;
		case "loadedMods":
			JsonArray modList = new JsonArray();
			try {
				// Forge's loader is looked up through the game's class loader, since it lives in
				// the game libraries.
				Class<?> classForgeLoader = IPC.getMinecraft().getClassLoader().loadClass("cpw.mods.fml.common.Loader");
				Field instance = classForgeLoader.getDeclaredField("instance");
				instance.setAccessible(true);
				Object loaderFromField = instance.get(classForgeLoader);
				// Null while Forge has not set up its loader; the reply is then an empty array.
				if (loaderFromField != null) {
					List<ModContainer> forgeModList = ((Loader) loaderFromField).getModList();
					for(ModContainer mod: forgeModList) {
						modList.add(mod.getSource().getAbsolutePath());
						System.out.println(mod.getSource().getAbsolutePath());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			output.write(Utils.makeResponse(method.getHash(), modList));
			break;
		}
	}

}
