package emitters;

import com.badlogic.gdx.graphics.g3d.particles.ParticleControllerComponent;

/**
 * Adds no members; subclasses get all state and behavior from ParticleControllerComponent.
 */
public abstract class EmitterBase extends ParticleControllerComponent {
}
