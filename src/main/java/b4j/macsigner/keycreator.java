/*
 * Holds the private key file and password that main sets from its arguments.
 */
package b4j.macsigner;

public class keycreator {
public String _password = "";
public String _privatekeyfile = "";
}
