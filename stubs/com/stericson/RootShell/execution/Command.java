/* Stand-in for RootShell's Command: an id and the lines that a Shell runs. */
package com.stericson.RootShell.execution;

public class Command {
    final int id;
    final String[] command;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }
}
