// Stand-in for Minecraft's ParticleStatus option values (not served by any registry).
package net.minecraft.server.level;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
