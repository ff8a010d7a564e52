package in.dando.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int card = 2131230828;
        public static int avatar = 2131230804;
        public static int name = 2131231039;
        public static int phone = 2131231092;
        public static int price = 2131231103;
        public static int eta = 2131230903;
        public static int track = 2131231237;
        public static int hello = 2131230935;
        public static int mark = 2131230975;
        public static int liveDot = 2131230971;
        public static int title = 2131231229;
        public static int subtitle = 2131231188;
        public static int heading = 2131230934;
        public static int label = 2131230957;
        public static int container = 2131230848;
        public static int match = 2131230978;

        public static int locate = 2131230972;
        public static int pickup = 2131231094;
        public static int drop = 2131230885;
        public static int dropHint = 2131230886;
        public static int find = 2131230913;

        public static int badge = 2131230806;
        public static int me = 2131231001;
        public static int fare = 2131230908;

        public static int listTitle = 2131230969;
        public static int progress = 2131231104;
        public static int empty = 2131230897;
        public static int recents = 2131231111;
        public static int back = 2131230805;

        public static int refresh = 2131231114;
        public static int action = 2131230768;
        public static int sub = 2131231185;

        public static int nav = 2131231040;
        public static int updated = 2131231253;

        public static int dropMap = 2131230887;
        public static int book = 2131230813;

        public static int state = 2131231180;
        public static int sos = 2131231164;

        public static int pickupMap = 2131231096;
        public static int pickupHint = 2131231095;
        public static int confirm = 2131230846;

        public static int map = 2131230974;
        public static int radius = 2131231108;
        public static int search = 2131231134;
        public static int place = 2131231098;
        public static int done = 2131230878;

        public static int seatsMinus = 2131231146;
        public static int seats = 2131231145;
        public static int seatsPlus = 2131231147;

        public static int who = 2131231263;
        public static int payBtn = 2131231089;
        public static int pay = 2131231088;

        public static int route = 2131231122;
        public static int fromTv = 2131230924;
        public static int toTv = 2131231232;
        public static int seatsTv = 2131231148;
        public static int whenTv = 2131231262;

        public static int list = 2131230967;
        public static int recentTitle = 2131231110;

        public static int bargain = 2131230807;

        public static int ref = 2131231113;

        public static int tileTitle = 2131231226;
        public static int tileSub = 2131231225;

        public static int nav_bookings = 2131231041;
        public static int nav_ride = 2131231043;
        public static int nav_profile = 2131231042;

        public static int tileImg = 2131231223;
        public static int tileFarm = 2131231221;
        public static int tileGoods = 2131231222;
        public static int tileShared = 2131231224;
        public static int tileCommunity = 2131231220;

        public static int icon = 2131230941;

        public static int panel = 2131231079;

        public static int otpLayout = 2131231075;
        public static int otp = 2131231074;
        public static int phoneLayout = 2131231093;

        public static int tag = 2131231190;
        public static int times = 2131231228;

        public static int menu = 2131231002;
        public static int menuSub = 2131231003;
        public static int menuTitle = 2131231004;

        public static int share = 2131231152;
    }

    public static final class layout {
        private layout() {}

        public static int item_option = 2131427388;
        public static int item_booking = 2131427386;
        public static int item_place = 2131427389;
        public static int fragment_ride = 2131427383;
        public static int tile_service = 2131427451;
        public static int fragment_list = 2131427381;
        public static int item_menu = 2131427387;
        public static int fragment_profile = 2131427382;

        public static int activity_map_pick = 2131427358;
        public static int activity_home = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_status = 2131427360;
        public static int activity_results = 2131427359;
        public static int activity_track = 2131427361;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_locate = 2131165359;
        public static int ic_launcher = 2131165357;
        public static int ic_logo = 2131165360;
        public static int ic_ride = 2131165378;
        public static int ic_person = 2131165376;
        public static int ic_list = 2131165358;
        public static int ic_map = 2131165364;
        public static int ic_pin = 2131165377;
        public static int dot_blue = 2131165341;
        public static int dot_green = 2131165342;
        public static int dot_red = 2131165343;
        public static int dot_white = 2131165344;
        public static int bg_header = 2131165305;
        public static int veh_auto = 2131165472;
        public static int veh_car = 2131165473;
        public static int veh_tractor = 2131165474;
        public static int veh_truck = 2131165475;
    }

    public static final class style {
        private style() {}
        public static int Theme_Dando = 2131821092;
        public static int Shape_Dando = 2131820887;
        public static int Cta = 2131820834;
        public static int Heading = 2131820835;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755040;
        public static int tagline = 2131755252;
        public static int gcm_defaultSenderId = 2131755114;
        public static int google_api_key = 2131755115;
        public static int google_app_id = 2131755116;
        public static int google_crash_reporting_api_key = 2131755117;
        public static int google_storage_bucket = 2131755118;
        public static int project_id = 2131755235;
    }

    public static final class color {
        private color() {}
        public static int ink = 2131034225;
        public static int accent = 2131034137;
        public static int brand = 2131034146;
        public static int brand_dark = 2131034147;
        public static int muted = 2131034880;
        public static int surface = 2131034899;
        public static int page = 2131034884;
        public static int ok = 2131034883;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav = 2131558400;
    }
}
