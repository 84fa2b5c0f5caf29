// Stand-in for Minecraft's DeltaTracker (not served by any registry): the partial tick of a frame.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's timer: frames show the state at the end of the last tick. */
    class Timer implements DeltaTracker {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return 1.0F;
        }
    }
}
