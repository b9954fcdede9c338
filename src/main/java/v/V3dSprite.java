package v;

public class V3dSprite extends Vsprite {
    /**
     * Keeps bits 7 to 14, so an angle becomes a multiple of 128 in 0..32640; e.g. 0x8085 becomes
     * 0x0080.
     */
    static final int ANGLEMASK = 0x7f80;
    /**
     * Matches the lowest bit ANGLEMASK keeps.
     */
    static final int ANGLESHIFT = 7;
    int m_heading;		// heading rotation
    int m_bank;			// bank angle
    int m_pitch;		// pitch angle
    int m_cz;			// z-position
    static V3dView m_v3d;
    static Vsprite m_sprite; // general purpose temporary

    @Override
    protected void draw(int[] rgb, int width, int height,
                        int x, int y, int x2, int y2) {
    }

    @Override
    void renderChangeDetect(int x, int y, int scale) {
        Vmat m = V3dSprite.m_sprite;
        m.identity();
        // Bank, then pitch, then heading; another order gives a different matrix and checksum.
        m.rotateZ(m_bank);
        m.rotateX(m_pitch);
        m.rotateY(m_heading);

        int csum = m.checksumMatrix();
        // m_csum changes only when the rotation matrix does.
        if (csum != m_csum) {
            m_csum = csum;
        }
    }

    /** set the 3D transform
     *
     * The set function will set the transform according to
     * the passed parameter values. Angles are masked with ANGLEMASK.
     *
     * @param hdg sprite heading angle
     * @param bnk sprite bank angle
     * @param p   sprite pitch angle
     * @param dist sprite z-position
     */
    void set(int hdg, int bnk, int p, int dist) {
        m_heading = hdg & ANGLEMASK;
        m_bank = bnk & ANGLEMASK;
        m_pitch = p & ANGLEMASK;
        m_cz = dist;
    }


};
