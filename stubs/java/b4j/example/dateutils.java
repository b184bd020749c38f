// Stand-in for the B4X library module dateutils; the project only declares a field of it.
package b4j.example;

public class dateutils {
}
