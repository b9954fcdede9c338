package app;

import v.V3dModel;
import v.V3dView;
import v.Vector;
import v.Vilib;
import v.Vmat;
import v.Vmenu;
import v.Vphob;
import v.VpolyTerrain;
import v.Vsprite;

public class Tank extends Vphob {
    static final int WHEELT = 0x4;

    static final int TANKL = 0x2AAA0;
    static final int TANKW = 0x1D54E;
    static final int TANKH = 0x1AAA4;
    static final int TANKSZ = 0x10;
    static final int TANKSD = 0x4;
    static final int TANKSB = 0x2;

    static final int GROUND_SNAP = 0x38e;
    static final int TILT = 0x2000;
    static final int TILTMAX = 0x4000;

    static final int INIT_FUEL = 0xA0000;
    static final int INIT_ROUNDS = 20;
    static final int INIT_DAMAGE = 40;
    static final int MAX_DAMAGE = 50;

    static final int SPEEDMAX = 0x4FFEC;

    static final int SPEEDMAXR = 0x35548;
    static final int FIREWAIT = 10000;
    static final int MUZZLE_MULTIPLIER = 20;
    static final int FIREDIST = 10 * TANKH;

    static final int PITCH_UP = -0x5b0;
    static final int PITCH_DOWN = 0x38e;

    // enemy A.I. stuff
    static int m_dir;
    boolean m_menu;
    int m_holdTime;
    boolean m_aim;
    boolean m_brake;
    static int m_enemyCount;
    int m_rounds;
    int m_goalx;
    int m_goalz;
    int m_timer;                    // Timer.
    boolean m_obstacle;
    int m_fuel;
    Tank m_enemy;
    int m_gunR, m_gunLength, m_gunY;
    int m_fireDist;
    V3dView m_vp;
    static final boolean ELOOK = false;

    int m_damage, m_damageMax;
    Vsprite m_turret, m_gun;
    int m_tiltx, m_tilty;
    char m_key;
    int m_vel;
    int m_odometer; // distance travelled

    Vsprite add3d(String s, int scale) {
        Vsprite p = new Vsprite();
        V3dModel m = V3dModel.lookupModel(s);
        p.m_3dmodel = m;
        if(!m.m_scaled) m.scale(scale);
        p.m_wx = m.m_wx;
        p.m_wy = m.m_wy;
        p.m_wz = m.m_wz;
        add(p);
        return p;
    }

    final boolean anybodyLooking() {
        int x, y;
        if(m_enemy == null) {
            return ELOOK || true;
        }
        if(m_wx < 0 || m_wx >= 0x1000000 || m_wz < 0 || m_wz >= 0x1000000) {
            return false;
        }
        Vsprite p = m_turret;
        if(p == null) {
            p = m_child;
        }
        if(m_vp.visible(p) == false) {
            return false;
        }
        x = p.m_sx0 + p.m_sx1 >> 1;
        y = p.m_sy0 + p.m_sy1 >> 1;
        int i = m_vp.m_width * y + x;
        if(i < 0 || i >= m_vp.m_rgb.length) {
            return false;
        }
        int z1 = (m_vp.m_rgb[i] >> 24) & 0xff;
        if((p.m_sz - (z1 << 15)) < 0xfffc) {
            return true;
        }
        return false;
    }

    @Override
    public int collisionCheckObject(Vphob p, int t) {
        if(p.m_radius == 0xaaa) {
            if(fran() < TILTMAX) {
                m_heading += 0xb6;
            } else {
                m_heading -= 0xb6;
            }
            if(p.m_id == 1 || m_enemy == null) {
                m_damage++;
            }
            if(m_damage >= m_damageMax) {
                p.m_scalemax = Integer.MAX_VALUE;
                p.m_scale += (p.m_scale >> 1);
            }
            sound("hit");
            return t;
        }
        int dy = m_wy - p.m_wy;
        if(dy < -m_radius || dy > m_radius) {
            return t;
        }
        Vector v = m_v;
        v.set(m_velocity);
        v.sub(p.m_velocity);
        m_collisionNormal.set(m_wx - p.m_wx, dy >> 2, m_wz - p.m_wz);
        m_collisionNormal.normalize();
        int vrn = v.dotProduct(m_collisionNormal);
        if(vrn >= 0) {
            return t;
        }
        int cfr = 0x8000;    // Coefficient of friction.
        int j = -fmul(0x8000 + cfr, vrn) >> 1;
        v.set(m_collisionNormal);
        v.multiply(j);
        m_velocity.add(v);
        p.m_velocity.sub(v);
        m_obstacle = true;
        if(p == m_enemy || m_enemy == null) {
            soundBkg("collide", 1000);
        }
        return t;
    }

    private final void fireShell() {
        V3dView vp = m_vp;
        Shell ps = Shell.create();
        ps.m_origin = this;
        ps.m_vp = vp;
        if(m_enemy == null) {
            ps.m_id = 1;
        } else {
            ps.m_id = 0;
        }
        Flash p = Flash.create();
        Vsprite barrel = m_gun;

        Vector v = vp.m_tv;
        v.set(0, 0, m_gunLength);
        Vmat m = vp.m_mt;
        m.set(barrel);
        m.multiply(this);
        m.rotate(v);

        int trajx = v.m_x;
        int trajy = v.m_y;
        int trajz = v.m_z;

        m.set(this);
        v.set(0, m_gunY, 0);
        m.rotate(v);
        p.setWxyz(m_wx + v.m_x + trajx, m_wy + v.m_y + trajy, m_wz + v.m_z + trajz);
        ps.setScale(0x200);
        ps.setVelocity(trajx * MUZZLE_MULTIPLIER, trajy * MUZZLE_MULTIPLIER, trajz * MUZZLE_MULTIPLIER);
        ps.setWxyz(p.getWx(), p.getWy(), p.getWz());
        ps.setImage(m_lib, 17);

        vp.m_physics.add(ps);
        ps.m_mt = new Vmat();
        vp.add(ps);
        p.setImage(m_lib, 17);
        vp.add(p);
        vp.m_physics.add(p);
    }

    final void init(V3dView vp, Vilib lib, String modname, int scale, int x, int z, int len, int y, int r, int damageMax) {
        m_vp = vp;
        m_lib = lib;
        m_gunLength = len;
        m_gunR = r;
        m_gunY = y;
        m_obstacle = false;
        if (modname.equals("truck")) {
            add3d("atruck", scale);
        } else if (modname.equals("t34")) {
            m_turret = add3d("Turret2", scale);
            m_gun = add3d("Gun2", scale);
            add3d("T34_Tank", scale);
            add3d("TRACK2", scale);
        } else if (modname.equals("tiger")) {
            m_turret = add3d("Turret", scale);
            m_gun = add3d("gun_ti", scale);
            add3d("Tiger_Tank", scale);
        } else if (modname.equals("Sherman")) {
            m_turret = add3d("turret_sh", scale);
            m_gun = add3d("gun_sh", scale);
            add3d("body_sh", scale);
            add3d("tracks_sh", scale);
        }
        m_gravity = -0x57D9A;
        m_radius = TANKH;
        m_damageMax = damageMax;
        if (damageMax == MAX_DAMAGE) {
            m_damage = INIT_DAMAGE;
        }
        m_wx = x;
        m_wy = 0;
        m_wz = z;
    }

    boolean obstacleCheck(int heading) {
        VpolyTerrain g = m_ground.m_contour;
        int fx = m_wx + fsin(heading) * 7;
        int fz = m_wz - fcos(heading) * 7;
        if(g.getTexture(fx, fz) == m_water) {
            return true;
        }
        if(anybodyLooking()) {
            if(m_pitch < -0x71c) {
                return true;
            }
            if((g.getHeightFast(fx, fz) - g.getHeightFast(m_wx, m_wz)) > TANKH) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void poststep() {
        VpolyTerrain t = m_ground.m_contour;
        identity();
        rotateZ(m_bank);
        rotateX(m_pitch);
        rotateY(m_heading);
        translate(m_wx, m_wy, m_wz);
        Vector v = m_v;

        int x = TANKW >> 1;
        int z = TANKL >> 1;

        // This is the conventional model:
        //
        //    ________________________________
        //    |o              !              o|
        //    |               !               |
        //    |               !               |
        //    |               !               |
        //    |o              !              o|
        //    --------------------------------
        //
        // The o's are on the ground, and the ! shows the center of mass.

        int y0;
        int y1;
        int y2;
        int y3;
        int inair = 0;
        int inwater = 0;

        v.set(-x, 0, -z);
        transform(v);
        y0 = t.getHeight(v.m_x, v.m_z);
        if((y0 + GROUND_SNAP) <= v.m_y) {
            y0 = v.m_y;
            inair++;
        } else if (t.getTexture(v.m_x, v.m_z) == m_water) {
            y0 = v.m_y;
            inair++;
            inwater++;
        }
        v.set(x, 0, -z);
        transform(v);
        y1 = t.getHeight(v.m_x, v.m_z);
        if ((y1 + GROUND_SNAP) <= v.m_y) {
            y1 = v.m_y;
            inair++;
        } else if (t.getTexture(v.m_x, v.m_z) == m_water) {
            y1 = v.m_y;
            inair++;
            inwater++;
        }
        v.set(-x, 0, z);
        transform(v);
        y2 = t.getHeight(v.m_x, v.m_z);
        if ((y2 + GROUND_SNAP) <= v.m_y) {
            y2 = v.m_y;
            inair++;
        } else if (t.getTexture(v.m_x, v.m_z) == m_water) {
            y2 = v.m_y;
            inair++;
            inwater++;
        }
        v.set(x, 0, z);
        transform(v);
        y3 = t.getHeight(v.m_x, v.m_z);
        if ((y3 + GROUND_SNAP) <= v.m_y) {
            y3 = v.m_y;
            inair++;
        } else if (t.getTexture(v.m_x, v.m_z) == m_water) {
            y3 = v.m_y;
            inair++;
            inwater++;
        }

        if (inwater != 0) {
            m_gravity = -0x15f66;
        } else {
            m_gravity = -0x57d9a;
        }

        if (m_vel != 0 || inair >= 2) {
            int bank = fatanh(y0 - y1, TANKW);
            int pitch = -fatanh(y0 - y2, TANKL);
            if (m_vp.visible(this)) {
                bank += fatanh(y2 - y3, TANKW);
                pitch -= fatanh(y1 - y3, TANKL);
                bank >>= 1;
                pitch >>= 1;
            }
            if (bank > -6370 && bank < 6370) {
                m_bank = bank;
            }
            if (pitch > -6370 && pitch < 6370) {
                m_pitch = pitch;
            }
        }
        if (inair < 4) {
            m_wy = ((y1 + y2) >> 1);
            if(inair <= 1) {
                m_velocity.m_y = 0;
            }
        }
        m_groundContacts = 4 - inair;
        identity();
        rotateZ(m_bank);
        rotateX(m_pitch);
        rotateY(m_heading);
        if(m_gun != null) {
            if(m_gunR != 0) {
                m_gun.identity();
                m_gun.rotateX(m_gun.m_pitch);
                m_gun.translate(0, 0, -m_gunR);
                m_gun.rotateY(m_turret.m_heading);
                m_gun.translate(0, 0,  m_gunR);
            } else {
                m_gun.identity();
                m_gun.rotateX(m_gun.m_pitch);
                m_gun.rotateY(m_turret.m_heading);
            }
        }
        if(m_turret != null) {
            m_turret.identity();
            m_turret.rotateY(m_turret.m_heading);
        }
    }

    @Override
    public boolean prestep(int t) {
        Vmat m = m_mt;
        if(m == null) {
            m_mt = new Vmat();
            m = m_mt;
        }

        V3dView vp = m_vp;
        {   //move code
            int d = fmul(m_speed, t);
            m_odometer += d;
            m_fuel -= d >> 7;
            if (m_fuel < 0) {
                m_fuel = 0;
            }
        }

        int i = t >> 5;
        m_timer += i;
        if ( i > 125) {
            i = 125;
        }
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        boolean fire = false;
        boolean aim = m_aim;
        Tank p = m_enemy;
        boolean wheel = false;
        if(p == null) {
            if (!m_menu || Vmenu.m_mouse) {
                wheel = true;
            }
            if (m_damage >= MAX_DAMAGE || m_wy < -TANKH) {
                off();
                return false;
            }
            if (m_key != 0) {
                m_holdTime = 0;
            }
            switch (m_key) {
            case 0:
                if (m_menu) {
                    left = vp.keyDown('\u0001') || vp.keyDown('4');
                    right = vp.keyDown('\u0002') || vp.keyDown('6');
                    up = vp.keyDown('2');
                    down = vp.keyDown('8');
                } else {
                    left = vp.keyDown('\u0001') || vp.keyDown('4');
                    right = vp.keyDown('\u0002') || vp.keyDown('6');
                    if (vp.keyDown('1')) {
                        aim = true;
                        up = true;
                    } else {
                        up = vp.keyDown('\u0003') || vp.keyDown('2');
                    }
                    if (vp.keyDown('7')) {
                        aim = true;
                        down = true;
                    } else {
                        boolean dn = vp.keyDown('\u0004') || vp.keyDown('8');
                        if (dn == true) {
                            if (aim == true || m_brake == false) {
                                down = true;
                            }
                        } else {
                            m_brake = false;
                        }
                    }
                }
                break;

            case '1':
                aim = true;
            case '\u0003':
            case '2':
                if (aim) {
                    soundBkg("turret2", 500);
                } else if (m_vel < (SPEEDMAX >> 1)) {
                    soundBkg("motor", 1200);
                }
                up = true;
                break;

            case '7':
                aim = true;
            case '\u0004':
            case '8':
                if (aim) {
                    soundBkg("turret2", 500);
                }
                down = true;
                break;

            case '\u0002':
            case '6':
                if (aim) {
                    soundBkg("turret2", 500);
                }
                right = true;
                break;

            case '\u0001':
            case '4':
                if (aim) {
                    soundBkg("turret2", 500);
                }
                left = true;
                break;

            case '\u0005':
            case ' ':
            case '5':
            case '\n':
                if (m_timer > 800) {
                    m_rounds--;
                    m_timer = 0;
                    if (m_rounds >= 0) {
                        fire = true;
                    } else if (m_rounds < 0) {
                        sound("stinger5");
                    }
                }
                break;
        }
        } else {
            boolean explode = false;
            if(m_damage >= m_damageMax) {
                explode = true;
            }
            if(explode == true || m_wy < -TANKH) {
                if(explode) {
                    sound("stinger");
                    if(m_enemyCount > 0) {
                        m_enemyCount--;
                    }
                }
                off();
                if(m_enemyCount == 0) {
                    return false;
                }
                m_timer = -franRange(1000, 5000);
                m_damage = -1;
            }
            if(m_damage == -1) {
                m_wx = Integer.MAX_VALUE;
                m_wy = Integer.MAX_VALUE;
                m_wz = Integer.MAX_VALUE;
                if(m_timer < 0) {
                    return true;
                }
                redeploy();

                if(m_enemyCount <= 2 && m_damage == 0) {
                    m_damage = -1;
                    m_wx = Integer.MAX_VALUE;
                    m_wy = Integer.MAX_VALUE;
                    m_wz = Integer.MAX_VALUE;
                    return true;
                }
                vp.add(this);
            }

            int dx = p.m_wx - m_wx;
            int dz = m_wz -p.m_wz;
            int dist = fdist(dx, dz);
            int h = fatan3(dx, dz, dist);
            boolean vis = vp.visible(this);
            int range;
            if (p.m_vel == 0) {
                range = 0x600000;
            } else {
                range = FIREDIST;
            }
            if (!vis && dist > range) {
                int ph = p.m_heading;
                if (p.m_aim) {
                    ph += p.m_turret.m_heading;
                }
                ph -= (h + 0x4000);
                ph &= 0x7fff;
                if (ph < 0x6000 && ph > 0x2000) {
                    redeploy();
// Compute heading using new position.
                    dx = p.m_wx - m_wx;
                    dz = m_wz - p.m_wz;
                    dist = fdist(dx, dz);
                    h = fatan3(dx, dz, dist);
                }
            }
            boolean flee = false;
            if (m_timer < FIREWAIT) {
                flee = true;
            }
            boolean obstacle = obstacleCheck(m_heading);
            if (m_obstacle == true) {
                m_timer = 0;
                flee = true;
                m_obstacle = false;
                obstacle = true;
            }
            if (obstacle && flee) {
                m_vel = 0;
                h = fatan2(m_goalx - m_wx, m_wz - m_goalz) - m_heading &0x7fff;
                if (h > 0x7c72 || h < 0x38e) {
                    ranPosition(0x3ffc);
                }
            }
             boolean tilt = false;
            if (flee) {
                aim = false;
                if (m_timer > 200 && obstacle == false && m_vel < SPEEDMAXR) {
                    up = true;     // Three-point... no!  Forget that... flee!!!
                }
                h = fatan2(m_goalx - m_wx, m_wz - m_goalz) - m_heading;
            } else {
                if (dist < m_fireDist || obstacle) {
                    aim = true;
                } else {
                    aim = false;
                }
                if (aim) {
                    int ht = m_ground.m_contour.getHeightFast((m_wx + p.m_wx) >> 1,
                                                              (m_wz + p.m_wz) >> 1);
                    if(ht > (m_wy + p.m_wy >> 1) + 21844) {
                        aim = false;
                        tilt = true;
                    } else if (m_pitch < -0x71c || m_pitch > 0x71c) {
                        aim = false;
                        tilt = true;
                    } else if (m_bank < -0x71c || m_bank > 0x71c) {
                        aim = false;
                        tilt = true;
                    }
                }
                if (aim && m_vel > 0) {
                    down = true;
                    aim = false;
                }
                if(aim) {
                    h -= (m_heading + m_turret.m_heading);
                } else {
                    h -= m_heading;
                }
            }
            if(h > 0x4000) {
                h -= 0x8000;
            } else if(h < -0x4000) {
                h += 0x8000;
            }
            int lim = 4;
            if(p.m_vel > (SPEEDMAX >> 1)) {
                lim = 91;
            }
            if(h < -lim) {
                int th = -h >> 2;
                if(th < i) {
                    i = th;
                }
                left = true;
            } else if(h > lim) {
                int th = h >> 2;
                if(th < i) {
                    i = th;
                }
                right = true;
            } else {
                if(aim == true) {
                    // aim low to compensate for trajectory drop
                    int dy = m_wy - p.m_wy + 0xFFFC;
                    int tsq = fdiv(dist, m_gunLength * MUZZLE_MULTIPLIER);
                    tsq = fmul(tsq, tsq);
                    int drop = fmul(-0x57d9a, tsq) >> 1;
                    dy += drop;
                    int pi = fatan2(dy, dist);
                    m.identity();
                    m.rotateX(m_gun.m_pitch);
                    m.rotateY(m_turret.m_heading);
                    m.rotateZ(m_bank);
                    m.rotateX(m_pitch);
                    m.rotateY(m_heading);

                    int g = m.m_32;
                    g = pi - fasin(g);
                    if (g > 0x5b && m_gun.m_pitch < PITCH_DOWN) {
                        down = true;
                    } else if (g < -0x5b && m_gun.m_pitch > PITCH_UP) {
                        up = true;
                    } else if (m_timer > 5000) {
                        if (m_gun.m_pitch < PITCH_DOWN &&
                            m_gun.m_pitch > PITCH_UP) {
                            fire = true;
                        } else {
                            fire = false;
                        }
                        m_timer = franRange(0, 5000);
                        ranPosition(0xaaa);
                    }
                } else if (down == false) {
                    if(tilt || m_vel < SPEEDMAXR) {
                        up = true;
                    }
                }
            }
        }

        if (aim) {
            // The turret and gun respond differently to mouse wheel changes
            boolean wx = wheel && vp.m_wheelx != 0;
            if(wx) {
                rotate(m_turret, vp.m_wheelx * (i << 2));
                vp.m_wheelx = 0;
            } else if (left) {
                rotate(m_turret, -i << 2);
            } else if (right) {
                rotate(m_turret, i << 2);
            }

            if(wheel && vp.m_wheely != 0) {
                m_gun.m_pitch += vp.m_wheely * (i << 1);
                vp.m_wheely = 0;
            } else if (up) {
                m_gun.m_pitch -= (i << 1);
            } else if (down) {
                m_gun.m_pitch += (i << 1);
            }

            if (m_gun.m_pitch < PITCH_UP) {
                m_gun.m_pitch = PITCH_UP;
            } else if (m_gun.m_pitch > PITCH_DOWN) {
                m_gun.m_pitch = PITCH_DOWN;
            }
        } else {
            // The turret and gun respond differently to mouse wheel changes
            boolean wx = wheel && vp.m_wheelx != 0;

            if (wx) {
                rotate(this, vp.m_wheelx * (i << 3));
                vp.m_wheelx = 0;
            } else if (left) {
                if (p == null) {
                    rotate(this, -i << 3);
                } else {
                    rotate(this, -i * 6);
                }
            } else if (right) {
                if (p == null) {
                    rotate(this, i << 3);
                } else {
                    rotate(this, i * 6);
                }
            }

            if (wheel && vp.m_wheely != 0) {
                int v = m_vel - vp.m_wheely * (i << 11);
                if (v < 0 && m_vel > 0) {
                    v = 0;
                } else if (v > SPEEDMAX) {
                    v = SPEEDMAX;
                } else if (v < -SPEEDMAX) {
                    v = -SPEEDMAX;
                }
                m_vel = v;
                vp.m_wheely = 0;
            } else if (up) {
                m_vel += (i << 11);
                if (m_vel > SPEEDMAX) {
                    m_vel = SPEEDMAX;
                }
            } else if (down) {
                int speed = m_vel - (i << 11);
                if (speed < 0 && m_vel > 0) {
                    m_vel = 0;
                    m_brake = true;
                } else {
                    if (speed < -SPEEDMAX) {
                        speed = -SPEEDMAX;
                    }
                    m_vel = speed;
                }
            }

            // If we aren't trying to move the turret or gun, calm it down
            if (aim == false) {
                if (m_gun.m_pitch != 0 && (m_vel >= SPEEDMAX || up)) {
                    m_gun.m_pitch = reduce(m_gun.m_pitch, i);
                }
                if (m_turret != null && m_turret.m_heading != 0) {
                    m_turret.m_heading = reduce(m_turret.m_heading, i);
                }
            }
        }
        if (m_vel < 0) {
            m_vel += i << 8;
            if (m_vel > 0) {
                m_vel = 0;
            }
        } else if (m_vel > 0) {
            m_vel -= i << 6;
            if (m_vel < 0) {
                m_vel = 0;
            }
        }

        int sin = fsin(m_heading);
        int cos = fcos(m_heading);

        if(m_groundContacts > 0) {
            int vel = m_vel;
            if (anybodyLooking()) {
                int pitch = m_pitch;
                if (vel < 0) {
                    pitch = -pitch;
                }
                int s = fsin(pitch);
                vel = fmul(vel, 0x8000 + s + (s >> 1));
                if (vel > 0 && s < -0x4000 && m_enemy == null) {
                    soundBkg("motor", 2000);
                }
            }
            m_velocity.set(fmul(sin, vel), m_velocity.m_y, fmul(-cos, vel));
        }
        if(fire) {
            fireShell();

            if(p == null) {
                vp.sound("shoot");
            } else {
                vp.soundBkg("shoot", 100);
            }
        }
        return true;
    }

    void ranPosition(int d) {
        Tank p = m_enemy;
        m_fireDist = franRange(FIREDIST, FIREDIST * 2);
        for(int tries = 0; tries < 100; tries++) {
            int h = m_ground.m_heading;
            int dh = franRange(-d, d);
            h += dh;
            int dist;
            if(dh > -0xaaa && dh < 0xaaa) {
                dist = 192;
            } else {
                dist = 66;
            }
            int x = p.m_wx;
            int z = p.m_wz;
            m_goalx = x + fsin(h) * dist;
            m_goalz = z - fcos(h) * dist;
            d = 0x3ffc;
            if((m_goalx < 0 && m_dir != 3) || (m_goalx >= 0x1000000 && m_dir != 1)) {
                continue;
            }
            if((m_goalz < 0 && m_dir != 0) || (m_goalz >= 0x1000000 && m_dir != 2)) {
                continue;
            }
            if(m_ground.m_contour.getTexture(m_goalx, m_goalz) == m_water) {
                continue;
            }
            int x1 = m_wx;
            int z1 = m_wz;
            if (x1 == 0 || x1 == Integer.MAX_VALUE) {
                return;
            }
            h = fatan2(m_goalx - x1, z1 - m_goalz);
            x1 += fsin(h) * 10;
            z1 -= fcos(h) * 10;
            if (m_ground.m_contour.getTexture(x1, z1) != m_water) {
                return;
            }
        }
    }

    void redeploy() {
        ranPosition(0xaaa);
        m_wx = m_goalx;
        m_wz = m_goalz;
        m_wy = m_ground.getHeight(m_wx, m_wz);
        if(m_wx < 0 || m_wx >= 0x1000000 || m_wz < 0 || m_wz > 0x1000000) {
            m_damage = m_damageMax - 1;
            m_radius = TANKH + (TANKH >> 2);
        } else {
            m_damage = 0;
            m_radius        = TANKH;
        }
        m_timer = FIREWAIT;
    }

    final int reduce(int x, int t) {
        int x1 = x - fmul(x, t << 5);
        return ((x1 < 0) != (x < 0)) ? 0 : x1;
    }

    final void rotate(Vsprite p, int rot) {
        int h = p.m_heading + rot;
        if(h > 0x4000) {
            h -= 0x8000;
        } else if(h < -0x4000) {
            h += 0x8000;
        }
        p.m_heading = h;
    }
}
