// Stands in for the Titanium SDK's BufferProxy: a Ti.Buffer, bytes that JS can read.
package ti.modules.titanium;

import org.appcelerator.kroll.KrollProxy;

public class BufferProxy extends KrollProxy {
    private final byte[] buffer;

    public BufferProxy(byte[] bytes) {
        buffer = bytes;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
