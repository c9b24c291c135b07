package particles;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import com.badlogic.gdx.graphics.g3d.particles.ParticleControllerComponent;

public abstract class ParticleEmitterSettings extends ParticleControllerComponent implements Json.Serializable {
    public int minParticleCount;
    public int maxParticleCount = 4;

    @Override
    public void read(Json settings, JsonValue context) {
        // Both counts are overwritten from settings on every load, so the default of 4 only holds
        // before loading.
        this.minParticleCount = settings.readValue("minParticleCount", int.class, context).intValue();
        this.maxParticleCount = settings.readValue("maxParticleCount", int.class, context).intValue();
    }
}
