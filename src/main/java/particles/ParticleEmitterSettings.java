package particles;

import config.LoginListener;
import config.LoadContext;

import core.ConfigBase;

public abstract class ParticleEmitterSettings extends ConfigBase implements LoginListener.SettingsLoader {
    public int minParticleCount;
    public int maxParticleCount = 4;

    @Override
    public void loadSettings(LoginListener settings, LoadContext context) {
        // Both counts are overwritten from settings on every load, so the default of 4 only holds
        // before loading.
        this.minParticleCount = settings.read("minParticleCount", int.class, context).intValue();
        this.maxParticleCount = settings.read("maxParticleCount", int.class, context).intValue();
    }
}
