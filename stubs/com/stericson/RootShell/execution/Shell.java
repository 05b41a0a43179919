/*
 * Stand-in for RootShell's Shell: a real shell process (through su for a root shell) that
 * runs each added Command and returns once it has finished.
 */
package com.stericson.RootShell.execution;

import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

public class Shell {
    private static final long TIMEOUT_MS = 20000;
    private final Process process;

    public Shell(String program, boolean root) throws IOException, TimeoutException, RootDeniedException {
        process = new ProcessBuilder(program).redirectErrorStream(true).start();
        if (root) {
            String uid;
            try {
                uid = run("id -u").trim();
            } catch (IOException e) {
                close();
                throw new RootDeniedException(program + " refused: " + e.getMessage());
            }
            if (!uid.equals("0")) {
                close();
                throw new RootDeniedException(program + " gave uid " + uid + ", not root");
            }
        }
    }

    /**
     * This add blocks until the command's output has come back, unlike RootShell, whose add queues
     * the command and returns at once, reporting completion through the Command's callbacks.
     */
    public Command add(Command command) throws IOException, TimeoutException {
        run(String.join("\n", command.command));
        return command;
    }

    public void close() {
        process.destroy();
    }

    /** Runs the text and returns what it printed, once the shell has echoed an end marker. */
    private String run(String text) throws IOException, TimeoutException {
        String marker = "--end of command " + System.nanoTime() + "--";
        OutputStream in = process.getOutputStream();
        in.write((text + "\necho " + marker + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        InputStream out = process.getInputStream();
        StringBuilder printed = new StringBuilder();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (printed.indexOf(marker) < 0) {
            if (out.available() > 0) {
                printed.append((char) out.read());
            } else if (!process.isAlive()) {
                throw new IOException("shell ended: " + printed);
            } else if (System.currentTimeMillis() > end) {
                throw new TimeoutException("no answer from the shell in " + TIMEOUT_MS + " ms");
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        return printed.substring(0, printed.indexOf(marker));
    }
}
