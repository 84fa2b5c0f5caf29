// Stand-in for Effekseer's native runtime binding (Effekseer.swig.EffekseerManagerCore; not served
// by any registry): plays loaded effects as handles with shown, paused, position, rotation, scale,
// frame, dynamic input and trigger state; an effect plays until stopped. Update advances the frames
// of unpaused handles and the draws draw nothing: each records the handles it would draw through
// standin.DrawLog.
package Effekseer.swig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.DrawLog;

public class EffekseerManagerCore {
    private static final int DYNAMIC_INPUTS = 4;

    private static final class Instance {
        boolean shown = true, paused;
        float x, y, z, rx, ry, rz, sx = 1, sy = 1, sz = 1, frame;
        final float[] inputs = new float[DYNAMIC_INPUTS];
        final List<Integer> triggers = new ArrayList<>();
    }

    private final Map<Integer, Instance> instances = new LinkedHashMap<>();
    private int nextHandle;
    private int maxSprites;
    private boolean updating;
    private int viewportWidth, viewportHeight, backgroundId, depthId;
    private final float[] camera = new float[16], projection = new float[16], cameraPos = new float[3];
    private float layerDistanceBias;

    public boolean Initialize(int spriteMaxCount) {
        if (!EffekseerBackendCore.isInitialized() || spriteMaxCount <= 0) return false;
        maxSprites = spriteMaxCount;
        return true;
    }

    /** A new handle playing {@code effect} at the origin, or -1 when it cannot be played. */
    public int Play(EffekseerEffectCore effect) {
        if (maxSprites == 0 || effect == null || !effect.isLoaded()) return -1;
        Instance instance = new Instance();
        instance.sx = instance.sy = instance.sz = effect.magnification();
        instances.put(nextHandle, instance);
        return nextHandle++;
    }

    public void Stop(int handle) {
        instances.remove(handle);
    }

    public boolean Exists(int handle) {
        return instances.containsKey(handle);
    }

    public void SetShown(int handle, boolean shown) {
        Instance i = instances.get(handle);
        if (i != null) i.shown = shown;
    }

    public void SetPaused(int handle, boolean paused) {
        Instance i = instances.get(handle);
        if (i != null) i.paused = paused;
    }

    public void SetEffectPosition(int handle, float x, float y, float z) {
        Instance i = instances.get(handle);
        if (i != null) { i.x = x; i.y = y; i.z = z; }
    }

    public void SetEffectRotation(int handle, float x, float y, float z) {
        Instance i = instances.get(handle);
        if (i != null) { i.rx = x; i.ry = y; i.rz = z; }
    }

    public void SetEffectScale(int handle, float x, float y, float z) {
        Instance i = instances.get(handle);
        if (i != null) { i.sx = x; i.sy = y; i.sz = z; }
    }

    /**
     * In this stub, only the number is stored and shown in the draw lines, unlike Effekseer, where
     * this call advances the effect's instance to that frame.
     */
    public void UpdateHandleToMoveToFrame(int handle, float frame) {
        Instance i = instances.get(handle);
        if (i != null) i.frame = frame;
    }

    public void SetDynamicInput(int handle, int index, float value) {
        Instance i = instances.get(handle);
        if (i != null && index >= 0 && index < DYNAMIC_INPUTS) i.inputs[index] = value;
    }

    public float GetDynamicInput(int handle, int index) {
        Instance i = instances.get(handle);
        return i != null && index >= 0 && index < DYNAMIC_INPUTS ? i.inputs[index] : 0.0F;
    }

    /**
     * In this stub, triggers are only collected and then dropped by Update without acting on the
     * effect, while in Effekseer a trigger drives the effect's trigger-based behaviour.
     */
    public void SendTrigger(int handle, int index) {
        Instance i = instances.get(handle);
        if (i != null) i.triggers.add(index);
    }

    public void BeginUpdate() {
        updating = true;
    }

    public void EndUpdate() {
        updating = false;
    }

    /** Advances every unpaused handle by {@code deltaFrames} (60 per second); triggers are consumed. */
    public void Update(float deltaFrames) {
        for (Instance i : instances.values()) {
            if (!i.paused) i.frame += deltaFrames;
            i.triggers.clear();
        }
    }

    public void SetViewProjectionMatrixWithSimpleWindow(int windowWidth, int windowHeight) {
        viewportWidth = windowWidth;
        viewportHeight = windowHeight;
    }

    public void SetCameraMatrix(float v0, float v1, float v2, float v3, float v4, float v5, float v6, float v7,
            float v8, float v9, float v10, float v11, float v12, float v13, float v14, float v15) {
        set(camera, v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15);
    }

    public void SetProjectionMatrix(float v0, float v1, float v2, float v3, float v4, float v5, float v6, float v7,
            float v8, float v9, float v10, float v11, float v12, float v13, float v14, float v15) {
        set(projection, v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15);
    }

    private static void set(float[] to, float... values) {
        System.arraycopy(values, 0, to, 0, to.length);
    }

    /**
     * In this stub, only the position is kept and the front vector is ignored, whereas Effekseer
     * takes both as camera parameters.
     */
    public void SetCameraParameter(float frontX, float frontY, float frontZ, float posX, float posY, float posZ) {
        set(cameraPos, posX, posY, posZ);
    }

    public void SetLayerParameter(int layer, float viewerX, float viewerY, float viewerZ, float distanceBias) {
        layerDistanceBias = distanceBias;
    }

    public void SetBackground(int glId, boolean hasMipmap) {
        backgroundId = glId;
    }

    public void SetDepth(int glId, boolean hasMipmap) {
        depthId = glId;
    }

    public void DrawBack() {
        draw("back");
    }

    public void DrawFront() {
        draw("front");
    }

    private void draw(String pass) {
        StringBuilder line = new StringBuilder("effekseer draw ").append(pass).append(' ')
                .append(viewportWidth).append('x').append(viewportHeight)
                .append(" camera=").append(java.util.Arrays.toString(cameraPos))
                .append(" background=").append(backgroundId).append(" depth=").append(depthId).append(updating ? "" : " (outside an update)");
        instances.forEach((handle, i) -> {
            if (i.shown) line.append(" [").append(handle).append(" at ").append(i.x).append(',').append(i.y).append(',').append(i.z)
                    .append(" scale ").append(i.sx).append(" frame ").append(i.frame).append(']');
        });
        DrawLog.record(line.toString());
    }
}
