// Stand-in for the device's screen that ShotService captures (tests only; see the class comment).
package com.dalrinix.stubs;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.view.Display;
import android.view.Surface;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's screen, for tests: the consent token the system hands back after
 * the screen-capture dialog, and the screen itself, which draws frames into the Surface of the
 * VirtualDisplay that the app creates (this Robolectric shadow of VirtualDisplay keeps it).
 * Under legacy graphics a Surface keeps no pixels, so {@link Frame} hands each captured image
 * the screen's last frame as its one RGBA plane.
 */
@Implements(VirtualDisplay.class)
public class Screen {
  private static Surface surface;
  private static int frameColor;
  @RealObject private VirtualDisplay real;

  @Implementation
  protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface s) {
    surface = s;
    Shadow.invokeConstructor(VirtualDisplay.class, real, ClassParameter.from(DisplayManagerGlobal.class, global),
        ClassParameter.from(Display.class, display), ClassParameter.from(IVirtualDisplayCallback.class, token),
        ClassParameter.from(Surface.class, s));
  }

  @Resetter
  public static void reset() { surface = null; frameColor = 0; }

  /** What the consent dialog hands back on OK: a MediaProjection token that grants every call. */
  public static Intent consent() {
    Binder binder = new Binder();
    IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
        new Class<?>[] {IMediaProjection.class}, (p, method, args) -> {
          Class<?> type = method.getReturnType();
          if (method.getName().equals("asBinder")) return binder;
          if (type == boolean.class) return true;
          if (type == int.class) return method.getName().equals("applyVirtualDisplayFlags") ? args[0] : 0;
          return null;
        });
    binder.attachInterface(projection, IMediaProjection.class.getName());
    Intent data = new Intent();
    data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    return data;
  }

  /** Draws one frame of the given colour; false while no VirtualDisplay is showing the screen. */
  public static boolean draw(int color) {
    if (surface == null) return false;
    Canvas canvas = surface.lockCanvas(null);
    canvas.drawColor(color);
    frameColor = color;
    surface.unlockCanvasAndPost(canvas);
    return true;
  }

  /** Robolectric shadow of the ImageReader's image: its one plane holds the screen's last frame. */
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
      int width = image.getWidth(), height = image.getHeight();
      ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
      byte[] pixel = {(byte) Color.red(frameColor), (byte) Color.green(frameColor), (byte) Color.blue(frameColor),
          (byte) Color.alpha(frameColor)};
      while (rgba.hasRemaining()) rgba.put(pixel);
      rgba.rewind();
      Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
      // Always one plane, whatever numPlanes asks, and hardwareBufferFormat and usage are ignored;
      // the real ImageReader builds its planes from the image's native buffer, while here every
      // pixel is the colour draw last gave, in RGBA order at 4 bytes a pixel with rows of width
      // times 4 bytes.
      Object planes = Array.newInstance(planeClass, 1);
      Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass, ClassParameter.from(image.getClass(), image),
          ClassParameter.from(int.class, width * 4), ClassParameter.from(int.class, 4),
          ClassParameter.from(ByteBuffer.class, rgba)));
      return planes;
    }
  }
}
