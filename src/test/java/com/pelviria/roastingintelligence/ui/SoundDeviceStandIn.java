/*
 * Provides, through MixerProvider, a single mixer built from dynamic proxies whose only supported
 * line type is SourceDataLine. Each getLine call returns a new line proxy, and every line adds to
 * the shared static counters tones and samples, which tests read.
 */
package com.pelviria.roastingintelligence.ui;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test code alone: a sound device stand-in (this machine has none), one mixer whose output lines
 * take any format and count the tones opened and the samples written.
 */
public class SoundDeviceStandIn extends MixerProvider {

    /**
     * Counts open calls on any line; open returns void, so the incremented value itself is
     * dropped.
     */
    static final AtomicInteger tones = new AtomicInteger();
    /**
     * Sums the len argument of every write, which the line also returns as the number of bytes
     * taken.
     */
    static final AtomicInteger samples = new AtomicInteger();

    /**
     * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in", "test", "sound device stand-in", "1") {
    };

    private static final Mixer MIXER = proxy(Mixer.class, (method, args) -> switch (method) {
        case "getMixerInfo" -> INFO;
        case "isLineSupported" -> ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
        case "getMaxLines" -> AudioSystem.NOT_SPECIFIED;
        case "getLine" -> proxy(SourceDataLine.class, (lineMethod, lineArgs) -> switch (lineMethod) {
            case "open" -> tones.incrementAndGet();
            case "write" -> {
                samples.addAndGet((Integer) lineArgs[2]);
                yield lineArgs[2];
            }
            default -> null;
        });
        default -> null;
    });

    private interface Handler {
        Object call(String method, Object[] args);
    }

    /** Answers with the handler's value where the method returns one, else with an empty value. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        // equals and hashCode use identity and never reach the handler. A null result is replaced
        // by an empty value of the return type: an empty array, false, 0L, 0f, or the Integer 0
        // for the other primitives. Void methods always return null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Class<?> r = method.getReturnType();
            Object result = switch (method.getName()) {
                case "equals" -> p == args[0];
                case "hashCode" -> System.identityHashCode(p);
                case "toString" -> "stand-in " + type.getSimpleName();
                default -> handler.call(method.getName(), args);
            };
            if (r == void.class) {
                return null;
            } else if (result != null) {
                return result;
            } else if (r.isArray()) {
                return Array.newInstance(r.getComponentType(), 0);
            }
            return r == boolean.class ? Boolean.FALSE : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f
                    : r.isPrimitive() ? (Object) 0 : null;
        });
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        return MIXER;
    }
}
