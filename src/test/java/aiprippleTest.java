/*
 * Each test writes a red-and-white checkerboard PNG and an HTML page into a temporary folder, then
 * builds an AppletViewer, which inits and starts the applet, and polls until the applet reports
 * the picture loaded. Standard output is redirected into a buffer so that status lines and
 * showDocument calls can be asserted on. halt stops the animation thread between frames before
 * pixel arrays are compared. close restores standard output and disposes the frame after every
 * test.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test hosts the applet through the stand-in host on a page and a picture of its own.
public class aiprippleTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  PrintStream stdout = System.out;
  ByteArrayOutputStream out = new ByteArrayOutputStream();

  BufferedImage picture = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
  AppletViewer viewer;
  aipripple applet;

  // Writes the page with the default parameters, name/value pairs overriding them (a null value
  // leaves the parameter out), starts it and waits until the picture is loaded.
  void start(String... change) throws Exception
  {
    String[] p = {"regcode", "0", "image", "p.png", "border", "0", "delay", "20", "url", "x.html",
      "offsetstep", "3", "freqstep", "0.1"};
    for (int i = 0; i < change.length; i += 2)
    {
      // Each change must name one of the defaults: ("border", "2") finds "border" at index 4 and
      // sets p[5].
      p[Arrays.asList(p).indexOf(change[i]) + 1] = change[i + 1];
    }
    String page = "<applet code=aipripple width=200 height=100>\n";
    for (int i = 0; i < p.length; i += 2)
    {
      if (p[i + 1] != null) page += "<param name=" + p[i] + " value=\"" + p[i + 1] + "\">\n";
    }
    for (int y = 0; y < picture.getHeight(); y++)
    {
      // Squares are 6 pixels wide: (0,0) is red, (6,0) is white.
      for (int x = 0; x < picture.getWidth(); x++) picture.setRGB(x, y, (x / 6 + y / 6) % 2 == 0 ? 0xff0000 : 0xffffff);
    }
    ImageIO.write(picture, "png", new File(folder.getRoot(), p[3]));
    File file = new File(folder.getRoot(), "p.html");
    Files.write(file.toPath(), (page + "</applet>\n").getBytes());
    // Autoflush makes every println land in the buffer at once, so lastLine sees it without a
    // flush.
    System.setOut(new PrintStream(out, true));
    viewer = new AppletViewer(file.getPath());
    applet = (aipripple) viewer.applet;
    // Waits at most 500 × 20 ms, i.e. 10 seconds, for the load.
    for (int i = 0; i < 500 && !applet.loaded; i++) Thread.sleep(20);
    assertTrue(applet.loaded);
  }

  // stops the thread while it sleeps between frames, so that the last frame is whole
  void halt() throws Exception
  {
    // Kept in a local so that join waits on the thread that was running when stop was called.
    Thread t = applet.thread;
    while (t.getState() != Thread.State.TIMED_WAITING) Thread.yield();
    applet.stop();
    t.join();
  }

  void mouse(int id, int x, int y)
  {
    // The event has time 0, no modifiers, a click count of 1 and is not a popup trigger.
    applet.dispatchEvent(new MouseEvent(applet, id, 0, 0, x, y, 1, false));
  }

  String lastLine()
  {
    // split drops trailing empty strings, so the last element is the last printed line even with a
    // final newline.
    String[] lines = out.toString().split("\n");
    return lines[lines.length - 1];
  }

  BufferedImage painted()
  {
    // Painting into an offscreen image of the applet's size lets tests read back exact pixel
    // colours.
    BufferedImage img = new BufferedImage(applet.width, applet.height, BufferedImage.TYPE_INT_RGB);
    applet.paint(img.getGraphics());
    return img;
  }

  boolean has(BufferedImage img, Color c)
  {
    for (int y = 0; y < img.getHeight(); y++)
    {
      for (int x = 0; x < img.getWidth(); x++) if (img.getRGB(x, y) == c.getRGB()) return true;
    }
    return false;
  }

  @After
  public void close() throws Exception
  {
    System.setOut(stdout);
    // viewer stays null when start failed before the viewer was built, as in
    // missingNumberParameterFailsInit.
    if (viewer != null)
    {
      applet.stop();
      viewer.frame.dispose();
    }
  }

  @Test
  public void loadResizesToThePictureAndGrabsItsPixels() throws Exception
  {
    start();
    aipripple first = applet;
    AppletViewer one = viewer;
    int[] pixels = picture.getRGB(0, 0, 60, 40, null, 0, 60);
    // a second applet with a smaller picture, as on a page that holds two
    picture = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
    // This overwrites viewer and applet, so the first pair is kept in locals to be checked and
    // disposed.
    start("image", "q.png");
    first.stop();
    one.frame.dispose();
    // The tag asked for 200×100, but the first applet ends up the size of its 60×40 picture.
    assertEquals(60, first.width);
    assertEquals(40, first.getSize().height);
    assertArrayEquals(pixels, first.data);
    assertEquals(30 * 20, applet.data.length);
  }

  @Test
  public void rippleMovesPixelsOutsideTheRadiusAndRestarts() throws Exception
  {
    start();
    int last = 0;
    boolean restarted = false;
    // Runs until the radius has wrapped back at least once and has grown to 9 again, checking each
    // sample is a multiple of offsetstep 3.
    while (!restarted || applet.radius < 9)
    {
      int r = applet.radius;
      assertEquals(0, r % 3);
      assertTrue(r == 0 || r < applet.maxDist);
      restarted |= r < last;
      last = r;
      Thread.sleep(2);
    }
    halt();
    // Pixels within radius − 3 must be unchanged. With radius 9, everything within 6 pixels of the
    // centre must equal the source.
    int still = applet.radius - 3, moved = 0;
    for (int y = 0; y < 40; y++)
    {
      for (int x = 0; x < 60; x++)
      {
        int i = y * 60 + x;
        if (Math.hypot(x - applet.centerX, y - applet.centerY) <= still) assertEquals(applet.data[i], applet.dataNew[i]);
        else if (applet.data[i] != applet.dataNew[i]) moved++;
      }
    }
    assertTrue(moved > 0);
  }

  @Test
  public void borderDrawsGrey3DRectangles() throws Exception
  {
    start("border", "2");
    halt();
    BufferedImage img = painted();
    Color grey = new Color(128, 128, 128);
    // With border 2, columns 0 and 1 take the brighter grey and columns 59 and 58 the darker grey,
    // sampled on row 20.
    for (int i = 0; i < 2; i++)
    {
      assertEquals(grey.brighter().getRGB(), img.getRGB(i, 20));
      assertEquals(grey.darker().getRGB(), img.getRGB(59 - i, 20));
    }
  }

  @Test
  public void hoverCentresTheRippleAndShowsUrlAndCopyright() throws Exception
  {
    start();
    mouse(MouseEvent.MOUSE_MOVED, 20, 10);
    assertEquals("status: x.html", lastLine());
    // The centre must stay at the hover point over ten 20 ms intervals.
    for (int i = 0; i < 10; i++)
    {
      Thread.sleep(20);
      assertEquals(20, applet.centerX);
      assertEquals(10, applet.centerY);
    }
    halt();
    BufferedImage img = painted();
    assertTrue(has(img, Color.cyan) && has(img, Color.blue));
  }

  @Test
  public void leaveShowsTheAuthorAndHidesCopyright() throws Exception
  {
    start();
    mouse(MouseEvent.MOUSE_MOVED, 20, 10);
    mouse(MouseEvent.MOUSE_EXITED, 70, 10);
    assertEquals("status: aipripple by Example Author (C) 2000", lastLine());
    // Leaves time for frames to be drawn after the exit before the painted image is checked.
    Thread.sleep(100);
    halt();
    assertFalse(has(painted(), Color.cyan));
  }

  @Test
  public void clickShowsUrlResolvedAgainstThePage() throws Exception
  {
    start();
    mouse(MouseEvent.MOUSE_PRESSED, 20, 10);
    // The relative "x.html" must come out resolved against the page's file URL in the temporary
    // folder.
    assertTrue(out.toString().contains("showDocument: " + new File(folder.getRoot(), "x.html").toURI().toURL() + "\n"));
  }

  @Test
  public void refusedCodesLeaveTheAppletUnregistered() throws Exception
  {
    start("regcode", "0");
    assertFalse(applet.registered);
    // close restores standard output and disposes the first frame, so the second start gets a
    // fresh buffer redirect and viewer.
    close();
    start("regcode", "51212341");
    assertFalse(applet.registered);
  }

  @Test
  public void startAfterStopGoesOnWithoutLoading() throws Exception
  {
    start();
    Thread first = applet.thread;
    int[] data = applet.data;
    halt();
    assertFalse(first.isAlive());
    int[] frame = applet.dataNew.clone();
    // start on a stopped applet must make a new thread but keep the same data array, so no reload
    // happens.
    applet.start();
    Thread.sleep(100);
    halt();
    assertNotSame(first, applet.thread);
    assertSame(data, applet.data);
    assertFalse(Arrays.equals(frame, applet.dataNew));
  }

  @Test(expected = NumberFormatException.class)
  public void missingNumberParameterFailsInit() throws Exception
  {
    // A null value drops the border param. The NumberFormatException from init propagates out of
    // the AppletViewer constructor.
    start("border", null);
  }
}
