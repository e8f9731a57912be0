// Stand-in for net.minecraft.client.CameraType (Minecraft), not shipped: the three perspectives.
package net.minecraft.client;

/**
 * Lacks Minecraft's cycle() to the next perspective.
 */
public enum CameraType {
    FIRST_PERSON(true, false), THIRD_PERSON_BACK(false, false), THIRD_PERSON_FRONT(false, true);

    private final boolean firstPerson;
    private final boolean mirrored;

    CameraType(boolean firstPerson, boolean mirrored) { this.firstPerson = firstPerson; this.mirrored = mirrored; }

    public boolean isFirstPerson() { return firstPerson; }
    public boolean isMirrored() { return mirrored; }
}
