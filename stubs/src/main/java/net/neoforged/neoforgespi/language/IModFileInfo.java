// Stand-in for NeoForge SPI's IModFileInfo: the description of a mod's file.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
