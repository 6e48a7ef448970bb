/*
 * Builds, from a binary index resource, a table of AnimatedImage sequences keyed by name, with a
 * rectangle, a pivot and a source PNG for each frame. Every bank is added to a static list, so
 * loadImage can return a PNG that any bank has already decoded instead of decoding it again. A
 * static one-slot cache returns the last loaded file when consecutive frames ask for the same
 * name. Frame images are decoded while the index is read only when preloading is requested.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageBank
{
    /**
     * Maps sequence name to AnimatedImage for this bank. A repeated name in the index replaces the
     * earlier entry.
     */
    private Hashtable cache;
    /**
     * Last image loaded by loadSharedImage, paired with currentPath and shared by all banks.
     */
    private static Image loadedImage;
    private static String currentPath;
    /**
     * Every constructed bank, in creation order. The static initializer creates it and
     * findCachedImage searches it.
     */
    private static Vector instances;

    /**
     * Every constructor resets this to an empty string or null. While loading, it grows by one
     * char per frame id read, and all banks share it.
     */
    public static String stringKey;

    public ImageBank(String indexPath, boolean preloadAll, boolean useStrings)
    {
        cache = new Hashtable();
        ImageBank.stringKey = (useStrings ? new String("") : null);
        InputStream indexData;
        // A missing index resource leaves the bank empty, but the bank is still registered.
        if((indexData=getClass().getResourceAsStream(indexPath+".idx"))!=null)
        {
            loadIndex(indexPath, indexData, preloadAll);
        }
        // The bank is registered only after loading, so images preloaded above can be found in
        // earlier banks but not in this one.
        instances.addElement(this);
        Application.collectGarbage();
    }

    private void loadIndex(String indexPath, InputStream indexStream, boolean preload)
    {
        DataInputStream dis = new DataInputStream(indexStream);
        Application.printMemoryStatus();
        // Drops the first character and stops at the first dot, so "/sprites.gfx" gives "sprites".
        // The path needs a dot after its first character, or substring throws.
        String namePrefix = indexPath.substring(1,indexPath.indexOf("."));
        // One path list is shared by every sequence in this bank, so image indexes are positions
        // in a bank-wide list.
        Vector imagePaths = new Vector();
        try
        {
            // Layout: an unused short, the image count and the total frame count. Then, per
            // sequence, a frame count and a UTF name, followed by eight shorts per frame.
            dis.readShort();
            short imageCount = dis.readShort();
            short totalFrameCount = dis.readShort();
            // the counter advances once per frame, not once per sequence
            int framesRead = 0;
            // A total of 5 with sequences of 3 and 2 frames stops after the second sequence. A
            // total that lands mid-sequence still finishes that sequence, because the inner loop
            // runs to its own frame count.
            while(framesRead < totalFrameCount)
            {
                short frameCount = dis.readShort();
                String sequenceName = dis.readUTF();
                cache.get(sequenceName);
                AnimatedImage animImage = new AnimatedImage();
                cache.put(sequenceName, animImage);
                animImage.frameCount = frameCount;
                animImage.frameData = new short[frameCount * 8];
                // With a single image every frame uses slot 0, so no per-frame index table is
                // kept; ensureFrameImage relies on this null.
                if(imageCount > 1)
                    animImage.imageIndexes = new byte[animImage.frameCount];
                // Images are held per sequence, but their slots are indexed by position in the
                // shared path list.
                animImage.images = new Image[imageCount];
                animImage.paths = imagePaths;
                for(int frame = 0; frame < frameCount; ++frame)
                {
                    short frameId = dis.readShort();
                    short imageId;
                    // Ids up to 9 get a leading zero: prefix "sprites" with id 7 gives
                    // "sprites_07.png", and id 12 gives "sprites_12.png".
                    String frameFileName = (imageId = dis.readShort())>9 ? namePrefix+"_"+imageId+".png" : namePrefix+"_0"+imageId+".png";
                    animImage.addPath(frameFileName);
                    short x = dis.readShort();
                    short y = dis.readShort();
                    short w = dis.readShort();
                    short h = dis.readShort();
                    short px = dis.readShort();
                    short py = dis.readShort();
                    if(animImage.imageIndexes!=null)
                        animImage.imageIndexes[frame]=(byte)animImage.indexOfPath(frameFileName);
                    animImage.setFrame(frame, x, y, w, h, px, py);
                    if(preload)
                        ensureFrameImage(animImage, frame);
                    if(ImageBank.stringKey!=null)
                        ImageBank.stringKey+=(char)frameId;
                    framesRead++;
                }
            }
            // Reached only on success. A read error skips it, the catch below discards the error,
            // and sequences already built stay in the cache.
            dis.close();
        }
        catch(IOException e){}
        Application.printMemoryStatus();
    }

    /**
     * Returns an image already held by any registered bank when one matches; otherwise it decodes
     * the resource. A decode failure returns null instead of throwing. The path is expected to
     * start with a slash, since cached names are compared as "/" plus the stored name.
     */
    public static Image loadImage(String path)
    {
        Image image;
        if((image=findCachedImage(path))!=null)
            return image;
        Application.collectGarbage();
        Application.printMemoryStatus();
        try
        {
            System.out.println("Loading PNG "+path);
            return Image.createImage(path);
        }
        catch(IOException e)
        {
            System.out.println("** Failed loading PNG "+path+" **");
            return null;
        }
    }

    public final AnimatedImage getSequence(String sequenceName)
    {
        return(AnimatedImage)cache.get(sequenceName);
    }

    private static Image loadSharedImage(String fileName)
    {
        // A name equal to the previous call's returns the held image without searching.
        // currentPath is read only once loadedImage is non-null.
        if(loadedImage==null||currentPath.compareTo(fileName)!=0)
        {
            // Cleared before loading so the old image is not still referenced while the next one
            // is decoded.
            loadedImage=null;
            // A failed load leaves loadedImage null, so the next call tries again.
            loadedImage=loadImage("/"+fileName);
            currentPath=fileName;
        }
        return loadedImage;
    }

    private static void ensureFrameImage(AnimatedImage animImage, int frameIndex)
    {
        // No index table means one image per sequence, hence slot 0.
        byte imageIndex = (animImage.imageIndexes!=null)?animImage.imageIndexes[frameIndex]:(byte)0;
        // Slots that are already filled are not loaded again.
        if(animImage.images[imageIndex]==null)
        {
            String imgPath = (String)animImage.paths.elementAt(imageIndex);
            animImage.images[imageIndex]=loadSharedImage(imgPath);
        }
    }

    public final void unloadAll()
    {
        Enumeration e = cache.elements();
        while(e.hasMoreElements())
        {
            ((AnimatedImage)e.nextElement()).unload();
        }
    }

    public final void reloadAll()
    {
        Enumeration e = cache.elements();
        while(e.hasMoreElements())
        {
            ((AnimatedImage)e.nextElement()).reload();
        }
    }

    /**
     * The first match in registration order wins.
     */
    private static Image findCachedImage(String fileName)
    {
        int i = 0;
        while(i<instances.size())
        {
            Image cachedImage;
            if((cachedImage=((ImageBank)instances.elementAt(i)).findInCache(fileName))!=null)
                return cachedImage;
            ++i;
        }
        return null;
    }

    private Image findInCache(String fileName)
    {
        Enumeration e = cache.elements();
        while(e.hasMoreElements())
        {
            AnimatedImage animImage = (AnimatedImage)e.nextElement();
            int j = 0;
            while(j<animImage.paths.size())
            {
                String path = (String)animImage.paths.elementAt(j);
                // Only slots already decoded count. Stored names lack the leading slash, so "/" is
                // prepended before comparing.
                if(animImage.images[j]!=null&&fileName.equals("/"+path))
                {
                    System.out.println("found image "+fileName+" in cache. matched:"+path);
                    return animImage.images[j];
                }
                ++j;
            }
        }
        return null;
    }

    /**
     * Runs before any constructor, so instances exists when the first bank registers.
     */
    static
    {
        loadedImage=null;
        instances=new Vector();
    }
}
