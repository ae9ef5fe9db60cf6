// Stand-in for the NeoForge loader (1.21.1): only what the mod and the example host call.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext { UNIVERSAL, GUI, IN_GAME }
