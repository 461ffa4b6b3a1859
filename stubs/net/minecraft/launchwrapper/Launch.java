// Stand-in for the game's main class, which is not rebuilt here: it loads the mods that --mods names
// (comma-separated, relative to --gameDir) into Forge's Loader stand-in, then shows itself as visible.
package net.minecraft.launchwrapper;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Launch {

	public static boolean isVisible;
	
	public static void main(String[] args) {
		String gameDir = null;
		String mods = "";
		// Reads only --gameDir and --mods; the real launcher reads more.
		for(int i = 0; i + 1 < args.length; i++) {
			if(args[i].equals("--gameDir")) {
				gameDir = args[i + 1];
			} else if(args[i].equals("--mods")) {
				mods = args[i + 1];
			}
		}
		List<ModContainer> modList = new ArrayList<ModContainer>();
		for(String mod : mods.split(",")) {
			if(!mod.isEmpty()) {
				final File source = new File(gameDir, mod);
				modList.add(() -> source);
			}
		}
		new Loader(modList);
		isVisible = true;
	}
}
