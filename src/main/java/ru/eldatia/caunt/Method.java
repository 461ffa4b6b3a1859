/*
 * Parses one JSON object from a stream into a method name, a request hash and a map of parameters.
 * For {"method":"ping","hash":"a1","x":1} the name is "ping", the hash is "a1" and parameters
 * holds hash and x. A missing "method" key leaves the name null.
 */
package ru.eldatia.caunt;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class Method {
	public Map<String, JsonElement> parameters = new HashMap<String,JsonElement>();
	private String name;
	private String hash;
	private JsonObject data;
	private static Gson gson = new Gson();
	
	/**
	 * The JSON must be read into data before parseParameters walks its entries.
	 */
	private Method(InputStream source) throws IOException {
		prepareMethod(source);
		parseParameters();
	}
	
	public String getName() {
		return name;
	}
	
	public String getHash() {
		return hash;
	}

	public static Method from(InputStream is) throws IOException {
		return new Method(is);
	}
	
	private void parseParameters() {
		data.entrySet().forEach((parameter) -> {
			switch(parameter.getKey()) {
			case "hash":
				hash = parameter.getValue().getAsString();
				// Break falls through to the put below, so the hash also stays in parameters.
				break;
			case "method":
				// the method name is not kept among the parameters
				name = parameter.getValue().getAsString();
				return;
			}
			parameters.put(parameter.getKey(), parameter.getValue());
		});
	}
	
	private void prepareMethod(InputStream source) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(source));
		data = gson.fromJson(reader, JsonObject.class);
	}
}
