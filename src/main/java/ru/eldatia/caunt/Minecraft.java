/*
 * Loads the game from a libraries folder and runs its main class on a separate thread.
 * setupParameters must run first: it builds the class loader, sets system properties, and fills
 * the static argument list and main class name that run later uses. start and run then invoke the
 * main method by reflection, and isVisible polls a public static flag on that class. The token is
 * held here for use as a key when decrypting setup data.
 */
package ru.eldatia.caunt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Minecraft implements Runnable {
	
	private Thread minecraftThread;
	private String token;
	/**
	 * Static, so it is shared across instances; setupParameters clears it before refilling.
	 */
	private static List<String> gameParameters = new ArrayList<String>();
	private static String mainClassName;
	private static URLClassLoader classLoader;
	private static Class<?> startClass;

	public void start() throws Exception {
		System.out.println("Starting minecraft thread");
		// A thread that has finished may be started again and reuses the static setup.
		if(minecraftThread == null || !minecraftThread.isAlive()) {
			minecraftThread = new Thread(this,"minecraftThread");
			minecraftThread.start();
		} else {
			if(minecraftThread.isAlive()) {
				throw new Exception("Cannot start minecraft that already started");
			}
		}
	}
	
	public void stop() {
		
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public String getToken() {
		return this.token;
	}
	
	public ClassLoader getClassLoader() {
		return classLoader;
	}
	
	public boolean isVisible() {
		try {
			// Reads the static boolean "isVisible" of the started main class; any failure,
			// including the class not loaded yet, yields false.
			return startClass.getField("isVisible").getBoolean(startClass);
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException | NullPointerException e) {
			System.err.println("Cannot access isVisible field. Details:");
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean isRunning() {
		// Requires start to have been called, since the thread field is set there.
		return minecraftThread.isAlive();
	}
	
	public void setupParameters(String params) {
		JsonParser jsonParser = new JsonParser();
		// Expected keys: libs, customArgs, nativesDir, gameDir, accessToken, uuid, userProperties,
		// version, username, assetsDir, tweakClass, extramods and mainClass.
		JsonObject decodedParams = jsonParser.parse(params).getAsJsonObject();
		List<URL> libs = Utils.getLibs(new File(decodedParams.get("libs").getAsString()));
		classLoader = new URLClassLoader(libs.toArray(new URL[libs.size()]));
		System.out.println(new StringBuilder(String.valueOf(libs.size())).append(" game libraries loaded").toString());
		// Each customArgs entry becomes a system property, e.g. {"a":"b"} sets property a to b.
		for(Map.Entry<String,JsonElement> argument : decodedParams.get("customArgs").getAsJsonObject().entrySet()) {
			System.setProperty(argument.getKey(), argument.getValue().getAsString());
		}
		System.out.println("Custom game parameters loaded");
		// The same natives directory is given under three property names for the libraries that
		// read them.
		System.setProperty("org.lwjgl.librarypath", decodedParams.get("nativesDir").getAsString());
		System.setProperty("net.java.games.input.librarypath", decodedParams.get("nativesDir").getAsString());
		System.setProperty("java.library.path", decodedParams.get("nativesDir").getAsString());
	    System.setProperty("user.dir", decodedParams.get("gameDir").getAsString());
	    System.out.println("Game natives loaded");
		// Arguments are flag and value pairs; version feeds both --assetIndex and --version, and
		// user type and version type are fixed.
		gameParameters.clear();
		gameParameters.add("--accessToken");
		gameParameters.add(decodedParams.get("accessToken").getAsString());
		gameParameters.add("--uuid");
		gameParameters.add(decodedParams.get("uuid").getAsString());
		gameParameters.add("--userProperties");
		gameParameters.add(decodedParams.get("userProperties").getAsString());
		gameParameters.add("--assetIndex");
		gameParameters.add(decodedParams.get("version").getAsString());
		gameParameters.add("--username");
		gameParameters.add(decodedParams.get("username").getAsString());
		gameParameters.add("--version");
		gameParameters.add(decodedParams.get("version").getAsString());
		gameParameters.add("--gameDir");
		gameParameters.add(decodedParams.get("gameDir").getAsString());
		gameParameters.add("--assetsDir");
		gameParameters.add(decodedParams.get("assetsDir").getAsString());
		gameParameters.add("--tweakClass");
		gameParameters.add(decodedParams.get("tweakClass").getAsString());
		gameParameters.add("--userType");
		gameParameters.add("mojang");
		gameParameters.add("--versionType");
		gameParameters.add("Forge");
		gameParameters.add("--mods");
		gameParameters.add(decodedParams.get("extramods").getAsString());
		System.out.println("Game parameters loaded");
		mainClassName = decodedParams.get("mainClass").getAsString();
	}

	@Override
	public void run() {
		try {
			System.out.println("Game starting (" + mainClassName + " class)");
			// The thread's context class loader is set so game code that looks classes up through
			// it finds the game libraries.
			minecraftThread.setContextClassLoader(classLoader);
			startClass = classLoader.loadClass(mainClassName);
			java.lang.reflect.Method main = startClass.getMethod("main", String[].class);
			// The array is wrapped in Object[] so invoke passes it as the single String[] argument
			// instead of spreading it.
			main.invoke(null,new Object[] {gameParameters.toArray(new String[0])});
		} catch(Exception e) {
			System.err.println("Cannot start game. Details:");
			e.printStackTrace();
		}
	}
}
