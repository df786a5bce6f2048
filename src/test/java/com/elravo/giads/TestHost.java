package com.elravo.giads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.utils.Timeouts;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import adsbackend.AdsBackend;

/**
 * The host's part in tests: the backend stand-in on loopback with a copy of the sample data, an
 * activity, and waiting while the main looper runs what background threads post to it.
 */
public final class TestHost {
    public static final File SAMPLE_DATA = new File("stubs/adsbackend/data");

    public final File data;
    public final AdsBackend backend;
    public final String baseUrl;

    private TestHost(File data) throws IOException {
        this.data = data;
        backend = new AdsBackend(data);
        baseUrl = backend.start(0);
        GIAds.SetServer(baseUrl);
    }

    /** AdsConfig and Timeouts as the process started with them; settings loads change both. */
    private static Map<Field, Object> defaults;

    /**
     * Starts the backend on a fresh copy of the sample data and points the library at it, with
     * the process-wide config back at its starting values.
     */
    public static TestHost start() throws IOException {
        try {
            if (defaults == null) {
                defaults = new HashMap<>();
                for (Class<?> type : new Class<?>[]{AdsConfig.class, Timeouts.class}) {
                    for (Field field : type.getFields()) {
                        defaults.put(field, field.get(null));
                    }
                }
            }
            for (Map.Entry<Field, Object> entry : defaults.entrySet()) {
                entry.getKey().set(null, entry.getValue());
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        File dir = Files.createTempDirectory("giads-data").toFile();
        copy(SAMPLE_DATA, dir);
        return new TestHost(dir);
    }

    /** Replaces (or, with null, removes) one file of this run's data folder. */
    public TestHost put(String name, String content) throws IOException {
        File file = new File(data, name);
        if (content == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
        return this;
    }

    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    public void stop() {
        backend.stop();
    }

    public long count(String pathPart) {
        return backend.getServed().stream().filter(s -> s.contains(pathPart)).count();
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until the condition holds; fails after the given milliseconds. */
    public static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given milliseconds. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        for (File f : from.listFiles()) {
            if (f.isDirectory()) {
                copy(f, new File(to, f.getName()));
            } else {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
            }
        }
    }
}
