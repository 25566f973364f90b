package com.example.sarayeshahzadeh;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int gold = 2131034206;

        public static int goldPlaceholder = 2131034207;

        public static int ic_launcher_background = 2131034210;

        public static int orginal = 2131034836;

        public static int orginalT = 2131034837;

        public static int white = 2131034860;
    }

    public static final class drawable {
        private drawable() {}

        public static int add = 2131165304;

        public static int alignleft = 2131165305;

        public static int amount = 2131165306;

        public static int amount_input = 2131165307;

        public static int app_logo = 2131165308;

        public static int bg = 2131165311;

        public static int bill = 2131165312;

        public static int black_circle = 2131165313;

        public static int bottom_arrow = 2131165314;

        public static int browser = 2131165315;

        public static int button_fill = 2131165324;

        public static int button_outline = 2131165325;

        public static int calendar = 2131165326;

        public static int camera = 2131165327;

        public static int camera_add_image = 2131165328;

        public static int card = 2131165329;

        public static int card_number_input = 2131165330;

        public static int credit = 2131165331;

        public static int dollar = 2131165337;

        public static int first_name = 2131165338;

        public static int gallery = 2131165339;

        public static int gradient = 2131165340;

        public static int hide = 2131165341;

        public static int home = 2131165342;

        public static int home_fill = 2131165343;

        public static int ic_launcher_background = 2131165354;

        public static int ic_launcher_foreground = 2131165355;

        public static int image_gallery = 2131165364;

        public static int invoice = 2131165365;

        public static int list = 2131165366;

        public static int list_fill = 2131165367;

        public static int logo = 2131165368;

        public static int logos = 2131165369;

        public static int maps = 2131165381;

        public static int maps_fill = 2131165382;

        public static int mobile = 2131165393;

        public static int money = 2131165394;

        public static int no_credit_card = 2131165433;

        public static int no_credit_card_fill = 2131165434;

        public static int nopicture_type = 2131165435;

        public static int notif_counter = 2131165436;

        public static int notification = 2131165437;

        public static int pass_input = 2131165450;

        public static int password = 2131165451;

        public static int reload = 2131165452;

        public static int right_arrow = 2131165453;

        public static int round_outline = 2131165454;

        public static int share = 2131165455;

        public static int shopping = 2131165456;

        public static int show = 2131165457;

        public static int simcard = 2131165458;

        public static int smartphone = 2131165459;

        public static int tag = 2131165460;

        public static int tag_fill = 2131165461;

        public static int time = 2131165463;

        public static int top_arrow = 2131165466;

        public static int transfer = 2131165468;

        public static int user = 2131165469;

        public static int verified_account = 2131165470;

        public static int wallet = 2131165471;

        public static int white_bg = 2131165472;

        public static int withdraw = 2131165473;
    }

    public static final class font {
        private font() {}

        public static int iransans = 2131230720;
    }

    public static final class id {
        private id() {}

        public static int ClockIcon = 2131296260;

        public static int CopyReCoverCode = 2131296261;

        public static int accountNumber = 2131296306;

        public static int action = 2131296307;

        public static int addCard = 2131296331;

        public static int addNewCard = 2131296332;

        public static int address = 2131296333;

        public static int amount = 2131296339;

        public static int amountBox = 2131296340;

        public static int amountLabel = 2131296341;

        public static int amountLable = 2131296342;

        public static int amountLetters = 2131296343;

        public static int arrow = 2131296349;

        public static int asset = 2131296351;

        public static int assetBalance = 2131296352;

        public static int asseticon = 2131296353;

        public static int authForCard = 2131296355;

        public static int backToApp = 2131296360;

        public static int backToNumber = 2131296361;

        public static int backToVerification = 2131296362;

        public static int bill = 2131296368;

        public static int billicon = 2131296369;

        public static int blockedIcon = 2131296370;

        public static int button = 2131296377;

        public static int calenderIcon = 2131296380;

        public static int camera = 2131296382;

        public static int card = 2131296384;

        public static int cardName = 2131296385;

        public static int cardNumber = 2131296386;

        public static int cardNumberInput = 2131296387;

        public static int cardNumberName = 2131296388;

        public static int cardSection = 2131296389;

        public static int cardShow = 2131296390;

        public static int cardUserName = 2131296391;

        public static int cardViewText = 2131296392;

        public static int changePass = 2131296402;

        public static int charge = 2131296403;

        public static int chargeicon = 2131296404;

        public static int checkBox = 2131296405;

        public static int codes = 2131296415;

        public static int counterBox = 2131296427;

        public static int counterNumber = 2131296428;

        public static int counterPlace = 2131296429;

        public static int darkCover = 2131296436;

        public static int date = 2131296437;

        public static int dateTime = 2131296440;

        public static int dateTimeLable = 2131296441;

        public static int dayliPrice = 2131296444;

        public static int description = 2131296451;

        public static int descriptionBox = 2131296452;

        public static int descriptionLabel = 2131296453;

        public static int descriptionSupport = 2131296454;

        public static int detail = 2131296461;

        public static int detailBox = 2131296462;

        public static int digit1Input = 2131296464;

        public static int digit1InputTwo = 2131296465;

        public static int digit2Input = 2131296466;

        public static int digit2InputTwo = 2131296467;

        public static int digit3Input = 2131296468;

        public static int digit3InputTwo = 2131296469;

        public static int digit4Input = 2131296470;

        public static int digit4InputTwo = 2131296471;

        public static int digit5Input = 2131296472;

        public static int digit5InputTwo = 2131296473;

        public static int digit6Input = 2131296474;

        public static int digit6InputTwo = 2131296475;

        public static int dot1 = 2131296483;

        public static int dot2 = 2131296484;

        public static int eyeIcon = 2131296509;

        public static int fromDate = 2131296525;

        public static int fromDateForSend = 2131296526;

        public static int fromLabel = 2131296527;

        public static int gallery = 2131296530;

        public static int goToApp = 2131296533;

        public static int header = 2131296540;

        public static int homeicon = 2131296545;

        public static int horizontalProgressBar = 2131296547;

        public static int identifyImage = 2131296551;

        public static int imageShow = 2131296556;

        public static int imgDelete = 2131296557;

        public static int inputGroupOne = 2131296562;

        public static int inputGroupOneLabel = 2131296563;

        public static int inputGroupTwo = 2131296564;

        public static int inputGroupTwoLabel = 2131296565;

        public static int internet = 2131296566;

        public static int interneticon = 2131296567;

        public static int invoice = 2131296569;

        public static int invoicePayment = 2131296570;

        public static int invoicePaymentLabel = 2131296571;

        public static int labelAddress = 2131296578;

        public static int labelIdentifyImage = 2131296579;

        public static int labelcardNumberInput = 2131296580;

        public static int line = 2131296586;

        public static int loading = 2131296592;

        public static int login = 2131296593;

        public static int loginDescription = 2131296594;

        public static int logo = 2131296595;

        public static int logoList = 2131296596;

        public static int map = 2131296598;

        public static int message = 2131296624;

        public static int mobileNumber = 2131296627;

        public static int mobileNumberBox = 2131296628;

        public static int mobineNewNumber = 2131296629;

        public static int name = 2131296662;

        public static int nameLabel = 2131296663;

        public static int nameOfCard = 2131296664;

        public static int nav = 2131296665;

        public static int newPhoto = 2131296677;

        public static int newRegister = 2131296678;

        public static int notifIcon = 2131296684;

        public static int nweNumber = 2131296688;

        public static int online = 2131296692;

        public static int onlinePayment = 2131296693;

        public static int onlinePaymentForCard = 2131296694;

        public static int onlinePaymentLabel = 2131296695;

        public static int openNotifPage = 2131296696;

        public static int otp = 2131296697;

        public static int paid = 2131296702;

        public static int password = 2131296708;

        public static int plus = 2131296715;

        public static int policy = 2131296716;

        public static int progressBar = 2131296722;

        public static int reSend = 2131296727;

        public static int reTry = 2131296728;

        public static int reTryAgainText = 2131296729;

        public static int recoverCode = 2131296730;

        public static int recoverFour = 2131296731;

        public static int recoverOne = 2131296732;

        public static int recoverTree = 2131296733;

        public static int recoverTwo = 2131296734;

        public static int recoveryDescription = 2131296735;

        public static int recoveryPage = 2131296736;

        public static int recyclerview = 2131296738;

        public static int refrenceNumber = 2131296739;

        public static int refrenceNumberLable = 2131296740;

        public static int registBtn = 2131296741;

        public static int register = 2131296742;

        public static int request = 2131296743;

        public static int retryAgain = 2131296744;

        public static int retryIcon = 2131296745;

        public static int rl_gallery = 2131296751;

        public static int rl_new_photo = 2131296752;

        public static int sendDocs = 2131296792;

        public static int setRequestForMoney = 2131296793;

        public static int shareTitle = 2131296794;

        public static int sheba = 2131296797;

        public static int shebaLable = 2131296798;

        public static int shop = 2131296799;

        public static int shopicon = 2131296800;

        public static int showAsset = 2131296802;

        public static int showAssetLabel = 2131296803;

        public static int showCardNumber = 2131296804;

        public static int showTextMessage = 2131296807;

        public static int signin = 2131296809;

        public static int specialservices = 2131296821;

        public static int specialservicesicon = 2131296822;

        public static int spinner = 2131296823;

        public static int status = 2131296840;

        public static int submit = 2131296844;

        public static int submitAuthForCard = 2131296845;

        public static int submitRequest = 2131296846;

        public static int submited = 2131296848;

        public static int supportNumber = 2131296849;

        public static int text = 2131296865;

        public static int time = 2131296881;

        public static int timeCounter = 2131296882;

        public static int title = 2131296883;

        public static int toDate = 2131296886;

        public static int toDateForSend = 2131296887;

        public static int toLabel = 2131296888;

        public static int total = 2131296893;

        public static int trackingNumber = 2131296895;

        public static int trackingNumberLable = 2131296896;

        public static int transactions = 2131296897;

        public static int transfer = 2131296898;

        public static int transfericon = 2131296899;

        public static int tryIcon = 2131296908;

        public static int tryToConnect = 2131296909;

        public static int tv_delete = 2131296910;

        public static int tv_edit = 2131296911;

        public static int uploadOption = 2131296916;

        public static int user = 2131296918;

        public static int userName = 2131296919;

        public static int userRegisterText = 2131296920;

        public static int username = 2131296921;

        public static int wallet = 2131296931;

        public static int walleticon = 2131296932;

        public static int witdraw = 2131296934;

        public static int withdraw = 2131296937;

        public static int withdrawicon = 2131296938;
    }

    public static final class layout {
        private layout() {}

        public static int activity_add_new_card = 2131492892;

        public static int activity_app = 2131492893;

        public static int activity_asset = 2131492894;

        public static int activity_asset_list = 2131492895;

        public static int activity_change_pass_word = 2131492896;

        public static int activity_charge_wallet = 2131492897;

        public static int activity_go_to_auth_and_complate_card_number = 2131492898;

        public static int activity_intro = 2131492899;

        public static int activity_login_or_register = 2131492900;

        public static int activity_main = 2131492901;

        public static int activity_mobile_number = 2131492902;

        public static int activity_notifications = 2131492903;

        public static int activity_online_payment_for_card = 2131492904;

        public static int activity_password = 2131492905;

        public static int activity_re_cover_code = 2131492906;

        public static int activity_recovery_account_page = 2131492907;

        public static int activity_register = 2131492908;

        public static int activity_request_for_creadit_card = 2131492909;

        public static int activity_submit_recipt_page = 2131492910;

        public static int activity_transfer_money = 2131492911;

        public static int activity_transfer_port = 2131492912;

        public static int activity_transfer_recipt = 2131492913;

        public static int activity_veryfication_code = 2131492914;

        public static int activity_wallet = 2131492915;

        public static int choose_camera_or_gallery = 2131492916;

        public static int dialog_withdraw = 2131492934;

        public static int item_asset = 2131492935;

        public static int item_notif = 2131492936;

        public static int payment_method = 2131492994;

        public static int soinner_item = 2131492999;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 2131623936;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;

        public static int ic_launcher_foreground = 2131689473;

        public static int ic_launcher_round = 2131689474;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820572;

        public static int loginDescription = 2131820599;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_SarayeShahzadeh = 2131886194;

        public static int Theme_SarayeShahzadeh = 2131886697;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;

        public static int data_extraction_rules = 2132017153;

        public static int network_security_config = 2132017154;

        public static int progress = 2132017155;

        public static int provider_paths = 2132017156;
    }
}
