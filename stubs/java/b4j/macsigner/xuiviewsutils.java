// Stand-in for the B4X library module xuiviewsutils; the project only declares a field of it.
package b4j.macsigner;

public class xuiviewsutils {
}
