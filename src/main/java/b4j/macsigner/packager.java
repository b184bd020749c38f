/*
 * Holds the result type of RunProcess, whose ExitCode is the process's exit status.
 */
package b4j.macsigner;

public class packager {
public static class _runprocessresult {
public int ExitCode;
}
}
