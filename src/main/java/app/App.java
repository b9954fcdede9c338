package app;

import v.V3dModel;
import v.V3dView;
import v.Vector;
import v.Vfont;
import v.Vilib;
import v.Vmat;
import v.Vmenu;
import v.Vphob;
import v.Vphysics;
import v.VpolyTerrain;
import v.Vsprite;
import v.Vswf;
import v.Vterrain;
import v.Vtext;

public class App extends V3dView
{
    static final int SKYTOP				= 0x005995;
    static final int SKYBOT				= 0x3399FF;
    static final byte[] m_map			= {
      0,0,0,0,0,0,0,0,0,0,0,6,7,8,9,9,
      0,0,0,0,0,0,0,0,0,0,6,0,7,8,-9,-10,
      0,0,0,0,0,0,0,0,0,0,5,6,-7,-8,9,9,
      0,0,0,0,0,2,2,2,3,4,5,-6,0,7,8,8,
      -10,0,0,4,-3,-2,-1,-2,-3,-4,-5,0,6,0,7,7,
      -9,0,5,-4,3,2,2,2,3,0,4,5,0,6,6,0,
      -8,-7,-5,0,4,3,3,3,0,0,4,0,5,0,0,6,
      7,6,-6,0,0,0,0,0,0,0,0,4,0,5,0,0,
      0,0,0,0,0,0,0,0,0,0,0,0,4,0,0,0,
      0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
      0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
      0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
      0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
    };

    static final int MAGIC				= 73;
    static final int MAPW				= 16;
    static final int MAPH				= 12;
    static final int MAPD				= 20;
    static final int TANKW				= 120142;
    static final int TANKL				= 174752;
    static final int TSH_SCALE			= 750;
    static final int TANK_SCALE			= 649;
    static final int T34_WIDTH			= 120142;
    static final int T34_LENGTH			= 174752;
    static final int T34_SCALE			= 561;
    static final int ACE_ALLIED			= 1;
    static final int ACE_GERMAN			= 2;
    static final int ACE_SOVIET			= 3;
    static final int PREFS_ACE			= 0;
    static final int PREFS_LEVEL		= 1;
    static final int PREFS_DIFFICULTY	= 2;
    static final int PREFS_ENEMIES		= 3;
    static final int PREFS_PIN			= 4;
    static final int PREFS_SOUND		= 5;
    static final int PREFS_KEY			= 6;
    static final int PREFS_DAMAGE		= 7;
    static final int PREFS_FUEL			= 8;
    static final int PREFS_ROUNDS		= 9;
    static final int PREFS_X			= 10;
    static final int PREFS_Z			= 11;
    static final int PREFS_N			= 12;
    static final int RADARINSET			= 0;
    static final int MUSICTIME			= 4350;

    static final int RADRAD				= 32;
    static final int CAMDIST			= 655320;
    static final int CAMDIST2			= 436880;
	static final int CAMHEIGHT			= 382270;
	static final int CAMHEIGHT2			= 262128;				// perspective lookat
    static final int CAMFAR				= 1638300;
    static final int SPINMAX			= 5460;
    static final int MENUCOLORBG		= 0x80606080;
    static final boolean SHOWTITLE		= true;
    static final int MAP_BERLIN_X		= 6;
    static final int MAP_BERLIN_Y		= 4;
    static final int MAP_MOSCOW_X		= 15;
    static final int MAP_MOSCOW_Y		= 1;
    static final int MAP_LONDON_X		= 0;
    static final int MAP_LONDON_Y		= 4;
    static final int MAP_START_X		= 11;
    static final int MAP_START_Y		= 3;

    boolean			m_applet;
    int				m_ace;
    int				m_level;
    int				m_difficulty;
    public String	m_fn;
    String			m_pin;
    int				m_keyTries;
    byte[]			m_prefs;
    boolean			m_touch;
    Vfont			m_font0;
    Tank			m_tank;
    Truck			m_truck;		// supplies
    Tank			m_tank2;
    Vmenu			m_menu;
    Vmenu			m_menuAim;
    Vsprite			m_overlay;
    boolean			m_menuShow; 	// menu and status overlay visible
    VpolyTerrain	m_overhead;
    Vterrain		m_terrain;
    Vsprite			m_ring;
    int				m_ringA;
    Vsprite			m_radar;
    int				m_radarTimer;
    int				m_mapx;
    int				m_mapy;
    Vsprite			m_maps;
    Vtext			m_oEnemy;
    Vtext			m_oFuel;
    Vtext			m_oRounds;
    Vtext			m_oArmor;

    void center(Vsprite p)
    {
        addCenter(p);
        if (p.m_sy < 0 && m_width >= p.m_width)
        	p.m_sy = 0;
        else if (p.m_sx < 0)   // wider than screen
        {
        	p.setScale((m_width<<15)/p.m_width);
        	p.setXy(0, 0);
        }
    }

    @Override
    public void destroy()
    {
    }

    void dim(Vsprite p)
    {
    	p.m_alpha -= m_tlast<<2;
        if (p.m_alpha < 0x4000)
        	p.m_alpha = 0x4000;
    }

    boolean eval()
    {
        return true;
    }

    void help()
    {
    	m_dragy = 0;
        Vtext pt = new Vtext();
        pt.setColor(MENUCOLORBG);
        int w = 228;
        if (w > m_width) w = m_width-12;
        pt.setWidthHeight(w, 0);
        pt.setFile(m_display, "help.txt");
        pt.setWidthHeight(w = 12+w, pt.getHeight());
        addCenter(pt);
        int xs = (pt.getX()>>15)+w-12;
        Vsprite close = new Vsprite(); close.setImage(m_lib, 35); close.setXyi(xs, 6);
        add(close);
        Vsprite up = new Vsprite(); up.setImage(m_lib, 40); up.setXyi(xs, 40+24);
        Vsprite down = new Vsprite(); down.setImage(m_lib, 34); down.setXyi(xs, m_height-10);
        int x = (m_width-w)<<14;
        int y = 0;
        pt.setXy(x, y);
        int fh0 = Vtext.getFontDefault().getHeight();
        int fh = (m_height/fh0-1)*fh0<<15;
        int h;
        while(isRunning() && !screenResize())
        {
        	if (y < 0)
        	{
        		if (!up.isLinked())
        			add(up);
        	}
        	else
        		up.off();
            h = (y>>15) + pt.getHeight();
            if (h > m_height)
            {
        		if (!down.isLinked())
            		add(down);
            }
            else
            	down.off();
            render();
            waitMs(64);
        	char key = keyGet();

			if (m_mousex != 0)
			{
				if (key == '\u0005')
				{
					boolean scroll = m_mousex > xs-24 && m_mousex < xs+32;
					if (scroll && up.isLinked() && m_mousey >= up.m_sy0 && m_mousey < up.m_sy1+24)
						key = '\u0003';
					else if (scroll && down.isLinked() && m_mousey > down.m_sy0-24 && m_mousey < down.m_sy1+24)
						key = '\u0004';
					else if (!scroll || m_mousey <= close.m_sy0-6 || m_mousey >= close.m_sy1+24)
						key = '\0';   // a pick on the close icon stays and exits
				}
				m_mousex = 0;   // don't handle this again
				if (key != '\0')
					m_dragy = 0;
			}

            if (key == '2' || key == '\u0003')
            {
            	if (y < 0)
            	{
            		if ((y += fh) > 0)
                        y = 0;
            	}
                pt.setXy(x, y);
            }
            else if (key == '8' || key == '\u0004')
            {
            	if (h > m_height)
            		y -= fh;
                pt.setXy(x, y);
            }
        	else if (m_dragy != 0)
        	{
                y += m_dragy<<15;
                int lim = (m_height-pt.getHeight())<<15;
                if (y > 0)
                    y = 0;
                else if (y < lim)
                    y = lim;
                pt.setXy(x, y);
                m_dragx = m_dragy = 0;
        	}
            else if (key == '\u0005' || key == '5' || key == ' ' || key == '\n'
            	|| key == '0' || key == '\u0006' || key == '\b')
            	 break;
        }
        remove(pt);
        close.off();
        up.off();
        down.off();
    }

    void gameOver()
    {
    	setColor(0xFF<<24);   // alpha
        Vsprite p = new Vsprite();
        p.setImage(m_lib, 43);
        center(p);
        if ((m_ace == ACE_GERMAN) != (m_mapx == MAP_BERLIN_X))
        {
            Vsprite q = new Vsprite();
            q.setImage(m_lib, 44);
            q.setXy(p.getX(), p.getY());
            q.setScale(p.getScale());
            add(q);
        }
        sound("music3");
        render();
        waitMs(500);
        waitKey(Integer.MAX_VALUE);
    	removeAll();
    	setColor(0);
		resetGame(0);   // go back to start
    }

    final void initLevel()
    {
        m_physics.removeAll(m_tank);
        initTerrain();
        Vterrain t = m_terrain;
        String except;
        int dir = 3;
        if (m_ace == ACE_GERMAN)
        {
            if (m_mapx > MAP_BERLIN_X)
            {
                dir = 1;
               	except = "shermam";
            }
            else
            	except = "t34";
        }
        else if (m_ace == ACE_ALLIED)
        {
            dir = 1;
            except = "t34";
        }
        else
           	except = "sherman";
        Tank.m_dir = dir;
        while (true)
        {
	        if (dir == 1)
	        {
	    		t.setWxyz(franRange(1343488, 7897088), 0, franRange(1343488, 15433728));
	    		t.setHeading(8192);
	        }
	        else
	        {
	    		t.setWxyz(franRange(8880128, 15433728), 0, franRange(1343488, 15433728));
	    		t.setHeading(-8192);
	        }
            int d = 32768;
            if (t.m_contour.getTexture(t.m_wx, t.m_wz) == m_water+2)
            {
                int slope = t.getHeight(t.m_wx, t.m_wz)-t.getHeight(t.m_wx+d, t.m_wz+d);
                if (slope > -10920 && slope < 10920)
                    break;
            }
        }
        t.m_D = m_D;
        add(t);
	    setWxyz(t.m_wx, t.m_wy, t.m_wz);
	    setHorizon(4096);
	    
        m_zmax = 6455296;
	    if (prefRead(PREFS_X) != 0)     // resume saved spot
	    	t.setWxyz(prefRead(PREFS_X)<<15, 0, prefRead(PREFS_Z)<<15);
	    else
	    {
	    	int tanks = 5-m_level;  // enemy count based on game level
	    	if (tanks < 0) tanks = -tanks;
	    	tanks += 5;
	        Tank.m_enemyCount = tanks + (m_difficulty*5);
	    }
	    menuGameShow();
        V3dModel.textureLoad(m_lib, except);
    }

    private final void initOnce()
    {
    	// touch menu square size
        int msquare = 0;
		if (Vmenu.m_mouse)
		{
			Vmenu.m_mouse = true;
			m_touch = true;
			if (m_width >= 176 && m_height >= 176)
			{
		        if (m_width >= 294 && m_height >= 294)
		            msquare = 72;
		        else
		        	msquare = 48;
			}
		}

    	// font
    	boolean f16 = false;
    	Vfont f;
    	m_font0 = f = new Vfont();
    	f.open(m_display, "f10.bin");
        if (m_height > 160 && m_width > 176)
        {
        	f = new Vfont();
        	String fnt;
            if (msquare != 0 && m_width >= 320 && m_height >= 320)
            {
            	f16 = true;
            	fnt = "f16.bin";
            }
            else
            	fnt = "f13.bin";
            if (!f.open(m_display, fnt))
            	error(fnt);
            if (f16)
            	f.m_tab += 4;
        }
        else
        {
        	f = m_font0;
            m_touch = false;
            msquare = 0;
        }
        Vtext.setFontDefault(f);
    	Vtext.setTextColorDefault(0xFFFFFFFF);
    	Vmenu.setColorDefault(MENUCOLORBG);
        
        Vsprite.m_inset = 2;
        m_lib = new Vilib(m_display, "app");
        // title screen
        Vsprite title = new Vsprite();
        title.setImage(m_lib, 50);
        center(title);
        render();
        waitMs(0);
        prefLoad();
        sound("music3");
        remove(title);
        m_lib.deletePicture(50);

        // main model sounds and textures
        m_physics = new Vphysics();
        V3dModel.init();
        V3dModel.open(m_display, "p3d", m_lib);
		m_tank = tankInit(m_ace, Tank.MAX_DAMAGE);
        m_tank.m_fuel = prefRead(PREFS_FUEL)<<15;
        m_tank.m_rounds = prefRead(PREFS_ROUNDS);
        m_tank.m_damage = prefRead(PREFS_DAMAGE);
        if (m_tank.m_damage >= Tank.MAX_DAMAGE)
        	m_tank.m_damage = 0;
        
        // terrain and overhead maps
        initTerrain0();
        // menus
        Vmenu m = new Vmenu();
        m_menu = m;
    	if (msquare != 0)
    	{
    		Vmenu.m_lib = m_lib;
    		m.m_square = msquare;
    		m.m_color = 0;
    		m.addTouch(48, 37); m.addTouch(50, 40); m.addTouch(51, 41);
    		m.addTouch(56, 34); m.addTouch(57, 33); m.addTouch(52, 36);
    		m.addTouch(54, 38); m.addTouch(53, 39);
    	}
		else
		{
            m.add("0 Menu");
            m.addIcon("2 Go", 40);
            m.addIcon("4 Left", 36);
            m.add("5 Fire");
            m.addIcon("6 Right", 38);
            m.addIcon("8 Back", 34);
            m.add("3 View");
            m.add("9 Aim");
            if (m_touch)
            	mend(m);
		}

        m = new Vmenu();
        m_menuAim = m;   // no forward
    	if (msquare != 0)
    	{
    		Vmenu.m_lib = m_lib;
    		m.m_square = msquare;
    		m.m_color = 0;
    		m.addTouch(48, 37); m.addTouch(50, 40); m.addTouch(51, 41);
    		m.addTouch(56, 34); m.addTouch(57, 35); m.addTouch(52, 36);
    		m.addTouch(54, 38); m.addTouch(53, 39);
    	}
		else
		{
            m.add("0 Menu");
            m.addIcon("2 Up", 40);
            m.addIcon("4 Left", 36);
            m.add("5 Fire");
            m.addIcon("6 Right", 38);
            m.addIcon("8 Down", 34);
            m.add("3 View");
            m.add("9 Drive");
            if (m_touch)
            	mend(m);
		}

        // status overlay
        Vsprite p = new Vsprite();
        m_overlay = p;
        p.setZ(-1000);
        p.setColor(MENUCOLORBG);
        m_oEnemy = p.addBottom("Enemy:\t", 2);
        m_oRounds = p.addBottom("Rounds:\t", 2);
        m_oFuel = p.addBottom("Fuel:\t", 2);
        m_oArmor = p.addBottom("Armor:\t", 2);

        m_menuShow = msquare != 0;   // show if touch squares
        waitMs(3000);
    }

    final void initTerrain()
    {
    	VpolyTerrain map = m_overhead;
    	if (map == null)
    	{
    		initTerrain0();
    		map = m_overhead;
    	}
    	int[] pc = map.m_color;
    	int tex0, pic;
    	if (m_mapx < MAP_BERLIN_X+4)
    	{
    		tex0 = 0;
    		m_menu.setDim(0x4000);
    		m_menuAim.setDim(0x4000);
    	}
    	else
    	{
    		tex0 = 10;
    		m_menu.setDim(0x6000);
    		m_menuAim.setDim(0x6000);
    	}
    	m_water = tex0;
    	pc[0] = pc[1];
		// pick a texture from which color channels are set
		for (int i = 0, n = map.m_colorn; i < n; i++)
		{
			int c = pc[i];
			int r = (c>>16)&0xff;
			int g = (c>>8)&0xff;
			int b = c&0xff;
			if (r == 0 && g == 0 && b != 0)
				pic = 0;
			else if (r == 0 && g != 0 && b != 0)
				pic = 1;
			else if (r == 0 && g != 0 && b == 0)
				pic = 2;
			else if (r != 0 && g == 0 && b != 0)
				pic = 3;
			else if (r != 0 && g == 0 && b == 0)
				pic = 4;
			else if (r != 0 && g != 0 && b == 0)
				pic = 6;
			else
				pic = 5;
			map.setTexture(i, m_lib, tex0+pic);
		}
		map.makeHeight();
        map.setZ(Integer.MAX_VALUE);
        if (m_terrain == null)
        	m_terrain = new Vterrain(getWidth(), getHeight(), true);
        Vterrain t = m_terrain;
		t.m_D = m_D;
        t.m_contour = map;
        t.m_lib = m_lib;
    	t.setHorizon(getHeight()>>3);
        t.m_wy = map.getHeight(0, 0)+CAMHEIGHT;
        t.setSkyGradient(SKYTOP, SKYBOT);
        t.setZ(Integer.MAX_VALUE);
        Vphob.m_ground = t;
    }

    final void initTerrain0()
    {
    	VpolyTerrain map = new VpolyTerrain();
    	m_overhead = map;
        Vswf swf = new Vswf();
        swf.make(m_display, map, "layout", 512, 512, 13007, 64, 0);
    }

    private final void lookAt()
    {
        Tank tank = m_tank;
        int h = tank.m_heading;
        int d = CAMDIST, ht = CAMHEIGHT;
        if (tank.m_parent == null)
        {
        	d += 163830;
        	h -= 1820;
        }
        else if (tank.m_aim)
        {
            h += m_tank.m_turret.m_heading;
            d = CAMDIST2;
            ht = CAMHEIGHT2;
        }
        d += d>>1;
        ht += ht>>1;
        
        m_terrain.setHeading(h);
        int dx = fmul(m_terrain.m_hsin, d);
        int dz = fmul(m_terrain.m_hcos, d);
        int y = tank.m_wy;
        if (y < 0)
        	y = ht;
        else
        	y += ht;
        m_terrain.setWxyz(tank.m_wx-dx, y, tank.m_wz+dz);
    	m_wx = m_terrain.m_wx;
        m_wy = m_terrain.m_wy;
        m_wz = m_terrain.m_wz;
        m_heading = -h;
        m_radarTimer = 0;   // force update
    }

    /** Set the text and center it horizontally within its parent's first child.
     */
    void mcenter(Vtext pt, String s)
    {
    	pt.setText(s);
    	Vsprite ps = pt.m_parent;
    	if (ps == null || (ps = ps.m_child) == null)
    		return;
    	pt.setXyi(((ps.m_width-pt.m_width)>>1), pt.m_sy>>15);
    }

    /** Rebuild the menu items as touch buttons on background images.
     */
    void mend(Vmenu m)
    {
        Vsprite selected = m.getSelected();
        Vsprite p = m.m_child;
        m.m_child = null;
        m.m_color = 0;   // remove background border
    	int pic;
    	int yadjust0 = 0;
    	if (m.m_width <= 50)
    		pic = 9;
    	else
    	{
            if (m_width >= 320 && m_height >= 320)
            	pic = 8;
            else
            {
            	pic = 7;
            	yadjust0 = 2;
            }
    	}
        int h = m_height;
        int wi = m_width;
        if (h > wi)
        	h = wi;
        int vscale = (h<<15)/m.m_height;
        if (vscale > 98304)
        	vscale = 98304;
        int y, w;
        Vsprite q;
        while (p != null)
        {
            Vsprite root = new Vsprite();
            root.m_id = p.m_id;
            m.addTail(root);
            if (p == selected)
            {
            	selected = null;   // once
                m.m_selected = root;
            }
            q = new Vsprite();
            q.setImage(m_lib, pic);
            m.m_width = root.m_width = w = q.m_width;
            root.m_height = q.m_height;
            y = fmul(vscale, p.m_sy);
            root.setXy(0, y);
            m.m_height = y = (y>>15)+q.m_height;
            Vsprite next = p.m_sibling;
            int img = p.m_libi;
            int yadjust = 0;
            if (img != -1)
            {
            	int alpha = p.m_alpha;
                p.off();
                int id = p.m_id;
                p = new Vsprite();
                p.m_id = id;
                p.setImage(m_lib, img);
                p.m_alpha = alpha;
            }
            else
            	yadjust = yadjust0;
            p.setXyi(((w-p.m_width)>>1), ((q.m_height-p.m_height+1)>>1)+yadjust);
            q.setZ(1);
            root.add(q);
            p.m_parent = null;
            root.add(p);
            p = next;
        }
    }

    //--------------A P P   S P E C I F I C ----------------
    
    boolean mapScreen(boolean menu)
    {
        boolean restart = false;
    	removeAll();
    	setColor(0xFF<<24);   // alpha
    	Vsprite map = new Vsprite();
    	m_maps = map;
    	add(map);
        Vsprite p = new Vsprite();
        p.setImage(m_lib, 42);
        map.add(p);
        // names
        Vsprite c = new Vsprite(), q;
        c.setZ(-2);
        q = new Vtext(m_font0, "Berlin");
        q.setXyi(130-(q.m_width>>1), 80-q.m_height);
        c.add(q);
        q = new Vtext(m_font0, "Moscow");
        q.setXyi(320-q.m_width, 20-q.m_height);
        c.add(q);
        q = new Vtext(m_font0, "London");
        q.setXyi(0, 80-q.m_height);
        c.add(q);
        map.add(c);
        // grid
        int x;
        for (x = 0; x < MAPW; x++)
        {
        	p = new Vsprite();
        	p.setZ(-1);
            p.setColor(0x40FFFFFF);
            p.m_width = 1;
            p.m_height = MAPH*MAPD;
            p.setXyi(x*MAPD, 0);
            map.add(p);   // vertical grid lines
        }
        for (int y = 1; y < MAPH; y++)
        {
        	p = new Vsprite();
        	p.setZ(-1);
            p.setColor(0x40FFFFFF);
            p.m_width = MAPW*MAPD;
            p.m_height = 1;
            p.setXyi(0, y*MAPD);
            map.add(p);   // horizontal grid lines
        }
        // flags
        int f0, f1, lev1;
    	boolean direct;
        mapFlag(map, 32, MAP_LONDON_X, MAP_LONDON_Y);
        mapFlag(map, 30, MAP_BERLIN_X, MAP_BERLIN_Y);
        mapFlag(map, 31, MAP_MOSCOW_X, MAP_MOSCOW_Y);
        switch (m_ace)
        {
        case ACE_ALLIED:
            f1 = 30;
            f0 = 31;
            lev1 = m_level+1;
            direct = true;
            Tank.m_dir = 1;
            break;
        case ACE_GERMAN:
            f1 = 31;
            f0 = 30;
        	lev1 = m_level-1;
        	direct = (m_level&1) != 0;
            Tank.m_dir = direct? 3: 1;
            break;
        default:   // ACE_SOVIET
            f1 = 30;
            f0 = 31;
            lev1 = m_level+1;
            direct = false;
            Tank.m_dir = 3;
            break;
        }
        int i = 0;
        Vsprite s0 = null, s1 = null;
        for (int y = 0; y < MAPH; y++)
            for (x = 0; x < MAPW; x++, i++)
            {
                int m = m_map[i];
                if (m == 0)
                	;
                else if (m == m_level)
                    mapFlag(map, f1, x, y);
                else if (m == -m_level)
                {
                	if (x < MAP_BERLIN_X != direct && x != MAP_BERLIN_X)
                		mapFlag(map, f1, x, y);
                	else
                	{
                		m_mapx = x;
                		m_mapy = y;
                		s1 = mapFlag(map, f1, x, y);
                	}
                }
                else if (m == lev1)
                    mapFlag(map, f0, x, y);
                else if (m == -lev1)
                {
                	if (x < MAP_BERLIN_X != direct && x != MAP_BERLIN_X)
                		mapFlag(map, f0, x, y);
                	else
                		s0 = mapFlag(map, f0, x, y);
                }
            }
        boolean done = false;
        int t, musict;
        Vtext prompt;
        int blink = 0;
        mapResize();
        if (s0 == null)
        	s0 = s1;
        if (s1 == null)
        	s1 = s0;
        prompt = null;
        if (s1 != s0)
        {
	    	StringBuffer sb = new StringBuffer();
	    	sb.append("ORDERS FROM ");
	    	if (m_ace == ACE_ALLIED)
	        	sb.append("ALLIED HQ");
	    	else if (m_ace == ACE_GERMAN)
	        	sb.append("BERLIN");
	    	else
	        	sb.append("COMRADE STALIN");
	    	sb.append("... ");
	    	sb.append("ADVANCE ");
	    	if (Tank.m_dir == 3)
	    		sb.append("WEST");
	    	else
	    		sb.append("EAST");
	    	sb.append(" AND CLEAR ENEMY FROM FAR BANK...");
	        if (m_level == 5)
	        {
	        	sb.append(" DISABLE CONVOYS AND SCAVENGE SUPPLIES... ");
	        	if (m_ace == ACE_ALLIED)
	            	sb.append("'NEVER SURRENDER!'");
	        	else if (m_ace == ACE_GERMAN)
	            	sb.append("'VICTORY OR DEATH!'");
	        	else
	            	sb.append("'NOT ONE STEP BACK!'");
	        }
	        prompt = new Vtext(m_font0, sb.toString());
	        prompt.setXyi(m_width, m_height-38);
	        add(prompt);
        }
        t = 0;
        if (keyGet() == '\0')
        	t = 1000;
        musict = MUSICTIME;
        while (!done)
	    {
	        if (!isRunning())
	        	return false;
	        screenResize();
        	if (prompt != null)
	        {
	    		if (prompt.m_sx1 < 0)
	    			done = true;   // scrolled off
	            prompt.setXyi((prompt.m_sx>>15)-3, m_height-38);
	        }
	        char key = keyGet();
			t += m_tlast;
			if (t < 1000 && t >= 0)
				key = '\0';
	        musict += m_tlast;
	        if (!menu && musict > MUSICTIME)
	        {
	        	musict = 0;
	            sound("music2");
	        }
			switch(key)
	        {
	        case '\u0005':
	        case '\n':
			case ' ':
	        case '5':
	            done = true;
	            break;
	        case '\u0006':
	        case '\b':
	        case '0':
	            menu = true;
	            break;
	        }
			blink += m_tlast<<6;
			if ((blink&0x8000) != 0)
			{
				if (s0 != null)
					s0.m_alpha = ~blink&0x7fff;
				if (s1 != null)
					s1.m_alpha = blink&0x7fff;
			}
			else
			{
				if (s0 != null)
					s0.m_alpha = blink&0x7fff;
				if (s1 != null)
					s1.m_alpha = ~blink&0x7fff;
			}
	        if (menu)
	        {
	        	menu = false;
	            c.off();
	        	if (prompt != null)
	        		prompt.off();
	            do   // until not zero-level
	            {
            		if (menuMain())
            		{
                		restart = true;
            			done = true;   // restart
            		}
	            } while (m_level == 0 && isRunning());
	            if (prefRead(PREFS_X) != 0)
	            	done = true;
	            map.add(c);   // restore
            	if (prompt != null)
	            	map.add(prompt);   // restore
	        }
	    	renderWait();
	    }
	    m_maps = null;
    	removeAll();
	    map.removeAll();
	    c.removeAll();
    	setColor(0);
        if (s1 == s0 && !restart)
        {
        	gameOver();
        	restart = mapScreen(true);
        }
        return restart;
    }

    Vsprite mapFlag(Vsprite parent, int f, int x, int y)
    {
        if (x <= MAP_BERLIN_X && f == 31 && (x < MAP_BERLIN_X || m_ace == ACE_ALLIED))
        	f = 32;
        Vsprite p = new Vsprite();
        p.setXyi(x*MAPD, y*MAPD);
        p.setImage(m_lib, f);
        if (f == 30)
        	p.setAlpha(0x4000);
        else
        	p.setAlpha(0x6000);
        parent.add(p);
        return p;
    }

    void mapResize()
    {
        int w = MAPW*MAPD;
        int h = MAPH*MAPD;
        int x = (m_width-w)>>1;
        if (x < 0)   // too wide
        {
        	x = -(m_mapx*MAPD-(m_width>>1));
        	if (x > 0)
        		x = 0;
            else if (x+w < m_width)
            	x = m_width-w;
        }
        int y = (m_height-h)>>1;
        if (y < 0)   // too tall
        	y = 0;
       	m_maps.setXyi(x, y);
        Vsprite prompt = m_maps.m_sibling;
       	if (prompt != null)
       		prompt.setXyi(m_width, 0);
    }

    private final void menuGameShow()
    {
        Vmenu m = m_menu;
        if (m != null)
        {
            int msq = m.m_square;
            if (m_tank != null && m_tank.m_aim)
            	m = m_menuAim;   // aim mode menu
            int x, y;
            if (!m.isLinked())
            {
            	m_menu.off();
            	m_menuAim.off();
            	add(m);
                if (msq == 0)
                	m.select(57);   // fire default
            }
            else if (msq == 0 && m.selectedOrdinal() == 0)
            	m.select(57);
            if (msq != 0)
            {
                x = 0;
                m.resize(m_width, m_height-m_overlay.m_height);
            }
            else
            	x = m_width-m.getWidth();
            if (m_menuShow)
            {
                y = m_height-m.getHeight();
                if (!m_overlay.isLinked())
                	add(m_overlay);
            	if (m_radar != null && !m_radar.isLinked())
            		add(m_radar);
            }
            else
            {
                if (msq != 0)
                {
                	int xoff = m.m_child.m_sx>>15;
                	m.m_child.setXyi(xoff, 0);
                    m.m_width = msq;
                    y = m_height-msq-xoff;
                	if (m_radar != null && !m_radar.isLinked())
                		add(m_radar);
                }
                else
                {
                	y = m_height-m.m_child.getHeight()-4;
                	if (m_radar != null && !m_radar.isLinked())
                		add(m_radar);
                }
            	m_overlay.off();
            }
            m.setXyi(x, y);
        }
    }

    char menuKey(Vmenu m)
    {
        char key = m.key(keyGet(), m_mousex, m_mousey);
        if (m_mousex != 0 || m_mousey != 0)
        {
            m_mousex = m_mousey = 0;
            if (key > ' ')
            	render();
        }
        return key;
    }

    boolean menuMain()
    {
        Vmenu m = new Vmenu();
        m.add("New Game");
        m.select('N');
        if (m_level != 0)
        {
            m.add("Resume");
            m.select('R');
        }
        if (m_soundOff)
        	m.add("Sound: Off");
        else
        	m.add("Sound: On");
        m.add("Help");
        m.add("About");
        m.add("Exit");
        if (m_font0 != Vtext.getFontDefault())
            mend(m);
        addCenter(m);
        char key;
        Vsprite p;
        while (isRunning())
        {
            if (screenResize())
	        {
	        	m.off();
	            addCenter(m);
	        }
        	key = menuKey(m);
        	switch(key)
        	{
        	case 'N':
        		m.off();
                if (menuSettings())
                {
                	m.removeAllStar();
                    return true;   // restart
                }
                addCenter(m);
                break;
        	case '\u0006':
        	case '\b':
        	case '0':
        	case 'R':
                if (m_level != 0)
                {
                	m.off();
                	m.removeAllStar();
                    return false;   // resume
                }
        		break;
        	case 'U':
                return false;
        	case 'S':
        		m_soundOff = !m_soundOff;
                Vtext ps = m.getSelectedText();
        		if (m_soundOff)
	        		mcenter(ps, "Sound: Off");
	        	else
	        		mcenter(ps, "Sound: On");
        		prefSave();
	            break;
        	case 'H':
        		m.off();
        		render();
                help();
                addCenter(m);
                break;
        	case 'A':
                p = new Vsprite();
                p.setZ(-2);
                p.setColor(MENUCOLORBG);
                Vtext s0 = new Vtext("All rights reserved");
                p.m_width = s0.m_width;
                p.addCenterBs("Tank Ace 1944 Lite 1.04");
                p.addCenterBs("Limited supplies");
                p.addCenterBs("Copyright 2009");
                p.addCenterBs("Example Studio");
                p.addCenterBottom(s0);
                m.off();
                addCenter(p);
                waitKey(60000);
                p.off();
                p.removeAll();
                addCenter(m);
                break;
            case 'E':
            	m_stop = true;
                break;
        	}
	    	renderWait();
        }
    	m.off();
    	m.removeAllStar();
        return false;
    }

    void menuOff()
    {
        if (m_menuShow) // only once
        {
        	m_menuShow = false;
            menuGameShow();
        }
    }

    /**
     * @return true if restart
     */
    boolean menuSettings()
    {
        Vmenu m = new Vmenu();
        m.add("Allied Ace");
        m.add("German Ace");
        m.add("Soviet Ace");
        int ace = m_ace;
        if (ace == ACE_ALLIED)
            m.select('A');
        else if (ace == ACE_GERMAN)
            m.select('G');
        else
            m.select('S');
        Vtext ps = m.add("Level: Medium");
        if (m_difficulty == 0)
        	ps.setText("Level: Easy  ");
        else if (m_difficulty >= 2)
        	ps.setText("Level: Hard  ");
        m.add("Back");
        if (m_font0 != Vtext.getFontDefault())
            mend(m);
        addCenter(m);
        // wait
        boolean exit = false;
        while (!exit && isRunning())
        {
            if (screenResize())
	        {
	        	m.off();
	            addCenter(m);
	        }
        	char key = menuKey(m);
            ps = m.getSelectedText();
        	switch (key)
        	{
        	case 'A':
        		m_ace = ACE_ALLIED;
        		exit = true;
        		break;
        	case 'G':
        		m_ace = ACE_GERMAN;
        		exit = true;
        		break;
        	case 'S':
        		m_ace = ACE_SOVIET;
        		exit = true;
        		break;
        	case 'L':
        		switch (m_difficulty)
        		{
        		case 0:
        			m_difficulty++;
        			mcenter(ps, "Level: Medium");
                    break;
                case 1:
                	m_difficulty++;
        			mcenter(ps, "Level: Hard");
                    break;
                case 2:
                	m_difficulty = 0;
        			mcenter(ps, "Level: Easy");
                    break;
        		}
        		break;
        	case '\u0006':
        	case '\b':
        	case '0':
            case 'B':
        		m.off();
        		m.removeAll();
                return false;   // resume
        	}
	    	renderWait();
        }
        if (ace != m_ace)   // new tank model for the selected side
        {
        	m_tank.removeAllStar();
        	m_tank = tankInit(m_ace, Tank.MAX_DAMAGE);
        }
        resetGame(5);
    	m.off();
    	m.removeAllStar();
        return true;   // restart
    }

    Vector mouseToWorld()
    {
    	int mze = 32768;
    	int i = m_mousey*m_width+m_mousex;
    	if (i < m_rgb.length)
    		mze = ((m_rgb[i]>>24)&0xff)<<15;   // depth from pixel alpha
        int zd = mze/m_D;
    	int mxe = (m_mousex-(m_sox0>>15))*zd;
    	int mye = -(m_mousey-(m_soy0>>15))*zd;
        Vmat m = m_mt;
        m.identity();
        m.rotateY(m_heading);
        m.rotateX(m_pitch);
        Vector v = m_tv;
        v.set(mxe, mye, -mze);
        m.rotateInverse(v, v);
        v.add(m_wx, m_wy, m_wz);
        return v;
    }

    void mpos(Vsprite m, int id, int x, int y)
    {
        Vsprite p = m.m_child;
        while (p != null)
        {
            if (p.m_id == id)
            {
                p.setXyi(x, y);
                break;
            }
            p = p.m_sibling;
        }
    }

    //---------------O V E R H E A D   M A P ---------------
    
    void overheadResize()
    {
        m_overhead.setScale((m_width<<15)/80);
        overheadView();
    }

    private final void overheadSwitch()
    {
        remove(m_terrain);
        add(m_overhead);
        m_heading = 0;
        m_pitch = -8192;
        setHorizon(16384);
    	m_zmax = Integer.MAX_VALUE;
        overheadResize();
    }

    private final void overheadView()
    {
        int scale = m_overhead.getScale();
        int x = m_tank.m_wx;
        int y = m_tank.m_wz;   // center on tank
        int xs = (m_sox0-fmul(scale, x))>>15;
        int ys = (m_soy0-fmul(scale, y))>>15;
        int dim = (scale*512)>>15;
        if (xs > 0)   // keep map edge at screen edge
        {
            x += fdiv(xs<<15, scale);
            xs = 0;
        }
        else if (xs+dim < m_width)
        {
            x -= fdiv((m_width-(xs+dim))<<15, scale);
            xs = m_width-dim;
        }
        if (ys > 0)
        {
            y += fdiv(ys<<15, scale);
            ys = 0;
        }
        else if (ys+dim < m_height)
        {
            y -= fdiv((m_height-(ys+dim))<<15, scale);
            ys = m_height-dim;
        }
        m_overhead.setXyi(xs, ys);
    	m_wx = x;
        m_wz = y;
        m_wy = m_D*(1073741824/scale);
        wipeTopToBottom();
    }

    void perspectiveSwitch()
    {
        remove(m_terrain.m_contour);
        add(m_terrain);
        m_pitch = 0;
        setHorizon(4096);
    	m_zmax = 6455296;
    }

	void prefLoad()
	{
		m_prefs = new byte[PREFS_N<<1];
	    if (!m_applet && m_display.prefsRead("tankace", m_prefs))
	    {
	    	m_ace = prefRead(PREFS_ACE);
	        Tank.m_enemyCount = prefRead(PREFS_ENEMIES);
	    	m_level = prefRead(PREFS_LEVEL);
	    	m_soundOff = prefRead(PREFS_SOUND) != 0;
	    	m_difficulty = prefRead(PREFS_DIFFICULTY);
	    	if (m_difficulty < 0 || m_difficulty > 2)
	    		m_difficulty = 0;   // Easy
	    }
	    if (m_ace == 0)   // new game
	    {
	    	m_ace = ACE_ALLIED;
	    	m_level = 0;
	    	prefWrite(PREFS_FUEL, Tank.INIT_FUEL>>15);
	    	prefWrite(PREFS_ROUNDS, Tank.INIT_ROUNDS);
	    	prefWrite(PREFS_DAMAGE, Tank.INIT_DAMAGE);
	    }

	    int t = prefRead(PREFS_PIN);
	    if (t == 0)
	    {
	    	t = m_display.time()&0xffff;
	    	prefWrite(PREFS_PIN, t);
	    }
	    String pin = m_display.getPin();
	    if (pin.length() == 0)
	    {
	    	pin = String.valueOf(t);
	    	pin.length();
	    }
	    m_pin = pin;	
	}

	int prefRead(int i)
	{
		i <<= 1;
	    return (m_prefs[i]&0xff)+((m_prefs[i+1]&0xff)<<8);
	}

    void prefSave()
    {
    	prefWrite(PREFS_ACE, m_ace);
    	prefWrite(PREFS_DIFFICULTY, m_difficulty);
    	prefWrite(PREFS_ENEMIES, Tank.m_enemyCount);
    	prefWrite(PREFS_LEVEL, m_level);
    	prefWrite(PREFS_SOUND, m_soundOff? 1: 0);
    	prefWrite(PREFS_DAMAGE, m_tank.m_damage);
    	prefWrite(PREFS_FUEL, m_tank.m_fuel>>15);
    	prefWrite(PREFS_ROUNDS, m_tank.m_rounds);
        prefWrite(PREFS_X, m_tank.m_wx>>15);
        prefWrite(PREFS_Z, m_tank.m_wz>>15);
        if (!m_applet)
        	m_display.prefsWrite("tankace", m_prefs);
    }

	void prefWrite(int i, int w)
	{
		i <<= 1;
		m_prefs[i] = (byte) w;
		m_prefs[i+1] = (byte) (w>>8);
	}

    /** Place a radar blip for each enemy tank and the truck, relative to the player's tank.
     */
    void radar()
    {
    	m_radarTimer -= m_tlast;
    	if (m_radarTimer <= 0)
    	{
            m_radarTimer = 500;
            Vsprite pblip = m_radar.m_child;
            for (Vphob p = m_physics.m_all; p != null && pblip != null; p = p.m_next)
            {
            	if (p.m_id <= 1)
            		continue;
            	if (p.m_id == 3 && (p.m_parent == null || p.m_wx > 327680000))
            		pblip.setXyi(10000, 10000);   // hide truck blip
            	else
            	{
	            	int x = (p.m_wx-m_tank.m_wx)>>2;
	                int y = (p.m_wz-m_tank.m_wz)>>2;
	            	if (x > 81920000 || p.m_parent == null)
	            	{
	            		if (Tank.m_dir == 3)
	            			x = -3276800;
	            		else
	            			x = 3276800;
	                    y = 0;
	            	}
	                int dist = fdistApprox(x, y);
	                int h = fatan3(x, y, dist);
	                if (dist > 1015808)
	                	dist = 1015808;
	            	h -= m_heading;
	                x = fmul(fsin(h), dist);
	                y = fmul(fcos(h), dist);
	                pblip.setXyi((x>>15)+RADRAD-1, (y>>15)+RADRAD-1);   // center blips
	            	if (p.m_id == 2)
	            		pblip.m_color = 0xFFFFC0C0;
	            	else
	            		pblip.m_color = 0xFF80FF80;
            	}
            	pblip = pblip.m_sibling;
            }
    	}
    }

    void radarAdd(Vsprite tank, int id)
    {
        m_radarTimer = 0;
        tank.m_id = id;
        Vsprite p = new Vsprite();
        p.m_width = p.m_height = 4;
        m_radar.add(p);
    }

	void resetGame(int level)
	{
		prefWrite(PREFS_X, 0);
		m_tank.m_rounds = Tank.INIT_ROUNDS;
		m_tank.m_fuel = Tank.INIT_FUEL;
		m_tank.m_damage = Tank.INIT_DAMAGE;
		m_level = level;
    	prefWrite(PREFS_LEVEL, level);
    	prefSave();
	}

	char ring(char key)
	{
		if (m_ring.isLinked())
		{
			if (m_dragx != 0 || m_dragy != 0)
			{
				key = '\u0005';
                m_mousex += m_dragx;
                m_mousey += m_dragy;
                if (m_ring.pick(m_mousex, m_mousey))
                {
            		if (m_dragx > 0)
            			key = '\u0002';
            		else if (m_dragx < 0)
            			key = '\u0001';
                }
                m_dragx = m_dragy = 0;
			}
        	if (key == '\u0005')
        	{
        		if (m_ring.pick(m_mousex, m_mousey))
        		{
        			int r = m_ring.m_width>>1;
        			// x, y local to ring
        			int x = m_mousex-((m_ring.m_sx>>15)+r);
        			int y = (m_ring.m_sy>>15)+r-m_mousey;
        			int d = fdistApprox(x, y);
        			if (d >= (r>>1))
        			{
	        			int a = fatan2(x<<15, y<<15);
	        			m_ringA = a;
	        			a &= 0x7fff;
	        			if (a < 28665 && a >= 4095)
	        			{
	        				if (a >= 4095 && a < 12285)
	        					key = '\u0002';   // right
	        				else if (a >= 12285 && a < 20475)
	        					key = '\u0004';   // down
	        				else
	        					key = '\u0001';   // left
	        			}
	        			else
	        				key = '\u0003';   // up
        			}
        		}
        		else if (!m_tank.m_turret.pick(m_mousex, m_mousey))
        			key = '\0';
        	}
		}
		return key;
	}

	//------------------------------------------------------------------------------------------------------------------
    @Override
    public void run()
    {
        initOnce();
        if (mapScreen(true))
        	while (mapScreen(false));
	    while (isRunning())
	    {
	        // initialize terrain, and tanks
	    	initLevel();
	    	Tank tank = m_tank;
	    	Vsprite turret = tank.m_turret;
	    	turret.m_heading = turret.m_pitch = 0;
	    	tank.setWxyz(m_terrain.m_wx, 0, m_terrain.m_wz);
	    	tank.m_heading = m_terrain.m_heading;
	        tank.m_aim = false;
	    	tank.poststep();
            if (m_radar == null)
            	m_radar = new Vsprite();
            else
            	m_radar.removeAll();
            m_radar.setXyi(m_width-64-RADARINSET, RADARINSET);
            m_radar.setImage(m_lib, 45);
            if (m_menuShow || m_menu.m_square == 0)
            	add(m_radar);
            m_physics.add(tank);
	    	lookAt();
	        add(tank);
	        for (int i = 0; i < 1; i++)
	            tankEnemy();
	        boolean ev = eval();
	        if (prefRead(PREFS_X) == 0 || ev)   // unless resume
	        {
	        	if (ev)
	        	{
	        		tank.m_damage = 47;
	        		tank.m_rounds = 10;
	        	}
	        	else
	        	{
	                if (tank.m_damage > 40)
	                	tank.m_damage = 40;
	                if (tank.m_rounds < 20)
	                	tank.m_rounds = 20;
	        	}
                if (tank.m_fuel < 655360)
                	tank.m_fuel = 655360;   
                int h = tank.m_heading+franRange(-2730, 2730);
                m_tank2.setWxyz(tank.m_wx+fsin(h)*3*MAPD, 0, tank.m_wz-fcos(h)*3*MAPD);
	        }
	        m_truck = new Truck();
	        m_truck.init(this, m_lib, "truck", 586, 0, 0, 0, 0, 0, 1);
            m_truck.m_enemy = tank;
	        m_truck.m_damage = -1;
	        radarAdd(m_truck, 3);
	        if (!ev)
	        	m_physics.add(m_truck);
	        wipeLeftToRight();
	    	// loop
            int keytime = 0;
	        boolean relook = false;
	        boolean reset = false;
	        keyDown('\u0005');
    	    boolean msq = m_menu.m_square != 0;
	        while (isRunning())
	        {
	            screenResize();
	            char key = keyGet();
    	        Vmenu m;
    	        m = m_tank.m_aim? m_menuAim: m_menu;
	            if (key == 0)   // key held
	            {
		            keytime += m_tlast;
	            	if (keytime > 500)
	            	{
	                    if (m_menuShow)
	                    {
                            if (keyDown('\u0005'))
                            {
                                Vsprite p = m.getSelected();
                                if (p != null)
                                {
                                    int id = p.getId();
                                    if (id == 50 || id == 52 || id == 54 || id == 56)
                                        key = '\u0005';   // repeat selected move
                                }
                            }
	                    }
	                    else if (m_mousex != 0 && keyDown('\u0005'))
	                    	key = '\u0005';
	                    else if (keytime > 1000 && tank.m_aim && (keyDown('\u0003') || keyDown('2')))
	                    	key = '9';   // holding up leaves aim mode
	            	}
                    if (key == 0 && msq)
                        m.fade(m_mousex, m_mousey);
	            }
	            else
	            	keytime = 0;
	            if (!msq)
	            	tank.m_menu = m_menuShow;
                tank.m_key = key;
                // allow multiple menu keys before scene refreshes
	            while (key != 0)
	            {
            		if (key == '\u0005' && m_mousex != 0)
					{
                        if (msq)   // touch squares
                        {
                            if (m_menuShow)
                            {
                                if (m_menuShow && m_overlay.pick(m_mousex, m_mousey))
                                {
                                    m_menuShow = false;
                                    menuGameShow();
                                    key = 0;
                                }
                                else
                                    key = m.key(key, m_mousex, m_mousey);
                            }
	            			else
	            			{
		        				int sq = m_width>>2;
		        				int x = m_mousex/sq;
		        				int y = (m_height-m_mousey)/sq;
		        				if (y == 0)
		        				{
		        					if (x == 0)
		        						key = m.key(key, m_mousex, m_mousey);   // menu icon
		        					else if (x == 1)
		        						key = '\u0001';
		        					else if (x == 2)
		        						key = '\u0002';
		        					else
		        						key = '\u0005';
		        				}
		        				else if (y == 1 && x == 3)
        							key = '\u0004';
		        				else if (y == 2 && x == 3)
        							key = '\u0003';
		        				else
		        					key = '*';   // toggle menu
	            			}
                            tank.m_key = key;
                        }
	            		else if (m.pick(m_mousex, m_mousey))
	            		{
	                        key = m.key(key, m_mousex, m_mousey);
	                        tank.m_key = key;
	            		}
						else if (!m_touch || !m_menuShow || m_mousex <= m.m_sx0-32)
            			{
	            			menuOff();
                            int w = m_width/3;
                            int h = m_height/3;
                            if (m_mousey < h)
                                key = '\u0003';   // forward
                            else if (m_mousex < w)
                                key = '\u0001';   // left
                            else if (m_mousex > w+w)
                                key = '\u0002';   // right
                            else if (m_mousey > h+h)
                            	key = '\u0004';   // back
         				}
					}
	            	else if (m_menuShow)
                        key = m.key(key, 0, 0);
                    tank.m_key = key;
                    switch(key)
                    {
                    case '\u0006':
                    case '\b':
                    case '0':
                        sound("stinger5");
                        if (m_menuShow)
                        {
                        	m.off();
                        	m_overlay.off();
                        	m_radar.off();
                        	if (menuMain())
                        		reset = true;
    	                    tank = m_tank;   // tank may have changed
    	                    turret = tank.m_turret;
                            menuOff();
                        }
                        else
                        {
                        	m_menuShow = true;
                            menuGameShow();
                        }
                        break;
                    case '*':
                        if (m_menuShow)
                            menuOff();
                        else
                        {
                        	m_menuShow = true;
                            menuGameShow();
                        }
	            		break;
                    case '2':
                        if (!msq && tank.m_vel >= 327660 && !tank.m_aim)
                            menuOff();
                        break;
	            	case '3':
                        sound("stinger5");
                        tank.m_aim = false;
                        if (m_terrain.isLinked())
                        	overheadSwitch();
	                    else
	                    {
	                        perspectiveSwitch();
	            			relook = true;
	                    }
	                    if (msq)
	                    	menuGameShow();
	                    else
	                    	menuOff();
	            		break;
	            	case '9':
                        sound("stinger5");
                        if (!m_terrain.isLinked())
                        	perspectiveSwitch();
                        relook = true;
                        tank.m_aim = !tank.m_aim;
                        if (tank.m_aim)
                        	tank.m_vel = 0;
                    	if (!msq)
                    		m_menuShow = false;
                		menuGameShow();
	                	break;
	                default:
	                	;
	            	}
	                key = keyGet();
	                if (key != 0)
	                	keytime = 0;
	            }				
    			if (!reset)
    			{
			        m_physics.step(m_tlast);
	                radar();
	                status();
					if (m_overhead.isLinked())
					{
						if (turret.m_sx0 <= 0 || turret.m_sx1 > m_width
	                	|| turret.m_sy0 <= 0 || turret.m_sy1 > m_height) // out of view
							overheadView();
						m_terrain.setHeading(tank.m_heading);
			        	renderWait();
					}
					else
					{
				        if (turn())
				        	relook = true;
	        			if (relook)
	        			{
	        				if (!m_tank.m_aim)
	        					soundBkg("motor", 1200);
		            		lookAt();
		            	    wipeLeftToRight();
		            		relook = false;
	        			}
	        			else
	        				renderWait();
					}
	                boolean win = Tank.m_enemyCount == 0 && tank.isLinked();
	                if (win || !tank.isLinked() || tank.m_fuel == 0)
	                {
	   			    	m_menu.off();
	   			    	m_menuAim.off();
	    			    int t = 0;
	    			    while (t < 2000)
	    			    {
	    			    	t += m_tlast;
	    			    	m_physics.step(m_tlast);
	    			    	renderWait();
	    			    }
	    			    fadeToBlack(2000);
	    			    if (win)
	    			    	sound("music3");
	    			    if ((m_ace == ACE_GERMAN) == win)
	    			        m_level++;
	    			    else
	    			        m_level--;
	    				prefSave();
	    			    reset = true;
	                }
    			}
				if (reset)
	            {
                	tank.m_aim = false;
                	tank.m_vel = 0;
                	tank.m_wx = 0;
    				prefWrite(PREFS_X, 0);
    				if (m_overhead.isLinked())
    					perspectiveSwitch();
		            while (mapScreen(false));
		            break;
                }
	        }
		}
        prefSave();
        destroy();
        m_display.exit();
    }

	@Override
	public boolean screenResize()
	{
		boolean result = false;
        while (true)
        {
            if (super.screenResize())
            {
            	result = true;
            	if (m_terrain != null)   // ignore briefly during startup
            	{
            		m_terrain.m_D = m_D;
            		m_terrain.setWidthHeight(m_width, m_height);
            		m_terrain.setHorizon(m_height>>3);
            		m_terrain.setSkyGradient(SKYTOP, SKYBOT);
                    if (m_overhead.isLinked())
                    	overheadResize();
            	}
        		if (m_maps != null)
        			mapResize();
                else if ((m_menu != null && m_menu.isLinked())
                || (m_menuAim != null && m_menuAim.isLinked()))
                {
                    menuGameShow();
                    if (m_radar != null)
                    	m_radar.setXyi(m_width-64-4, 4);
                }
            }
            if (m_pause && isRunning())
            	renderWait();   // wait while paused
            else
            	break;
        }
        return result;
	}

    void status()
    {
    	Tank tank = m_tank;
    	boolean resupply = m_truck.m_resupply > 0;
        boolean show = m_menuShow;
        if (tank.m_fuel > 163840 && !resupply)
        	dim(m_oFuel);
        else
        {
        	show = true;
        	m_oFuel.setAlpha(0x8000);
        }
        if (!resupply && (tank.m_rounds > 5 || tank.m_rounds == m_oRounds.getNumber()))
        	dim(m_oRounds);
        else
        {
            if (tank.m_rounds < 0)
            	tank.m_rounds = 0;
        	show = true;
        	m_oRounds.setAlpha(0x8000);
        }
        int armor = Tank.MAX_DAMAGE-tank.m_damage;
        if (armor < 0)
        	armor = 0;
        else if (armor > 99)
        	armor = 99;
        if (!resupply && (armor >= 5 || armor == m_oArmor.getNumber()))
        	dim(m_oArmor);
        else
        {
        	show = true;
        	m_oArmor.setAlpha(0x8000);
        }
        if (Tank.m_enemyCount == m_oEnemy.getNumber())
        	dim(m_oEnemy);
        else
        {
        	show = true;
        	m_oEnemy.setAlpha(0x8000);
        }
        
        if (!m_overlay.isLinked())
        	if (show)
            	add(m_overlay);
        	else
        		return;
        if (resupply)
		{
    		if (m_truck.m_timer > 8192)   // replenish
			{
    			m_truck.m_timer = 0;
    			m_truck.m_resupply--;
                if (tank.m_fuel < 1310720)
                	tank.m_fuel += 16384;
                if (!eval())
                {
	                if (tank.m_rounds <= 97)
	                	tank.m_rounds += 2;
	                if (tank.m_damage > MAPD)
	                	tank.m_damage--;
                }
			}
		}
        m_oEnemy.setNumber(Tank.m_enemyCount);
        m_oArmor.setNumber(armor);
        int fuel = tank.m_fuel>>15;
        if (fuel < 0)
        	fuel = 0;
        m_oFuel.setNumber(fuel);
        m_oRounds.setNumber(tank.m_rounds);
    	if (!show && tank.m_key != 0)
    		m_overlay.off();
    }

    Vtext statusIcon(int pici)
    {
    	Vsprite p = new Vsprite();
    	p.setAlpha(0x6000);
        p.setImage(m_lib, pici);
        m_overlay.addBottom(p);
        Vtext t = new Vtext("");
        t.setAlpha(0x6000);
        t.setFieldWidth(2);
        t.setXy(1048576, p.m_sy+98304);
        m_overlay.m_width = t.m_width+64/2;
        m_overlay.add(t);
        return t;
    }

    private final void tankEnemy()
    {
        int type;
        if (m_ace == ACE_GERMAN)   // German front, allied or soviet
        {
        	if (m_mapx <= MAP_BERLIN_X)
        		type = ACE_ALLIED;
        	else
        		type = ACE_SOVIET;
        }
        else
        	type = ACE_GERMAN;
    	Tank tank2 = tankInit(type, 2);
        radarAdd(tank2, 2);
        m_tank2 = tank2;
    	tank2.m_enemy = m_tank;
    	tank2.redeploy();
        add(tank2);
        m_physics.add(tank2);
        tank2.poststep();
    }

    Tank tankInit(int which, int damageMax)
    {
        Tank tank = new Tank();
        if (which == ACE_GERMAN)
        	tank.init(this, m_lib, "tiger", TANK_SCALE, 0, 0, -148889, 72688, 46079, damageMax);
        else if (which == ACE_ALLIED)
        	tank.init(this, m_lib, "Sherman", TSH_SCALE, 0, 0, -148889, 87000, 38250, damageMax);
        else
        	tank.init(this, m_lib, "t34", T34_SCALE, 0, 0, -148889, 77418, 37587, damageMax);
        return tank;
    }

    boolean turn()
    {
        Tank tank = m_tank;
        Vsprite turret = tank.m_turret;
        int x = (turret.m_sx0+turret.m_sx1)>>1;
        int y = turret.m_sy0;
        int dx = m_wx-tank.m_wx;
        int dz = m_wz-tank.m_wz;
        int dist = fdistApprox(dx, dz);
        if (x < 0 || x > m_width
        || (y > m_height && tank.m_vel <= 0)
        || dist > 1965960)
        	return true;   // tank out of view or too far
        if (tank.m_vel >= 163830)
        	return false;   // no spin while moving
        int a = tank.m_heading;
        if (tank.m_aim)
        	a += turret.m_heading;
        int da = (a-m_terrain.m_heading)&0x7fff;
        if (da > 16384)
        	da -= 32768;
        return (da < -SPINMAX || da > SPINMAX)
        && !keyDown('\u0001') && !keyDown('4') && !keyDown('\u0005')
        && !keyDown('\u0002') && !keyDown('6') && !keyDown('\u0005');
    }

    void unlock()
    {
        Vsprite p = new Vsprite();
        p.setColor(MENUCOLORBG);
        p.addCenterBs("Buy key to unlock");
        int keylength = 5;
        StringBuffer sb = new StringBuffer("PIN: ");
        String s = m_display.getPin();
    	if (s.length() == 0)
    		sb.append(prefRead(PREFS_PIN));
    	else
    		sb.append(s);
        p.addCenterBs(sb.toString());
        Vtext in = p.addCenterBottom("Enter key: ", keylength+1);
        addCenter(p);
        sb = new StringBuffer("_");
        in.setField(sb);
        int i = 0;
        if (Vmenu.m_mouse)   // buttons
        {
        	int y = p.m_height+16;   // extend bottom to fit
        	p.m_height = y+128;
            int w = p.m_width;
            int xc = (w>>1)-4;
            new Vsprite(p, m_lib, 40, xc, y+8);
            new Vsprite(p, m_lib, 34, xc, y+128-24);
            y += 54;
            new Vsprite(p, m_lib, 39, xc, y);
            new Vsprite(p, m_lib, 36, 16, y);
            new Vsprite(p, m_lib, 38, w-16-8, y);
        }
        while (isRunning())
        {
            if (screenResize())
	        {
	        	p.off();
	            addCenter(p);
	        }
        	char key = keyGet();
   			if (key == '\u0005' && m_mousex != 0)   // button pick
   			{
				key = 0;
        		for (Vsprite ps = p.m_child; ps != null; ps = ps.m_sibling)
    			{
    				int id = ps.m_libi;
    				if (id != -1 && ps.pick(m_mousex, m_mousey, 16))
    					switch (id)
    					{
    					case 40:
    						key = '\u0003';   // up
    						break;
    					case 39:
    						key = '\u0005';   // enter
    						break;
    					case 38:
    						key = '\u0002';   // right
    						break;
    					case 36:
    						key = '\u0001';   // left
    						break;
    					case 34:
    						key = '\u0004';   // down
    						break;
    					}
    			}
    			m_mousex = 0;
   			}
   			boolean up;
            if ((up = key == '\u0003') || key == '\u0004')
            {
            	if (i > 0)   // change the last digit
            	{
                	key = sb.charAt(--i);
                    sb.deleteCharAt(i);
            		if (up)
            		{
	                	if (key == '9')
	                		key = '0';
	                	else
	                		key++;
            		}
            		else
            		{
	                	if (key == '0')
	                		key = '9';
	                	else
	                		key--;
            		}
            	}
            	else
            		key = '0';
            }
            else if (key == '\u0002' && i < keylength)
            	key = '0';   // append a digit
            if (key >= '0' && key <= '9')
            {
	    		if (i == keylength)   // scroll
	    		{
	            	sb.deleteCharAt(0);
	                i--;
	    		}
	    		sb.insert(i++, key);
	            in.setField(sb);
            }
            else if (key == '\u0001' || key == '\b' || key == '\u007f')
            {
            	if (i > 0)
            	{
                    sb.deleteCharAt(--i);
                    in.setField(sb);
            	}
            }
            else if (key == '\u0005' || key == '\n')
            {
            	if (i > 1)
            	{
            		sb.deleteCharAt(i);   // drop the cursor
	                if (sb.length() == keylength)   // all filled
	                {
	                	int k = Integer.parseInt(sb.toString());
	                    if (k == prefRead(PREFS_KEY))
	                        m_keyTries++;
	                    else
	                    {
	                        m_keyTries = 0;
	                        prefWrite(PREFS_KEY, k);
	                    }
	                	prefSave();
	                }
            	}
                break;
            }
            else if (key == '\u0006')
                break;
	    	render();
            waitMs(64);
        }
        p.off();
        p.removeAll();
        if (sb.length() > 1 && eval())
        {
            p = new Vsprite();
            p.setColor(MENUCOLORBG);
        	p.addCenterBs("The key and PIN");
        	p.addCenterBs("do not agree.");
        	p.addCenterBs("Both must match");
        	p.addCenterBs("purchase info.");
            addCenter(p);
	    	render();
	        while (keyGet() == 0 && isRunning())
	            waitMs(64);
            remove(p);
            p.removeAll();
        }
    }

    void waitKey(int ms)
    {
    	render();
        m_mousex = 0;
        m_mousey = 0;
        while (!screenResize())
        {
        	waitMs(64);
        	ms -= m_tlast;
        	char key = keyGet();
            if (key == '\u0005' || key == '\u0006' || key == '\b' || key == ' ' || key == '5' || key == '\n'
            || !isRunning() || ms <= 0)
        		break;
        }
    }
}
