// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** Carries the death message the host was given. */
public class DamageSource {
    private final String deathMessage;

    public DamageSource(String deathMessage) {
        this.deathMessage = deathMessage;
    }

    public Component getLocalizedDeathMessage(LivingEntity killed) {
        return Component.literal(deathMessage);
    }
}
