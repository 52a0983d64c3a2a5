package net.lannodor.tvx;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int halv = 0x7f03000b;
        public static int hatter = 0x7f03000c;
        public static int kek = 0x7f03000d;
        public static int panel = 0x7f030011;
        public static int piros = 0x7f030012;
        public static int sarga = 0x7f030014;
        public static int szoveg = 0x7f030016;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f050000;
        public static int ikon = 0x7f050058;
        public static int kartya = 0x7f050059;
        public static int uzenet_hatter = 0x7f050067;
    }

    public static final class id {
        private id() {}

        public static int aktivalas = 0x7f070027;
        public static int allapot = 0x7f070029;
        public static int borito = 0x7f07002d;
        public static int cim = 0x7f070032;
        public static int datum = 0x7f070033;
        public static int eredeti = 0x7f070037;
        public static int evadok = 0x7f070038;
        public static int figyelmeztetes = 0x7f07006b;
        public static int fulek = 0x7f070071;
        public static int fulek_sor = 0x7f070072;
        public static int gombok = 0x7f070073;
        public static int gorgeto = 0x7f070074;
        public static int hatterkep = 0x7f070075;
        public static int hely = 0x7f070076;
        public static int hiba = 0x7f070077;
        public static int hiba_info = 0x7f070078;
        public static int hiba_szoveg = 0x7f070079;
        public static int hirsav = 0x7f07007b;
        public static int hom = 0x7f07007c;
        public static int idojaras = 0x7f07007f;
        public static int ikon = 0x7f070080;
        public static int info = 0x7f070081;
        public static int kep = 0x7f070085;
        public static int keres_db = 0x7f070086;
        public static int keres_mezo = 0x7f070087;
        public static int keres_modok = 0x7f070088;
        public static int keres_sor = 0x7f070089;
        public static int kereso_gomb = 0x7f07008a;
        public static int kezdo = 0x7f07008b;
        public static int kis_allapot = 0x7f07008c;
        public static int kis_kep = 0x7f07008d;
        public static int kis_keret = 0x7f07008e;
        public static int kis_lejatszo = 0x7f07008f;
        public static int kod = 0x7f070090;
        public static int kod_info = 0x7f070091;
        public static int leiras = 0x7f070092;
        public static int lista = 0x7f070095;
        public static int lista_doboz = 0x7f070096;
        public static int menu = 0x7f070099;
        public static int menu_gomb = 0x7f07009a;
        public static int meta = 0x7f07009b;
        public static int most = 0x7f07009c;
        public static int mufaj_gomb = 0x7f07009d;
        public static int napok = 0x7f07009e;
        public static int nev = 0x7f07009f;
        public static int nevnap = 0x7f0700a1;
        public static int ora = 0x7f0700a9;
        public static int osd = 0x7f0700aa;
        public static int osd_cim = 0x7f0700ab;
        public static int osd_ido = 0x7f0700ac;
        public static int osd_jel = 0x7f0700ad;
        public static int osd_sav = 0x7f0700ae;
        public static int p_cim = 0x7f0700af;
        public static int p_leiras = 0x7f0700b0;
        public static int p_meta = 0x7f0700b1;
        public static int p_sugo = 0x7f0700b2;
        public static int reszek = 0x7f0700b4;
        public static int reszlet = 0x7f0700b5;
        public static int sav = 0x7f0700b8;
        public static int sorok = 0x7f0700b9;
        public static int stab = 0x7f0700bb;
        public static int szemely_sor = 0x7f0700be;
        public static int szemelyek = 0x7f0700bf;
        public static int szuro = 0x7f0700c0;
        public static int tartalom = 0x7f0700ce;
        public static int tolt = 0x7f0700d4;
        public static int udv = 0x7f0700d5;
        public static int uzenet_reteg = 0x7f0700d6;
        public static int widget_doboz = 0x7f0700da;
        public static int widget_jelzo = 0x7f0700db;
        public static int widget_mas = 0x7f0700dc;
    }

    public static final class layout {
        private layout() {}

        public static int activity_bongeszo = 0x7f090000;
        public static int activity_film = 0x7f090001;
        public static int activity_lejatszo = 0x7f090002;
        public static int activity_main = 0x7f090003;
        public static int activity_radio = 0x7f090004;
        public static int activity_vod = 0x7f090005;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0b0001;
    }

    public static final class style {
        private style() {}

        public static int Tema = 0x7f0c0020;
    }

    public static final class xml {
        private xml() {}

        public static int fajlok = 0x7f0e0000;
    }
}
