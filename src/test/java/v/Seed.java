package v;

// Makes the engine's random numbers repeat from run to run
public class Seed {
    public static void set(final long seed) {
        Vsprite.m_random.setSeed(seed);
    }
}
