/*
 * Frees surface resources when a frame value arrives, with the kind set at construction deciding
 * how owner and target are cast. Kind 0 releases a Surface and its SurfaceTexture. Any other kind
 * closes an ImageReader, removes its Surface from the owner's map and, if an entry was found,
 * tears down the owner's texture and output and releases that Surface.
 */
package app.video;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.dispatch.FrameData;
import app.dispatch.FrameInfo;
import callbacks.ImageReader;
import callbacks.SurfaceConfig;
import callbacks.SurfaceOwner;
import functional.Consumer2;
import holder.SurfaceHolderOwner;
import util.SurfaceUtils;

public final class SurfaceReleaseAction implements Consumer2 {

  /**
   * 0 expects a Surface and a SurfaceTexture, 1 expects a SurfaceOwner, and any other value
   * expects a SurfaceHolderOwner; a mismatch throws ClassCastException at the casts in accept.
   */
  public final int kind;
  public final Object owner;
  public final Object target;

  // Releases the surfaces tied to the target once the callback fires.
  @Override
  public final void accept(Object obj) {
    switch (this.kind) {
      case 0:
        Surface surfaceAndroidifyPart = (Surface) this.owner;
        SurfaceTexture surfaceTextureAndroidifyPart = (SurfaceTexture) this.target;
        FrameData frameReaderDecoderPart = (FrameData) obj;
        surfaceAndroidifyPart.release();
        surfaceTextureAndroidifyPart.release();
        break;
      case 1:
        SurfaceOwner surfaceOwner = (SurfaceOwner) this.owner;
        ImageReader imageReaderDecoderPart = (ImageReader) this.target;
        FrameInfo frameInfo = (FrameInfo) obj;
        // The reader is closed before the map lookup, so it is closed even when no Surface was
        // registered for it.
        imageReaderDecoderPart.close();
        Surface surface = (Surface) surfaceOwner.surfaces.remove(imageReaderDecoderPart);
        // A null result means the reader had no entry, so the shared config is left alone; for the
        // same reason, a second call for the same reader skips the teardown.
        if (surface != null) {
          SurfaceConfig surfaceConfig = surfaceOwner.config;
          SurfaceUtils.disconnect(surfaceConfig.texture, true);
          SurfaceUtils.abandon(surfaceConfig.output);
          surfaceConfig.release(surface, true);
          break;
        }
        break;
      default:
        SurfaceHolderOwner surfaceHolderOwner = (SurfaceHolderOwner) this.owner;
        ImageReader imageReader = (ImageReader) this.target;
        FrameInfo frameInfo2 = (FrameInfo) obj;
        imageReader.close();
        Surface surface2 = (Surface) surfaceHolderOwner.surfaces.remove(imageReader);
        if (surface2 != null) {
          SurfaceConfig surfaceConfig2 = surfaceHolderOwner.config;
          SurfaceUtils.disconnect(surfaceConfig2.texture, true);
          SurfaceUtils.abandon(surfaceConfig2.output);
          surfaceConfig2.release(surface2, true);
          break;
        }
        break;
    }
  }

  public SurfaceReleaseAction(int kind, Object owner, Object target) {
    this.kind = kind;
    this.owner = owner;
    this.target = target;
  }
}
