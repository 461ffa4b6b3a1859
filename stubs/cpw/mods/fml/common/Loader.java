// Stand-in for Forge's mod loader, which no registry serves: it holds the mods that the game stand-in loaded.
package cpw.mods.fml.common;

import java.util.List;

public class Loader {

	private static Loader instance;
	private final List<ModContainer> modList;
	
	/**
	 * Public here; Forge's constructor is private.
	 */
	public Loader(List<ModContainer> modList) {
		this.modList = modList;
		instance = this;
	}
	
	public List<ModContainer> getModList() {
		return modList;
	}
}
