// Stand-in for the applet's host (a browser's Java plug-in or an applet viewer), which cannot be
// had on JDK 17. It reads an HTML page's <applet> tag and its <param>s, runs the applet in a
// Frame, and, having no browser, prints each status line and each page it is asked to show on
// standard output.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext
{
  URL page;

  Hashtable<String,String> params = new Hashtable<String,String>();

  Applet applet;

  Frame frame;

  public AppletViewer(String file) throws Exception
  {
    File f = new File(file);
    page = f.toURI().toURL();
    String html = new String(Files.readAllBytes(f.toPath()));

    Hashtable<String,String> tag = null;
    Matcher m = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
    while (m.find())
    {
      Hashtable<String,String> a = attributes(m.group(2));
      if (m.group(1).equalsIgnoreCase("applet")) tag = a;
      else params.put(a.get("name"), a.get("value"));
    }

    applet = (Applet) Class.forName(tag.get("code")).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    frame = new Frame(file);
    frame.add(applet);
    applet.setSize(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height")));
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });

    applet.init();
    frame.pack();
    frame.setVisible(true);
    applet.start();
  }

  // name=value pairs of a tag, the value in double or single quotes or none
  static Hashtable<String,String> attributes(String s)
  {
    Hashtable<String,String> a = new Hashtable<String,String>();
    Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))").matcher(s);
    while (m.find())
    {
      String v = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
      a.put(m.group(1).toLowerCase(), v);
    }
    return a;
  }

  public static void main(String args[]) throws Exception
  {
    new AppletViewer(args[0]);
  }

  public void appletResize(int width, int height)
  {
    frame.pack();
  }

  /**
   * A browser's context returns the applet on the page with this name; this stub always gives
   * null.
   */
  public Applet getApplet(String name)
  {
    return null;
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public Enumeration<Applet> getApplets()
  {
    return Collections.enumeration(Collections.singletonList(applet));
  }

  /**
   * Gives null here, where a real context would load the clip.
   */
  public AudioClip getAudioClip(URL url)
  {
    return null;
  }

  /**
   * The code base is the page's own URL here, not the directory that the applet's classes come
   * from.
   */
  public URL getCodeBase()
  {
    return page;
  }

  public URL getDocumentBase()
  {
    return page;
  }

  public Image getImage(URL url)
  {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public String getParameter(String name)
  {
    return params.get(name);
  }

  public InputStream getStream(String key)
  {
    return null;
  }

  public Iterator<String> getStreamKeys()
  {
    return Collections.emptyIterator();
  }

  /**
   * Always true here, even after stop or destroy.
   */
  public boolean isActive()
  {
    return true;
  }

  public void setStream(String key, InputStream stream)
  {
  }

  public void showDocument(URL url)
  {
    System.out.println("showDocument: " + url);
  }

  public void showDocument(URL url, String target)
  {
    showDocument(url);
  }

  public void showStatus(String status)
  {
    System.out.println("status: " + status);
  }
}
