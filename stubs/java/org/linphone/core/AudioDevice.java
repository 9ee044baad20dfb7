/*
 * hasCapability reports play for every device here, whereas the SDK reports each device's real
 * play and record capabilities.
 */
package org.linphone.core;

/**
 * Stand-in for the Linphone SDK's AudioDevice (stubs/, see README). The phone's audio path is a
 * device, so the replacement offers a plain earpiece and speaker that play nothing.
 */
public class AudioDevice {
    public enum Type { Earpiece, Speaker }

    public enum Capabilities { CapabilityPlay }

    private final Type type;

    AudioDevice(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public boolean hasCapability(Capabilities capability) {
        return capability == Capabilities.CapabilityPlay;
    }
}
