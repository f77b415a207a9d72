// Stand-in for the browser: the page host. It makes the applet named on its command line at the
// <applet> width and height given, hands it name=value parameters (a name may be empty), a document and
// code base (the working folder) and an applet context, places it in a window (displayable, as in a
// browser, so that createImage works), calls init() and start(), shows it, then calls the page script's calls that it reads from standard input, one a line: a public method's
// name and its string arguments. End of input calls stop() and destroy().
//   java PageHost VPlayer 300 30 =336699 < calls
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PageHost implements AppletStub
{
    final Map<String, String> params = new HashMap<>();
    URL base;
    Applet applet;
    Frame frame;

    public static void main(String[] args) throws Exception
    {
        PageHost host = open(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), Arrays.copyOfRange(args, 3, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
            if (!line.trim().isEmpty()) host.call(line.trim().split("\\s+"));
        host.close();
        System.exit(0);
    }

    static PageHost open(String className, int width, int height, String... params) throws Exception
    {
        PageHost host = new PageHost();
        for (String param : params)
            host.params.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        host.base = new File("").getAbsoluteFile().toURI().toURL();
        host.applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
        host.applet.setStub(host);
        host.applet.setPreferredSize(new Dimension(width, height));
        host.frame = new Frame(className);
        host.frame.add(host.applet);
        host.frame.pack();
        try {
            host.applet.init();
            host.applet.start();
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        host.frame.setVisible(true);
        return host;
    }

    void call(String... words)
    {
        for (Method method : applet.getClass().getMethods())
            if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                try {
                    // the script bridge turns a number into the int that a method takes
                    Object[] args = Arrays.copyOfRange(words, 1, words.length, Object[].class);
                    for (int i = 0; i < args.length; i++)
                        if (method.getParameterTypes()[i] == int.class) args[i] = Integer.valueOf(words[i + 1]);
                    System.out.println(words[0] + " -> " + method.invoke(applet, args));
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace(System.out);
                } catch (Exception e) {
                    System.out.println(e);
                }
                return;
            }
        System.out.println("no such call: " + words[0]);
    }

    void close()
    {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    /**
     * Always true here, even after close; in a browser, isActive is true only between start and
     * stop.
     */
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.get(name); }
    public void appletResize(int width, int height) { }

    public AppletContext getAppletContext()
    {
        // Every context call is only printed and gives null, unlike a browser, where getApplets,
        // for example, gives an enumeration of the page's applets.
        return (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(), new Class<?>[] { AppletContext.class },
            (proxy, method, args) -> { System.out.println("[page] " + method.getName() + " " + Arrays.toString(args)); return null; });
    }
}
