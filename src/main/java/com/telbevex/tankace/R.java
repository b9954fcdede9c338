package com.telbevex.tankace;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon48=0x7f020000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int app0=0x7f040000;
        public static final int app1=0x7f040001;
        public static final int app2=0x7f040002;
        public static final int app3=0x7f040003;
        public static final int app4=0x7f040004;
        public static final int collide=0x7f040005;
        public static final int f10=0x7f040006;
        public static final int f13=0x7f040007;
        public static final int f16=0x7f040008;
        public static final int help=0x7f040009;
        public static final int hit=0x7f04000a;
        public static final int layout=0x7f04000b;
        public static final int miss=0x7f04000c;
        public static final int motor=0x7f04000d;
        public static final int music2=0x7f04000e;
        public static final int music3=0x7f04000f;
        public static final int p3d=0x7f040010;
        public static final int shoot=0x7f040011;
        public static final int stinger=0x7f040012;
        public static final int stinger5=0x7f040013;
        public static final int turret2=0x7f040014;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
