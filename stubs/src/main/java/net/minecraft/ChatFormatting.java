// Stand-in for Minecraft's ChatFormatting (text styles; not served by any registry).
package net.minecraft;

public enum ChatFormatting {
    GRAY, BOLD
}
