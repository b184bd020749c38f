// Stand-in for the B4X library module b4xcollections; the project only declares a field of it.
package b4j.macsigner;

public class b4xcollections {
}
