/*
 * Animates a picture as an expanding ripple. run loads the image named by the "image" parameter,
 * copies its pixels into data, then loops forever: it repaints, sleeps delay milliseconds and
 * calls program for the next frame. program bends each pixel along the line from a ripple center,
 * samples data with bilinear weights through red, green and blue, writes dataNew through setRGB,
 * and wraps it into photo with buildImage. paint draws photo into the offscreen oimg, adds border
 * and text, and copies oimg to the screen; both are synchronized, so a frame is never replaced
 * mid-draw.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Date;

public class aipripple extends Applet implements Runnable
{
  Thread thread           = null;          // applet execution thread

  String infile;

  Image photo;
  Image oimg;

  Graphics og;

  int width,height;

  MediaTracker   tracker;              // loads the image file

  /**
   * Divides the phase of program's sine term; it drops by freqstep each frame, so the bands
   * tighten as the ripple spreads, and returns to 10 whenever radius is 0.
   */
  float           freqControl        = 10;
  float           freqstep           = 0.1F;
  int             Offset             = 0;
  int             offsetstep         = 3;
  int             centerX            ;
  int             centerY            ;
  int             delay              = 100;
  /**
   * Only ever grows: each new center's corner distances can raise it but never lower it.
   */
  float           maxDist            = 0;

  /**
   * Row-major ARGB pixels indexed y*width+x; data is the source picture, dataNew the frame being
   * built, both allocated in run.
   */
  int    data[];
  int    dataNew[];

  boolean         loaded             = false;
  boolean         showCopyright      = false;

  String          url                = null;

  boolean         interact           = false;

  /**
   * Pixels with dist at or below radius are copied unchanged, so the calm area inside the ring
   * widens every frame.
   */
  int             radius             = 0;
  int             border             = 0;

  boolean         registered         = false;

  public int blue(int y, int x)
  {
    // Low byte of the pixel, e.g. 0xFF336699 gives 0x99 = 153.
    return data[y*width+x] & 255;
  }

  private void buildImage()
  {
    // Called only after dataNew is complete; paint draws the result once and then clears photo.
    photo = createImage(new MemoryImageSource(width, height, dataNew, 0, width));
  }

  private void grabPixels()
  {
    // Fills data from photo, so data must already be sized width*height; an interrupt leaves it
    // partly filled.
    PixelGrabber pg = new PixelGrabber(photo, 0, 0, width, height, data, 0, width );

    try
    {
      pg.grabPixels();
    }
    catch ( InterruptedException e )
    {
    }
  }

  public int green(int y, int x)
  {
    return (data[y*width+x]& 65280)>>8;
  }

  public void init()
  {
    super.init();

    // Provisional size; run replaces width and height with the image's own dimensions.
    width = size().width;
    height = size().height;

    // Each parameter is parsed through a wrapper constructor, which throws if the parameter is
    // absent or not numeric. registered is set only when the code's leading part and last digit
    // pass this check.
    int rc = (new Integer(getParameter("regcode"))).intValue();
    int p1 = rc / 100000;
    int p2 = rc/10 - p1 * 10000;
    int cs = rc%10;
    if (p1 == 512 && cs == p1*p2%10) registered = true;

    // get image to be animated
    infile = getParameter("image");

    border = (new Integer(getParameter("border"))).intValue();

    delay =  (new Integer(getParameter("delay"))).intValue();

    url = getParameter("url");

    offsetstep = (new Integer(getParameter("offsetstep"))).intValue();
    freqstep = (new Float(getParameter("freqstep"))).floatValue();
  }

  public Dimension minimumSize()
  {
    return new Dimension(width, height);
  }

  public boolean mouseDown(Event e,int x,int y)
  {
    try
    {
      URL url0=new URL(getDocumentBase(), url);
      getAppletContext().showDocument(url0);
    }
    catch (Exception ie)
    {
      ie.printStackTrace();
    }

    return true;
  }

  public boolean mouseExit(Event e,int x,int y)
  {
    // radius 0 makes the next program call restart the ripple, now at a random center.
    interact = false;

    radius = 0;

    showCopyright = false;

    showStatus("aipripple by Example Author (C) 2000");

    return true;
  }

  public boolean mouseMove(Event e,int x,int y)
  {
    // radius is reset on every move, so the ripple restarts under the pointer as long as it keeps
    // moving.
    centerX = x;
    centerY = y;

    interact = true;

    radius = 0;

    showCopyright = true;

    showStatus (url);

    return true;
  }

  // paint routine
  public synchronized void paint(Graphics g)
  {
    // oimg and og do not exist until run sets loaded.
    if (!loaded) return;

    if (photo !=null)
    {
      og.drawImage(photo,0, 0,this);

      // Clearing photo means repaints between frames reuse oimg instead of redrawing the frame.
      photo = null;
    }

    if (border !=0)
    {
      og.setColor(Color.gray);
      for (int i=0;i<border;i++)
      {
        // Each pass insets by one pixel; border 2 draws rectangles at (0,0,w-1,h-1) and
        // (1,1,w-3,h-3).
        og.draw3DRect(i,i,width-1-i*2,height-1-i*2,true);
      }
    }

    if (!registered && showCopyright)
    {
      // outlined copyright text
      og.setFont(new Font("Helvetica",Font.BOLD,10));
      String s="(C) Example Author";
      int so=4;
      // Right-aligns the text inside the border with a 4-pixel margin; four one-pixel-offset blue
      // copies form an outline under the cyan text.
      int sx=width-og.getFontMetrics().stringWidth(s)-so-border;
      int sy=height-so-border;
      og.setColor(Color.blue);
      og.drawString(s, sx, sy-1);
      og.drawString(s, sx, sy+1);
      og.drawString(s, sx-1, sy);
      og.drawString(s, sx+1, sy);
      og.setColor(Color.cyan);
      og.drawString(s, sx, sy);
    }

    g.drawImage(oimg,0, 0,this);
  }

  /** returns the preferred size of the Component. */
  public Dimension preferredSize()
  {
    return new Dimension(width, height);
  }

  private synchronized void program()
  {
    // These steps run before the radius check, so on a restart frame the reset values replace
    // them.
    freqControl-=freqstep;
    Offset+=offsetstep;
    int x,y;
    float dist;
    float sourceX,sourceY;

    if (radius == 0)
    {
      freqControl=10;
      Offset = 0;
      if (!interact)
      {
        // Random center in 0..width-2 and 0..height-2.
        centerX=(int)(Math.random()*(width-1));
        centerY=(int)(Math.random()*(height-1));
      }

      // Find the maximum distance we could be from a corner
      float d=(float)Math.sqrt((0 - centerX)*(0 - centerX)+(0 - centerY)*(0 - centerY));

      if (d > maxDist) maxDist = d;

      d=(float)Math.sqrt((width - 1 - centerX)*(width - 1 - centerX)+(0 - centerY)*(0 - centerY));

      if (d > maxDist) maxDist = d;

      d=(float)Math.sqrt((0 - centerX)*(0 - centerX)+(height - 1 - centerY)*(height - 1 - centerY));

      if (d > maxDist) maxDist = d;

      d=(float)Math.sqrt((width - 1 - centerX)*(width - 1 - centerX)+(height - 1 - centerY)*(height - 1 - centerY));

      if (d > maxDist) maxDist = d;
    }

    for(int row=0;row<height;row++)
    {
      for(int col=0;col<width;col++)
      {
        x = col - centerX;
        y = row - centerY;

        dist = (float)Math.sqrt(x*x+y*y);
        // The center pixel keeps its place, which avoids dividing by a zero dist below.
        if (dist < 1)
        {
          sourceX = col;
          sourceY = row;
        }
        else
        {
          float off = maxDist - dist;
          // The sample point moves along the ray by Offset*off/maxDist times a sine of off²
          // degrees over freqControl. Example: maxDist 100, dist 90, Offset 3, freqControl 10
          // gives off 10, phase ≈0.1745 rad, sine ≈0.1736, sampleDist ≈90.052.
          float sampleDist = (float)(dist + Offset*off*Math.sin(off*off*3.14159F/180.0F/freqControl)/maxDist);
          sourceX = centerX + x * sampleDist / dist;
          sourceY = centerY + y * sampleDist / dist;
        }

        // Strict bounds keep the +1 neighbours inside the image; otherwise the original pixel is
        // copied.
        if (sourceX > 0 && sourceX < width - 1 && 
          sourceY > 0 && sourceY < height - 1 && dist > radius)
        {
          // Interpolate
          float sx=sourceX-(int)sourceX;
          float sy=sourceY-(int)sourceY;
          // The weights sum to 1; sx 0.25, sy 0.5 gives t0 0.375, t1 0.375, t2 0.125, t3 0.125.
          float t0=(float)(1.0-sx)*(float)(1.0-sy),
          t1=(float)(1.0-sx)*sy,
          t2=sx*(float)(1.0-sy),
          t3=sx*sy;
          int c0x=(int)sourceX;
          int c0y=(int)sourceY;
          // bottom left interpolant
          int c1x=(int)sourceX;
          int c1y=((int)sourceY)+1;
          // top right interpolant
          int c2x=((int)sourceX)+1;
          int c2y=(int)sourceY;
          // bottom right interpolant
          int c3x=((int)sourceX)+1;
          int c3y=((int)sourceY)+1;
          // compute weighted average of pixels
          int r=(int)(t0*red(c0y,c0x)+t1*red(c1y,c1x)+t2*red(c2y,c2x)+t3*red(c3y,c3x)),
          g=(int)(t0*green(c0y,c0x)+t1*green(c1y,c1x)+t2*green(c2y,c2x)+t3*green(c3y,c3x)),
          b=(int)(t0*blue(c0y,c0x)+t1*blue(c1y,c1x)+t2*blue(c2y,c2x)+t3*blue(c3y,c3x));
          setRGB(row,col,r,g,b);
        }
        else
        {
          dataNew[row * width + col] = data[row * width + col];
        }
      }
    }

    buildImage();

    // Once the ring reaches maxDist, the next frame starts a new ripple.
    radius+=offsetstep;
    if(radius >= maxDist) radius = 0;
  }

  public int red(int y, int x)
  {
    // Bits 16-23 of the pixel, shifted down to 0-255.
    return (data[y*width+x]& 16711680)>>16;
  }

  // main thread
  public void run()
  {
    if (!loaded)
    {
      Graphics g=getGraphics();
      g.setColor(Color.red);
      g.fillRect(0, 0, width, height);
      g.setColor(Color.black);
      // Drawn in black and then offset in white, giving a drop shadow.
      g.drawString("Loading \""+infile+"\"...",4,29);
      g.setColor(Color.white);
      g.drawString("Loading \""+infile+"\"...",2,27);

      tracker = new MediaTracker(this);
      photo = getImage(getDocumentBase(), infile);
      tracker.addImage(photo,0);
      waitForImage();

      // The applet is resized to match the picture, and the arrays below are sized to it.
      width = photo.getWidth (this);
      height = photo.getHeight (this);

      resize(width, height);

      // Each instance has its own arrays, sized to its own picture.
      data = new int[height*width];
      dataNew = new int[height*width];

      grabPixels();

      buildImage();

      oimg=createImage(width,height);
      og=oimg.getGraphics();

      loaded=true;
    }

    Thread.currentThread().setPriority(Thread.NORM_PRIORITY -1);  // set to low priority

    for(;;)
    {
      repaint();        // ask to be repainted

      try
      {
        Thread.sleep(delay);    // sleep a user defined time
      }
      catch(InterruptedException e)
      { }

      program();        // do next frame

      // unregistered copies periodically open the author's page
      if (!registered)
      {
        Date dt=new Date();
        // Fires when the minute is a multiple of 5 and the second is under 2; a delay below two
        // seconds lets it fire on several passes in that window.
        if (dt.getMinutes()%5==0 && dt.getSeconds()<2)
        {
          try
          {
            URL url0=new URL(getDocumentBase(), "http://www.author.example/");
            getAppletContext().showDocument(url0);
          }
          catch (Exception ie)
          {
            ie.printStackTrace();
          }
        }
        dt=null;
      }
    }
  }

  public void setRGB(int y, int x, int r, int gr,int b)
  {
    // Packs the color with full alpha; Color rejects any component outside 0-255.
    dataNew[y*width+x]=new Color(r,gr,b).getRGB();
  }

  public void start()
  {
    // run's loaded flag keeps a restarted thread from reloading the image.
    if (thread == null)
    {
      // create execution thread

      thread = new Thread(this);

      // start execution thread

      thread.start();
    }
  }

  public void stop()
  {
    if (thread != null && thread.isAlive())
    {
      thread.stop();
    }
    thread = null;
  }

  // update routine
  public void update(Graphics g)
  {
    // Calls paint directly without clearing the background, so every frame fully covers the
    // previous one.
    paint(g);
  }

  // image loading routine
  private void waitForImage()
  {
    // checkID with true also starts the load; polling every 20 ms continues until the tracker
    // reports the image finished.
    while ( !tracker.checkID(0, true) )
    {
      try
      {
        Thread.sleep(20);
      }
      catch (Exception e)
      {
      }
    }
  }
}
