// Stand-in for net.minecraft.world.scores.PlayerTeam (Minecraft), not shipped: a team; entities on one team are allies.
package net.minecraft.world.scores;

public class PlayerTeam {}
