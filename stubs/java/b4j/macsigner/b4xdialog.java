// Stand-in for the B4XDialog library class, with no window: it prints the message and its button
// and resolves as if that button was pressed.
package b4j.macsigner;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

public class b4xdialog {
/**
 * _no and _cancel are ignored in this stub, while B4XDialog shows them as buttons.
 */
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _show(Object _content,Object _yes,Object _no,Object _cancel) throws Exception{
BA.ResumableSub rsub = new BA.ResumableSub() {
@Override
public void resume(BA ba, Object[] result) throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("", BA.ObjectToString(_content)+" ["+BA.ObjectToString(_yes)+"]", 0);
// -1 is the positive response
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, -1);
}
};
rsub.resume(null, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
}
