/*
 * Swaps standard error for an in-memory UTF-8 stream while the action runs and puts the real
 * stream back in a finally block. On a normal return, the captured text is echoed to the real
 * stream and returned. If the action throws, the exception propagates and the captured text is
 * dropped.
 */
package com.zalnetec.genesisvehicles;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.function.Executable;

/**
 * Collects what the mod logs (slf4j-simple writes to standard error) while an action runs.
 */
public final class LogCapture {
    private LogCapture() {
    }

    public static String capture(Executable action) throws Throwable {
        PrintStream original = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.execute();
        } finally {
            System.setErr(original);
        }
        String log = buffer.toString(StandardCharsets.UTF_8);
        original.print(log);
        return log;
    }
}
