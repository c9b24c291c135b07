package callbacks;

import com.badlogic.gdx.assets.AssetManager;

import com.badlogic.gdx.graphics.g3d.particles.ResourceData;

/**
 * Single-method interface, so it can be implemented with a lambda; the type parameter T is unused
 * by invoke.
 */
public interface ParticleCallback<T> {
    /**
     * Invokes this callback with the given asset manager and resource data.
     * 
     * @param assetManager
     *            The asset manager to pass to the callback.
     * @param resourceData
     *            The resource data to pass to the callback.
     */
    public void invoke(AssetManager assetManager, ResourceData resourceData);
}
