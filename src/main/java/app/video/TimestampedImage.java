/*
 * Adapts an ImageSource to ImageInfo by forwarding the image and timestamp reads to the source on
 * every call, without keeping a copy of either.
 */
package app.video;

import app.dispatch.ImageInfo;
import capture.ImageHandle;
import capture.ImageSource;

public final class TimestampedImage implements ImageInfo {
  public final ImageSource source;

  @Override // app.dispatch.ImageInfo
  public final ImageHandle getImage() {
    return source.getImage();
  }

  @Override // app.dispatch.ImageInfo
  public final long getTimestamp() {
    return source.getTimestamp();
  }

  public TimestampedImage(ImageSource source) {
    this.source = source;
  }
}
