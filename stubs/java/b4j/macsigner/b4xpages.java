// Stand-in for the B4XPages library module: one main page for the whole program.
package b4j.macsigner;

public class b4xpages {
private static b4j.macsigner.b4xmainpage _mp = null;
public static b4j.macsigner.b4xmainpage _mainpage() throws Exception{
if (_mp == null) {
_mp = new b4j.macsigner.b4xmainpage();
_mp._initialize(null);
};
return _mp;
}
}
