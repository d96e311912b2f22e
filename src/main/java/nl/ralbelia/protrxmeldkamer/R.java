package nl.ralbelia.protrxmeldkamer;

/** Centrale map voor de resource-identificatoren van de app. */
public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_bg = 0x7f040009;
        public static int ic_meldkamer_logo = 0x7f04000a;

        private drawable() {}
    }

    public static final class string {
        public static int app_naam = 0x7f090005;

        private string() {}
    }

    public static final class style {
        public static int Thema_Meldkamer = 0x7f0a0009;

        private style() {}
    }

}
