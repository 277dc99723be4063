package com.facebook.gl;

import com.facebook.infer.annotation.Nullsafe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Tracks if Textures are garbage collected.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class TextureTracker {
  /**
   * Used to save texture metadata for Texture that is created but not yet garbage collected.
   */
  private Map<TextureMetadata, WeakReference<Texture>> mActiveTextureMetadata = new HashMap<>();

  // The hashcodes of the {@link EGLCore}s that use this tracker.
  private List<Integer> mEGLCoresHashCodes = new ArrayList<>();

  /**
   * A context is identified only by its hashCode.
   */
  protected TextureTracker(@Nullable EGLCore eglCore) {
    if (eglCore != null) {
      mEGLCoresHashCodes.add(eglCore.hashCode());
    }
  }

  /**
   * Registers another context that uses this tracker.
   * @param eglCore the context to add.
   */
  public void addContext(EGLCore eglCore) {
    // Duplicates are kept, so a context added twice must be removed twice before the tracker
    // counts as unused.
    mEGLCoresHashCodes.add(eglCore.hashCode());
  }

  /**
   * Remove context when it is not used. Once no context is left, the tracked textures are cleared.
   * @param eglCore the context to remove.
   * @return true if no context uses this tracker anymore.
   */
  public boolean removeContext(EGLCore eglCore) {
    // Integer.valueOf selects remove(Object), removing one matching hash rather than the element
    // at that index.
    mEGLCoresHashCodes.remove(Integer.valueOf(eglCore.hashCode()));
    if (mEGLCoresHashCodes.isEmpty()) {
      // Forgets every tracked texture, including live ones.
      mActiveTextureMetadata.clear();
    }
    return mEGLCoresHashCodes.isEmpty();
  }

  /**
   * Tracks a newly created texture. The {@link WeakReference} to the {@link Texture}
   * object is saved in a {@link Map} with corresponding {@link TextureMetadata}.
   * @param texture The texture that has been created.
   */
  public synchronized void trackTextureCreate(Texture texture) {
    // A weak reference, so tracking never keeps a Texture from being collected.
    WeakReference<Texture> reference = new WeakReference<>(texture);
    this.trackTextureCreate(texture, reference);
  }

  /**
   * The notification of a texture being released. The texture's metadata and its
   * {@link WeakReference} are removed from the tracked textures.
   * @param texture The texture that is being released.
   */
  public synchronized void trackTextureReleased(Texture texture) {
    // Keyed by metaData identity, so this removes only this texture's entry.
    mActiveTextureMetadata.remove(texture.metaData);
  }

  /**
   * Gets the list of active {@link Texture}. An active {@link Texture} is the texture
   * that hasn't been GCed.
   */
  public synchronized List<Texture> getActiveTextures() {
    List<Texture> solidList = new ArrayList<>();

    // Collected textures are skipped, but their entries stay in the map.
    Iterator<WeakReference<Texture>> iterator = mActiveTextureMetadata.values().iterator();
    while (iterator.hasNext()) {
      WeakReference<Texture> currentRef = iterator.next();

      Texture actualTexture = currentRef.get();

      if (actualTexture != null) {
        solidList.add(actualTexture);
      }
    }
    return solidList;
  }

  /**
   * Gets the metadata of all tracked textures.
   */
  public synchronized List<TextureMetadata> getActiveTextureMetadata() {
    List<TextureMetadata> metadata = new ArrayList<>();
    metadata.addAll(this.mActiveTextureMetadata.keySet());
    return metadata;
  }

  /**
   * Gets the metadata of Texture that is garbage collected.
   */
  synchronized List<TextureMetadata> getLostTextureMetadata() {
    List<TextureMetadata> lostMetadata = new ArrayList<>();
    for (TextureMetadata metadata : mActiveTextureMetadata.keySet()) {
      WeakReference<Texture> currentRef = mActiveTextureMetadata.get(metadata);

      Texture actualTexture = currentRef.get();
      // A cleared reference means the Texture was collected before release() removed its entry.
      if (currentRef.isEnqueued() || actualTexture == null) {
        lostMetadata.add(metadata);
      }
    }
    return lostMetadata;
  }

  /**
   * Replaces any entry already stored under the same metaData.
   */
  synchronized void trackTextureCreate(Texture texture, WeakReference<Texture> reference) {
    mActiveTextureMetadata.put(texture.metaData, reference);
  }
}
