/*
 * Every lookup works the same way: it builds a key, returns the cached object when the key is
 * present, and otherwise creates, stores and returns a new one. The cache owns all it hands out,
 * so callers must not dispose those objects. Scaled and overlaid images are built from the cached
 * unscaled image of the same URL, so one URL can fill several entries. After close every stored
 * object is disposed, including ones handed out earlier.
 */
package com.caltemex.studio.app.ui;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;

import java.io.Closeable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Caches the images, cursors and colors it creates and disposes all of them when closed.
 * <p>
 * Scaled images and images with overlays are cached under keys built from their source, size
 * and overlay, so repeated requests return the same instance.
 */
public class CyResourcesCache implements Closeable {

    /**
     * Standard image edge length in pixels offered to callers.
     */
    @CyConst
    public static final int IMAGE_SIZE = 16;
    /**
     * Edge length in pixels to which the bundled info overlay is scaled.
     */
    @CyConst
    public static final int OVERLAY_SIZE = 8;

    @CyConst
    private static final String IMAGE_DEC_FIELD_INFO = CySharedResources.verbatim("resources/dec_field_info_16.png");

    /**
     * Keys are the URL alone, URL plus size, or URL plus overlay and location, as built by the
     * createKey overloads.
     */
    private final Map<String, Image> mImageCache = new ConcurrentHashMap<>();
    /**
     * Keyed by SWT cursor style constant.
     */
    private final Map<Integer, Cursor> mCursorCache = new ConcurrentHashMap<>();
    /**
     * Keyed by the RGB string, e.g. "RGB {255, 0, 0}" for pure red.
     */
    private final Map<String, Color> mColorCache = new ConcurrentHashMap<>();

    // region Life Cycle Management

    @Override
    public void close() {
        //Close all images.
        for (Image img : mImageCache.values()) {
            // Disposes the native handles; the maps are cleared afterwards so a later request
            // creates fresh objects instead of returning disposed ones.
            img.dispose();
        }

        //Delete all cache references.
        mImageCache.clear();

        //Close all cursors.
        for (Cursor cursor : mCursorCache.values()) {
            cursor.dispose();
        }

        //Delete all cursor references.
        mCursorCache.clear();

        //Close all colors.
        for (Color color : mColorCache.values()) {
            color.dispose();
        }

        //Delete all color references.
        mColorCache.clear();
    }

    // endregion

    // region Color Support

    public Color createColor(RGB rgb) {
        final String key = createKey(rgb);
        final Color result;
        if (mColorCache.containsKey(key)) {
            result = mColorCache.get(key);
        } else {
            // Created on the default display, so every color from this cache belongs to that
            // display.
            result = new Color(Display.getDefault(), rgb);
            mColorCache.put(key, result);
        }
        return result;
    }
    // endregion

    // region Cursor Support

    public Cursor createCursor(int style) {
        final Cursor result;
        if (mCursorCache.containsKey(style)) {
            result = mCursorCache.get(style);
        } else {
            // Display.getCurrent is null off a UI thread, so this must be called on the display
            // thread.
            result = new Cursor(Display.getCurrent(), style);
            mCursorCache.put(style, result);
        }
        return result;
    }
    // endregion


    // region Image Support

    public Image createSharedImage(String symbolicName, int width, int height) {
        // The workbench owns this image; when its size already matches, it is returned as is and
        // never cached, so close does not dispose it.
        Image orig = PlatformUI.getWorkbench().getSharedImages().getImage(symbolicName);
        ImageDescriptor desc = ImageDescriptor.createFromImage(orig);
        // Image data at 100% zoom, giving the image's base size for the comparison.
        ImageData data = desc.getImageData(100);
        final Image result;
        if ((data.width == width) && (data.height == height)) {
            result = orig;
        } else {
            // Only scaled copies are cached, keyed by descriptor string and size.
            final String key = createKey(desc.toString(), width, height);
            if (mImageCache.containsKey(key)) {
                result = mImageCache.get(key);
            } else {
                result = createScaledImage(orig, width, height);
                mImageCache.put(key, result);
            }
        }
        return result;
    }

    /**
     * Loads the image at its natural size on the first request for this URL.
     */
    public Image createImage(@NotNull URL imageSrc) {
        final String key = createKey(imageSrc);
        final Image result;
        if (mImageCache.containsKey(key)) {
            result = mImageCache.get(key);
        } else {
            ImageDescriptor imgDesc = ImageDescriptor.createFromURL(imageSrc);
            result = imgDesc.createImage();
            mImageCache.put(key, result);
        }
        return result;
    }

    /**
     * The string must be a full URL; a bare path such as "resources/x.png" has no protocol, throws
     * MalformedURLException and yields null.
     */
    public Image createImage(@NotNull String imageSrc, int width, int height) {
        Image result;
        try {
            URL url = new URL(imageSrc);
            result = createImage(url, width, height);
        } catch (MalformedURLException e) {
            result = null;
        }
        return result;
    }

    public Image createImage(@NotNull URL imageSrc, int width, int height) {
        // For a 16x16 request the key is the URL followed by "^^width=16:height=16", apart from
        // the unscaled entry stored under the plain URL.
        final String key = createKey(imageSrc.toString(), width, height);
        final Image result;
        if (mImageCache.containsKey(key)) {
            result = mImageCache.get(key);
        } else {
            Image origImage = createImage(imageSrc);
            result = createScaledImage(origImage, width, height);
            mImageCache.put(key, result);
        }
        return result;
    }

    /**
     * Returns a new image the cache must dispose; the source image is only read.
     */
    private Image createScaledImage(Image origImage, int width, int height) {
        //Draw the original image, scaled, onto a blank image of the target size.
        ImageData origData = origImage.getImageData();
        // scaledTo only supplies image data with the target size and format; its pixels are then
        // replaced.
        ImageData data = origData.scaledTo(width, height);
        // A fresh array of the same length makes the canvas blank, so only the GC drawing below
        // puts pixels in it.
        data.data = new byte[data.data.length];
        Image scaledImage = new Image(Display.getDefault(), data);
        GC gc = new GC(scaledImage);
        gc.setAntialias(SWT.ON);
        gc.setInterpolation(SWT.HIGH);
        // Stretches the whole source rectangle into the full target size, e.g. a 32x32 source
        // drawn into 16x16, with antialiasing and high-quality interpolation.
        gc.drawImage(origImage, 0, 0, origImage.getBounds().width, origImage.getBounds().height, 0, 0, width, height);
        // The GC holds a native handle and must be released once drawing ends.
        gc.dispose();
        return scaledImage;
    }

    private static String createKey(URL url) {
        return url.toString();
    }


    private static String createKey(URL url, ImageDescriptor overlay, int location) {
        // Includes the location so the same overlay at two corners gives two separate entries.
        return String.format(CySharedResources.verbatim("%1$s^^overlay=%2$s:location=%3$s"), url, overlay.toString(),
                Integer.toString(location));
    }

    private static String createKey(String url, int width, int height) {
        return String.format(CySharedResources.verbatim("%1$s^^width=%2$s:height=%3$s"), url,
                Integer.toString(width), Integer.toString(height));
    }

    /**
     * Two RGB values with equal components give the same string, so they share one Color.
     */
    private static String createKey(RGB rgb) {return rgb.toString(); }
    // endregion


    // region Overlay Support

    public Image createImageWithErrorOverlay(@NotNull URL imageSrc) {
        // Uses the workbench's shared error decoration descriptor at the bottom-left corner.
        return createImageWithOverlay(imageSrc, PlatformUI.getWorkbench().getSharedImages()
                                                        .getImageDescriptor(ISharedImages.IMG_DEC_FIELD_ERROR),
                IDecoration.BOTTOM_LEFT);
    }

    public Image createImageWithWarningOverlay(@NotNull URL imageSrc) {
        return createImageWithOverlay(imageSrc, PlatformUI.getWorkbench().getSharedImages()
                                                        .getImageDescriptor(ISharedImages.IMG_DEC_FIELD_WARNING),
                IDecoration.BOTTOM_LEFT);
    }

    public Image createImageWithInfoOverlay(@NotNull URL imageSrc) {
        // The bundled info icon is loaded beside this class and scaled to OVERLAY_SIZE through the
        // cache, which then owns the overlay image too.
        Image info = createImage(CyResourcesCache.class.getResource(IMAGE_DEC_FIELD_INFO), OVERLAY_SIZE, OVERLAY_SIZE);
        ImageDescriptor desc = ImageDescriptor.createFromImage(info);
        return createImageWithOverlay(imageSrc, desc, IDecoration.BOTTOM_LEFT);
    }

    public Image createImageWithOverlay(@NotNull URL imageSrc, @NotNull URL overlay, int location, int overlayWidth,
                                        int overlayHeight) {
        // The overlay is scaled through the cache first, so it is cached and owned here as well.
        Image overlayImage = createImage(overlay, overlayWidth, overlayHeight);
        ImageDescriptor desc = ImageDescriptor.createFromImage(overlayImage);
        return createImageWithOverlay(imageSrc, desc, location);
    }

    /**
     * Combines the cached base image with the overlay; DecorationOverlayIcon creates a new image
     * that is cached under the URL, overlay and location key.
     */
    private Image createImageWithOverlay(@NotNull URL imageSrc, ImageDescriptor overlay, int location) {
        final String key = createKey(imageSrc, overlay, location);
        final Image result;
        if (mImageCache.containsKey(key)) {
            result = mImageCache.get(key);
        } else {
            Image baseImage = createImage(imageSrc);
            result = new DecorationOverlayIcon(baseImage, overlay, location).createImage();
            mImageCache.put(key, result);
        }
        return result;
    }
    // endregion
}
