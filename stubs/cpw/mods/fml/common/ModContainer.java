// Stand-in for Forge's ModContainer, which no registry serves: one loaded mod and the file it came from.
package cpw.mods.fml.common;

import java.io.File;

public interface ModContainer {

	File getSource();
}
