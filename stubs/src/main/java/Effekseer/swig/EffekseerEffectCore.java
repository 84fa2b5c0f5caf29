// Stand-in for Effekseer's native runtime binding (Effekseer.swig.EffekseerEffectCore; not served
// by any registry): an effect loaded from the bytes of an .efkefc file, kept but not parsed.
package Effekseer.swig;

public class EffekseerEffectCore {
    private byte[] data;
    private float magnification;

    /** Takes the first {@code len} bytes; refuses no or empty data. */
    public boolean Load(byte[] data, int len, float magnification) {
        if (data == null || len <= 0 || len > data.length) return false;
        this.data = java.util.Arrays.copyOf(data, len);
        this.magnification = magnification;
        return true;
    }

    boolean isLoaded() {
        return data != null;
    }

    float magnification() {
        return magnification;
    }
}
