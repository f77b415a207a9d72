// Stand-in for the browser's script bridge (LiveConnect): the window of the page that holds the applet.
// The page's log is standard output: each script the applet runs is printed there.
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
    public static JSObject getWindow(Applet applet)
    {
        return new JSObject();
    }

    public Object eval(String script)
    {
        // Prints the script and returns null, unlike LiveConnect, which runs it.
        System.out.println("[page] eval " + script);
        return null;
    }

    // The page defines the applet's callbacks: every member asked for is there.
    public Object getMember(String name)
    {
        return new JSObject();
    }
}
