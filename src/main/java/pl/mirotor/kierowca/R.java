package pl.mirotor.kierowca;

/**
 * Identyfikatory zasobów aplikacji.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_taxi = 2131165303;
        public static int lajk_ikona_tlo = 2131165306;
        public static int lajk_kafelek_tlo = 2131165307;
        public static int lajk_karta_tlo = 2131165308;
        public static int lajk_licznik_tlo = 2131165309;
        public static int lajk_odznaka_tlo = 2131165310;
        public static int lajk_przycisk_ciemny = 2131165311;
        public static int lajk_przycisk_szary = 2131165312;
        public static int lajk_przycisk_zolty = 2131165313;
        public static int splash = 2131165327;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int lajk_alarm = 2131427361;
        public static int lajk_ikona = 2131427362;
        public static int lajk_kafelek = 2131427363;
        public static int lajk_karta_info = 2131427364;
        public static int lajk_karta_pytania = 2131427365;
        public static int lajk_karta_zlecenia = 2131427366;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034179;
    }

    public static final class id {
        private id() {}
        public static int alarm_blad = 2131230781;
        public static int alarm_kontener = 2131230782;
        public static int alarm_otworz = 2131230783;
        public static int info_akcja = 2131230831;
        public static int info_akcja2 = 2131230832;
        public static int info_tekst = 2131230833;
        public static int karta_do = 2131230835;
        public static int karta_info = 2131230836;
        public static int karta_odliczanie = 2131230837;
        public static int karta_odrzuc = 2131230838;
        public static int karta_przyjmij = 2131230839;
        public static int karta_tresc = 2131230840;
        public static int karta_tytul = 2131230841;
        public static int karta_uwagi = 2131230842;
        public static int karta_z = 2131230843;
        public static int lajk_odznaka = 2131230844;
        public static int pyt_kafelki = 2131230865;
        public static int pyt_pozniej = 2131230866;
        public static int pyt_tytul = 2131230867;
    }

    public static final class raw {
        private raw() {}
        public static int alarm_zlecenie = 2131558400;
        public static int anulowanie = 2131558401;
        public static int bip = 2131558402;
        public static int dzwonek_a = 2131558403;
        public static int dzwonek_b = 2131558404;
        public static int dzwonek_c = 2131558405;
        public static int gps = 2131558407;
        public static int pytanie_a = 2131558408;
        public static int pytanie_b = 2131558409;
        public static int wiadomosc = 2131558410;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int gcm_defaultSenderId = 2131623992;
        public static int google_api_key = 2131623993;
        public static int google_app_id = 2131623994;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int google_storage_bucket = 2131623996;
        public static int package_name = 2131623998;
        public static int project_id = 2131623999;
        public static int title_activity_main = 2131624002;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_Alarm = 2131689478;
        public static int AppTheme_NoActionBar = 2131689479;
        public static int AppTheme_NoActionBarLaunch = 2131689480;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }
}
