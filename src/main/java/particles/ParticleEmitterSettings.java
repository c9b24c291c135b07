package particles;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import com.badlogic.gdx.graphics.g3d.particles.ParticleControllerComponent;

public abstract class ParticleEmitterSettings extends ParticleControllerComponent implements Json.Serializable {
    public int minParticleCount;
    public int maxParticleCount = 4;

    @Override
    public void read(Json json, JsonValue jsonData) {
        // Both counts are overwritten from the JSON on every load, so the default of 4 only holds
        // before loading.
        this.minParticleCount = json.readValue("minParticleCount", int.class, jsonData).intValue();
        this.maxParticleCount = json.readValue("maxParticleCount", int.class, jsonData).intValue();
    }
}
