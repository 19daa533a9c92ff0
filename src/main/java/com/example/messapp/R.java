package com.example.messapp;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static int editTextBackgroundColor = 2130903453;

        public static int editTextBorderColor = 2130903454;

        public static int editTextFocusColor = 2130903456;
    }

    public static final class color {

        private color() {}

        public static int black = 2131034145;

        public static int blue = 2131034146;

        public static int bubble_in = 2131034153;

        public static int bubble_out = 2131034154;

        public static int call_missed = 2131034157;

        public static int check_read = 2131034164;

        public static int classic_bg = 2131034165;

        public static int classic_blue = 2131034166;

        public static int classic_blue_deep = 2131034167;

        public static int classic_blue_light = 2131034168;

        public static int classic_surface = 2131034169;

        public static int classic_surface_variant = 2131034170;

        public static int classic_text = 2131034171;

        public static int classic_text_dim = 2131034172;

        public static int icon_on_primary = 2131034232;

        public static int message_text = 2131034832;

        public static int profile_border = 2131034898;

        public static int profile_danger = 2131034899;

        public static int profile_edit_card = 2131034900;

        public static int profile_edit_card_border = 2131034901;

        public static int profile_edit_info_bg = 2131034902;

        public static int profile_edit_info_border = 2131034903;

        public static int profile_edit_info_text = 2131034904;

        public static int profile_faint = 2131034905;

        public static int time_on_in = 2131034918;

        public static int time_on_out = 2131034919;

        public static int white = 2131034922;
    }

    public static final class dimen {

        private dimen() {}

        public static int button_corner_radius = 2131099730;

        public static int button_height = 2131099731;

        public static int button_text_size = 2131099732;

        public static int input_corner_radius = 2131099805;

        public static int input_horizontal_padding = 2131099806;

        public static int input_text_size = 2131099807;

        public static int input_vertical_padding = 2131099808;

        public static int item_avatar_size = 2131099809;

        public static int item_avatar_small = 2131099810;

        public static int item_horizontal_padding = 2131099811;

        public static int item_vertical_padding = 2131099815;

        public static int message_bubble_corner_radius = 2131100241;

        public static int message_bubble_horizontal_padding = 2131100242;

        public static int message_bubble_max_width = 2131100243;

        public static int message_bubble_vertical_padding = 2131100244;

        public static int message_horizontal_padding = 2131100245;

        public static int message_vertical_padding = 2131100246;

        public static int profile_mobile_avatar_size = 2131100460;

        public static int profile_mobile_button_height = 2131100461;

        public static int profile_mobile_cover_height = 2131100462;

        public static int profile_mobile_padding = 2131100463;

        public static int profile_mobile_tab_height = 2131100464;

        public static int screen_horizontal_margin = 2131100465;

        public static int screen_vertical_margin = 2131100466;

        public static int spacing_large = 2131100467;

        public static int spacing_medium = 2131100468;

        public static int spacing_small = 2131100469;

        public static int spacing_tiny = 2131100470;

        public static int spacing_xlarge = 2131100471;

        public static int text_body = 2131100472;

        public static int text_hint = 2131100473;

        public static int text_small = 2131100474;

        public static int text_subtitle = 2131100475;

        public static int text_title = 2131100476;

        public static int top_bar_height = 2131100485;

        public static int top_bar_horizontal_padding = 2131100486;

        public static int top_bar_icon_size = 2131100487;

        public static int top_bar_title_size = 2131100488;
    }

    public static final class drawable {

        private drawable() {}

        public static int avatar_placeholder = 2131165304;

        public static int badge_background = 2131165307;

        public static int badge_icon_circle_bg = 2131165308;

        public static int badge_selected_border = 2131165309;

        public static int badges_header_gradient = 2131165310;

        public static int bg_call_avatar = 2131165311;

        public static int bg_call_button = 2131165312;

        public static int bg_call_button_accept = 2131165313;

        public static int bg_call_button_end = 2131165314;

        public static int bg_call_button_on = 2131165315;

        public static int bg_call_screen = 2131165316;

        public static int bg_folder_tab_active = 2131165317;

        public static int bg_folder_tabs = 2131165318;

        public static int bg_group_tile = 2131165319;

        public static int bg_group_type_icon = 2131165320;

        public static int bg_group_type_icon_off = 2131165321;

        public static int bg_icon_button = 2131165322;

        public static int bg_search_field = 2131165323;

        public static int bg_unread_badge = 2131165324;

        public static int chip_background = 2131165333;

        public static int circle_color_background = 2131165334;

        public static int circle_selected_border = 2131165335;

        public static int date_chip_background = 2131165355;

        public static int edit_text_border = 2131165361;

        public static int group_6 = 2131165364;

        public static int ic_arrow_back = 2131165365;

        public static int ic_arrow_down = 2131165367;

        public static int ic_attach = 2131165368;

        public static int ic_badge_admin = 2131165369;

        public static int ic_badge_none = 2131165370;

        public static int ic_badge_tester = 2131165371;

        public static int ic_badge_verified = 2131165372;

        public static int ic_bolt = 2131165373;

        public static int ic_calendar = 2131165374;

        public static int ic_call_end = 2131165381;

        public static int ic_call_incoming = 2131165382;

        public static int ic_call_missed = 2131165383;

        public static int ic_call_notification = 2131165384;

        public static int ic_call_outgoing = 2131165385;

        public static int ic_call_phone = 2131165386;

        public static int ic_camera = 2131165387;

        public static int ic_channel = 2131165388;

        public static int ic_check = 2131165389;

        public static int ic_check_circle = 2131165390;

        public static int ic_chevron_right = 2131165391;

        public static int ic_copy = 2131165394;

        public static int ic_design_classic = 2131165395;

        public static int ic_document = 2131165396;

        public static int ic_download = 2131165397;

        public static int ic_edit = 2131165398;

        public static int ic_emoji = 2131165399;

        public static int ic_flag = 2131165400;

        public static int ic_group = 2131165401;

        public static int ic_info_outline = 2131165402;

        public static int ic_info_small = 2131165403;

        public static int ic_launcher_background = 2131165405;

        public static int ic_launcher_foreground = 2131165406;

        public static int ic_link = 2131165407;

        public static int ic_lock = 2131165408;

        public static int ic_logout = 2131165409;

        public static int ic_mic = 2131165413;

        public static int ic_mic_off = 2131165414;

        public static int ic_more_vert = 2131165415;

        public static int ic_msg_check = 2131165416;

        public static int ic_msg_check_double = 2131165417;

        public static int ic_open_external = 2131165422;

        public static int ic_person_add = 2131165423;

        public static int ic_play = 2131165424;

        public static int ic_profile_message = 2131165425;

        public static int ic_report = 2131165426;

        public static int ic_search = 2131165427;

        public static int ic_search_gray = 2131165429;

        public static int ic_share = 2131165430;

        public static int ic_shield = 2131165431;

        public static int ic_star_plus = 2131165432;

        public static int ic_support = 2131165433;

        public static int ic_theme_dark = 2131165434;

        public static int ic_theme_light = 2131165435;

        public static int ic_volume_off = 2131165436;

        public static int ic_volume_up = 2131165437;

        public static int message_avatar_background = 2131165460;

        public static int message_background = 2131165461;

        public static int message_bubble_in = 2131165462;

        public static int message_bubble_out = 2131165463;

        public static int online_dot_dialog = 2131165515;

        public static int profile_album_bg = 2131165516;

        public static int profile_avatar_border = 2131165517;

        public static int profile_avatar_ring = 2131165518;

        public static int profile_badge_chip_bg = 2131165519;

        public static int profile_color_preview_bg = 2131165520;

        public static int profile_count_bg = 2131165521;

        public static int profile_cover_default = 2131165522;

        public static int profile_dot_active_bg = 2131165523;

        public static int profile_dot_inactive_bg = 2131165524;

        public static int profile_edit_camera_bg = 2131165525;

        public static int profile_edit_card_bg = 2131165526;

        public static int profile_edit_header_ring = 2131165527;

        public static int profile_edit_info_bg = 2131165528;

        public static int profile_empty_bg = 2131165529;

        public static int profile_file_icon_bg = 2131165530;

        public static int profile_footer_bg = 2131165531;

        public static int profile_link_icon_bg = 2131165532;

        public static int profile_media_more_bg = 2131165533;

        public static int profile_online_dot = 2131165534;

        public static int profile_status_dot_offline = 2131165535;

        public static int profile_status_dot_online = 2131165536;

        public static int profile_tab_active_bg = 2131165537;

        public static int profile_tab_bg = 2131165538;

        public static int profile_username_bg = 2131165539;

        public static int search_background = 2131165540;
    }

    public static final class id {

        private id() {}

        public static int acceptGroup = 2131230736;

        public static int actionsCard = 2131230791;

        public static int actionsRow = 2131230792;

        public static int albumBottomRow = 2131230797;

        public static int albumCell4 = 2131230798;

        public static int albumContainer = 2131230799;

        public static int albumImage0 = 2131230800;

        public static int albumImage1 = 2131230801;

        public static int albumImage2 = 2131230802;

        public static int albumImage3 = 2131230803;

        public static int albumMore = 2131230804;

        public static int albumTopRow = 2131230805;

        public static int appBar = 2131230815;

        public static int avatarCard = 2131230823;

        public static int avatarRing = 2131230824;

        public static int avatarWrapper = 2131230825;

        public static int badgeCaption = 2131230827;

        public static int badgeContainer = 2131230828;

        public static int badgeIconBg = 2131230829;

        public static int badgeWrapper = 2131230830;

        public static int badgesBlock = 2131230831;

        public static int badgesTitle = 2131230832;

        public static int bioCaption = 2131230839;

        public static int bottomBar = 2131230842;

        public static int buttonAccept = 2131230847;

        public static int buttonAttach = 2131230848;

        public static int buttonBack = 2131230849;

        public static int buttonCall = 2131230850;

        public static int buttonCamera = 2131230851;

        public static int buttonCancel = 2131230852;

        public static int buttonChipRemove = 2131230853;

        public static int buttonClose = 2131230854;

        public static int buttonContact = 2131230855;

        public static int buttonCopyLink = 2131230856;

        public static int buttonCreate = 2131230857;

        public static int buttonDecline = 2131230858;

        public static int buttonEditDescription = 2131230859;

        public static int buttonEmoji = 2131230860;

        public static int buttonEnd = 2131230861;

        public static int buttonGroupAccept = 2131230862;

        public static int buttonGroupCamera = 2131230863;

        public static int buttonGroupDecline = 2131230864;

        public static int buttonGroupEnd = 2131230865;

        public static int buttonGroupMute = 2131230866;

        public static int buttonGroupScreen = 2131230867;

        public static int buttonGroupSound = 2131230868;

        public static int buttonInviteAdd = 2131230869;

        public static int buttonLeave = 2131230870;

        public static int buttonLogin = 2131230871;

        public static int buttonMenu = 2131230872;

        public static int buttonMessage = 2131230873;

        public static int buttonMore = 2131230874;

        public static int buttonMute = 2131230875;

        public static int buttonPickAvatar = 2131230877;

        public static int buttonPickAvatarText = 2131230878;

        public static int buttonPickPhoto = 2131230879;

        public static int buttonRegister = 2131230880;

        public static int buttonRemove = 2131230881;

        public static int buttonRename = 2131230882;

        public static int buttonReplyCancel = 2131230883;

        public static int buttonReport = 2131230884;

        public static int buttonSave = 2131230885;

        public static int buttonSaveDescription = 2131230886;

        public static int buttonSaveName = 2131230887;

        public static int buttonScreen = 2131230888;

        public static int buttonScrollDown = 2131230889;

        public static int buttonSearch = 2131230890;

        public static int buttonSend = 2131230891;

        public static int buttonSound = 2131230892;

        public static int buttonSpeaker = 2131230893;

        public static int buttonSubmit = 2131230894;

        public static int callAvatar = 2131230896;

        public static int callButtons = 2131230897;

        public static int callLog = 2131230898;

        public static int callName = 2131230900;

        public static int callRoot = 2131230901;

        public static int callStatus = 2131230902;

        public static int callTimer = 2131230903;

        public static int cameraGroup = 2131230904;

        public static int cardBolts = 2131230906;

        public static int cardMore = 2131230907;

        public static int cardPremium = 2131230908;

        public static int cardTypeChannel = 2131230909;

        public static int cardTypeGroup = 2131230910;

        public static int checkBox = 2131230920;

        public static int collectionBadgeContainer = 2131230932;

        public static int colorCheck = 2131230933;

        public static int colorCircle = 2131230934;

        public static int colorGrid = 2131230935;

        public static int colorHeader = 2131230936;

        public static int colorSelectedBorder = 2131230937;

        public static int contentScroll = 2131230944;

        public static int declineGroup = 2131230959;

        public static int descriptionTitleRow = 2131230964;

        public static int dotFiles = 2131230978;

        public static int dotFilesMark = 2131230979;

        public static int dotGroups = 2131230980;

        public static int dotGroupsMark = 2131230981;

        public static int dotLinks = 2131230982;

        public static int dotLinksMark = 2131230983;

        public static int dotMedia = 2131230984;

        public static int dotMediaMark = 2131230985;

        public static int dotMembers = 2131230986;

        public static int dotMembersMark = 2131230987;

        public static int dotsRow = 2131230988;

        public static int editGroupDescription = 2131231003;

        public static int editGroupName = 2131231004;

        public static int editTextBio = 2131231005;

        public static int editTextDisplayName = 2131231006;

        public static int editTextEmail = 2131231007;

        public static int editTextGroupDescription = 2131231008;

        public static int editTextGroupName = 2131231009;

        public static int editTextMessage = 2131231010;

        public static int editTextPassword = 2131231011;

        public static int editTextPasswordConfirm = 2131231012;

        public static int editTextSearch = 2131231013;

        public static int editTextSearchUsers = 2131231014;

        public static int editTextUsername = 2131231015;

        public static int endGroup = 2131231021;

        public static int fabNewChat = 2131231029;

        public static int fileContainer = 2131231031;

        public static int fileIcon = 2131231032;

        public static int fileNameText = 2131231033;

        public static int fileOpenButton = 2131231034;

        public static int fileSizeText = 2131231035;

        public static int filesPageAll = 2131231036;

        public static int filesPageCount = 2131231037;

        public static int filesPageEmpty = 2131231038;

        public static int filesPageList = 2131231039;

        public static int filesPageMore = 2131231040;

        public static int folderTabs = 2131231053;

        public static int footerBar = 2131231054;

        public static int groupCallControls = 2131231064;

        public static int groupCallName = 2131231065;

        public static int groupCallRoot = 2131231066;

        public static int groupCallStatus = 2131231067;

        public static int groupCallTimer = 2131231068;

        public static int groupMuteLabel = 2131231069;

        public static int groupParticipants = 2131231070;

        public static int groupScreenLabel = 2131231071;

        public static int groupSoundLabel = 2131231072;

        public static int groupsPageAll = 2131231076;

        public static int groupsPageCount = 2131231077;

        public static int groupsPageEmpty = 2131231078;

        public static int groupsPageList = 2131231079;

        public static int groupsPageMore = 2131231080;

        public static int groupsPageTitle = 2131231081;

        public static int headerGradient = 2131231082;

        public static int headerShell = 2131231083;

        public static int headerTop = 2131231084;

        public static int identity = 2131231096;

        public static int identityRow = 2131231097;

        public static int imageAvatar = 2131231102;

        public static int imageBadge = 2131231103;

        public static int imageCallIcon = 2131231104;

        public static int imageChecks = 2131231105;

        public static int imageFullscreen = 2131231106;

        public static int imageGroupAvatar = 2131231107;

        public static int imageMessage = 2131231108;

        public static int imageView = 2131231109;

        public static int incomingControls = 2131231112;

        public static int infoCard = 2131231115;

        public static int inputInviteUsername = 2131231116;

        public static int inputLayout = 2131231117;

        public static int inputWrapper = 2131231118;

        public static int inviteMemberRow = 2131231120;

        public static int ivAvatar = 2131231125;

        public static int ivDesign = 2131231126;

        public static int ivTheme = 2131231127;

        public static int legalWebView = 2131231135;

        public static int linksPageAll = 2131231140;

        public static int linksPageCount = 2131231141;

        public static int linksPageEmpty = 2131231142;

        public static int linksPageList = 2131231143;

        public static int linksPageMore = 2131231144;

        public static int logo = 2131231147;

        public static int main = 2131231149;

        public static int mediaPageAll = 2131231175;

        public static int mediaPageCount = 2131231176;

        public static int mediaPageEmpty = 2131231177;

        public static int mediaPageGrid = 2131231178;

        public static int mediaPageMore = 2131231179;

        public static int messageColumn = 2131231181;

        public static int messageContainer = 2131231182;

        public static int messageRow = 2131231183;

        public static int messageRowWrapper = 2131231184;

        public static int metaRow = 2131231185;

        public static int muteGroup = 2131231219;

        public static int muteLabel = 2131231220;

        public static int nameBadgeGroup = 2131231221;

        public static int nameRow = 2131231222;

        public static int onlineDot = 2131231244;

        public static int onlineIndicator = 2131231245;

        public static int participantAvatar = 2131231269;

        public static int participantMute = 2131231270;

        public static int participantName = 2131231271;

        public static int participantState = 2131231272;

        public static int participantVideo = 2131231273;

        public static int participantVolume = 2131231274;

        public static int peerVolume = 2131231279;

        public static int peerVolumeGroup = 2131231280;

        public static int profileCard = 2131231287;

        public static int profileColorValue = 2131231288;

        public static int profileScroll = 2131231289;

        public static int reactionGroup = 2131231294;

        public static int recyclerViewBadges = 2131231296;

        public static int recyclerViewContacts = 2131231297;

        public static int recyclerViewDialogs = 2131231298;

        public static int recyclerViewEmoji = 2131231299;

        public static int recyclerViewMessages = 2131231300;

        public static int recyclerViewResults = 2131231301;

        public static int recyclerViewUsers = 2131231302;

        public static int registrationRow = 2131231303;

        public static int remoteVideoContainer = 2131231304;

        public static int remoteVideoView = 2131231305;

        public static int replyContainer = 2131231306;

        public static int replyName = 2131231307;

        public static int replyPreviewLayout = 2131231308;

        public static int replyPreviewName = 2131231309;

        public static int replyPreviewText = 2131231310;

        public static int replyText = 2131231311;

        public static int rootFullscreen = 2131231318;

        public static int rootLayout = 2131231319;

        public static int rowAbout = 2131231321;

        public static int rowBuyBolts = 2131231322;

        public static int rowDesign = 2131231323;

        public static int rowLegalPrivacy = 2131231324;

        public static int rowLegalSupport = 2131231325;

        public static int rowLegalTerms = 2131231326;

        public static int rowLogout = 2131231327;

        public static int rowPlus = 2131231328;

        public static int rowPrivacy = 2131231329;

        public static int rowShowBadges = 2131231330;

        public static int rowShowLastSeen = 2131231331;

        public static int rowTheme = 2131231332;

        public static int screenGroup = 2131231339;

        public static int screenLabel = 2131231340;

        public static int scrollBody = 2131231342;

        public static int scrollContent = 2131231343;

        public static int selectedBorder = 2131231360;

        public static int selectedContainer = 2131231361;

        public static int selectedScroll = 2131231362;

        public static int senderBadgeContainer = 2131231364;

        public static int senderRow = 2131231365;

        public static int soundGroup = 2131231380;

        public static int soundLabel = 2131231381;

        public static int speakerGroup = 2131231384;

        public static int statusDot = 2131231402;

        public static int statusRow = 2131231403;

        public static int subtitleText = 2131231408;

        public static int swDesign = 2131231410;

        public static int swShowBadges = 2131231411;

        public static int swShowLastSeen = 2131231412;

        public static int swTheme = 2131231413;

        public static int swipeRefresh = 2131231414;

        public static int tabFiles = 2131231415;

        public static int tabFilesCount = 2131231416;

        public static int tabFilesTitle = 2131231417;

        public static int tabGroups = 2131231418;

        public static int tabGroupsCount = 2131231419;

        public static int tabGroupsTitle = 2131231420;

        public static int tabLinks = 2131231421;

        public static int tabLinksCount = 2131231422;

        public static int tabLinksTitle = 2131231423;

        public static int tabMedia = 2131231424;

        public static int tabMediaCount = 2131231425;

        public static int tabMediaTitle = 2131231426;

        public static int tabMembers = 2131231427;

        public static int tabMembersCount = 2131231428;

        public static int tabMembersTitle = 2131231429;

        public static int tabsRow = 2131231431;

        public static int textBadgesCount = 2131231447;

        public static int textBadgesHint = 2131231448;

        public static int textBio = 2131231449;

        public static int textCallLabel = 2131231450;

        public static int textCallTime = 2131231451;

        public static int textChipLabel = 2131231452;

        public static int textDate = 2131231453;

        public static int textDescriptionTitle = 2131231454;

        public static int textDisplayName = 2131231455;

        public static int textDisplayNameInfo = 2131231456;

        public static int textDisplayNamePreview = 2131231457;

        public static int textEmoji = 2131231458;

        public static int textEmpty = 2131231459;

        public static int textFooterCount = 2131231461;

        public static int textGoToLogin = 2131231462;

        public static int textGoToRegister = 2131231463;

        public static int textGroupMeta = 2131231464;

        public static int textLastMessage = 2131231465;

        public static int textLeaveLabel = 2131231466;

        public static int textLegalConsent = 2131231467;

        public static int textMessage = 2131231468;

        public static int textNoBadges = 2131231469;

        public static int textRegisteredAt = 2131231470;

        public static int textSelectedCount = 2131231471;

        public static int textSenderName = 2131231472;

        public static int textStatus = 2131231476;

        public static int textTime = 2131231477;

        public static int textUnreadCount = 2131231479;

        public static int textUsername = 2131231480;

        public static int textUsernamePreview = 2131231481;

        public static int textView = 2131231482;

        public static int textView3 = 2131231483;

        public static int titleText = 2131231496;

        public static int topBar = 2131231500;

        public static int tvDesignLabel = 2131231514;

        public static int tvThemeLabel = 2131231515;

        public static int tvUserName = 2131231516;

        public static int tvUserRegisteredAt = 2131231517;

        public static int tvUserUsername = 2131231518;

        public static int usernameHint = 2131231524;

        public static int usernameRow = 2131231525;

        public static int viewPager = 2131231528;
    }

    public static final class layout {

        private layout() {}

        public static int activity_add_group_member = 2131427356;

        public static int activity_call = 2131427357;

        public static int activity_chat = 2131427358;

        public static int activity_chat_list = 2131427359;

        public static int activity_create_group = 2131427360;

        public static int activity_fullscreen_image = 2131427361;

        public static int activity_group_call = 2131427362;

        public static int activity_group_profile = 2131427363;

        public static int activity_introductory_window = 2131427364;

        public static int activity_legal = 2131427365;

        public static int activity_login = 2131427366;

        public static int activity_main = 2131427367;

        public static int activity_messapp_plus = 2131427368;

        public static int activity_privacy = 2131427369;

        public static int activity_profile = 2131427370;

        public static int activity_registration = 2131427371;

        public static int activity_search = 2131427372;

        public static int activity_settings = 2131427373;

        public static int activity_user_profile = 2131427374;

        public static int item_badge_profile = 2131427393;

        public static int item_call_log = 2131427394;

        public static int item_date_separator = 2131427395;

        public static int item_dialog = 2131427396;

        public static int item_emoji = 2131427397;

        public static int item_group_member = 2131427398;

        public static int item_group_participant = 2131427399;

        public static int item_message = 2131427400;

        public static int item_profile_color = 2131427401;

        public static int item_selectable_user = 2131427402;

        public static int item_selected_chip = 2131427403;

        public static int item_user = 2131427404;

        public static int page_profile_files = 2131427462;

        public static int page_profile_groups = 2131427463;

        public static int page_profile_links = 2131427464;

        public static int page_profile_media = 2131427465;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131755036;

        public static int gcm_defaultSenderId = 2131755079;

        public static int google_api_key = 2131755080;

        public static int google_app_id = 2131755081;

        public static int google_crash_reporting_api_key = 2131755082;

        public static int google_storage_bucket = 2131755083;

        public static int project_id = 2131755192;
    }

    public static final class style {

        private style() {}

        public static int AppBody = 2131820555;

        public static int AppButton = 2131820556;

        public static int AppButtonOutlined = 2131820557;

        public static int AppEditText = 2131820558;

        public static int AppSubtitle = 2131820559;

        public static int AppTitle = 2131820560;

        public static int AppTopBar = 2131820561;

        public static int Base_Theme_MessApp = 2131820671;

        public static int CircleImageView = 2131820842;

        public static int GroupFieldHint = 2131820843;

        public static int GroupSectionLabel = 2131820844;

        public static int ProfileEditCancelButton = 2131820879;

        public static int ProfileEditHint = 2131820880;

        public static int ProfileEditInfoText = 2131820881;

        public static int ProfileEditLabel = 2131820882;

        public static int ProfileEditMeta = 2131820883;

        public static int ProfileEditName = 2131820884;

        public static int ProfileEditSaveButton = 2131820885;

        public static int ProfileEditSectionTitle = 2131820886;

        public static int ProfileEditStatus = 2131820887;

        public static int ProfileEditTopBarTitle = 2131820888;

        public static int ProfileEditUsername = 2131820889;

        public static int ProfileEmptyText = 2131820890;

        public static int ProfileMobileActionButton = 2131820891;

        public static int ProfileMobileBadgeCaption = 2131820892;

        public static int ProfileMobileBio = 2131820893;

        public static int ProfileMobileButtonPrimary = 2131820894;

        public static int ProfileMobileButtonSecondary = 2131820895;

        public static int ProfileMobileEmpty = 2131820896;

        public static int ProfileMobileFooterButton = 2131820897;

        public static int ProfileMobileHint = 2131820898;

        public static int ProfileMobileInfoCaption = 2131820899;

        public static int ProfileMobileName = 2131820900;

        public static int ProfileMobilePageAll = 2131820901;

        public static int ProfileMobilePageCount = 2131820902;

        public static int ProfileMobilePageFooter = 2131820903;

        public static int ProfileMobilePageHead = 2131820904;

        public static int ProfileMobilePageTitle = 2131820905;

        public static int ProfileMobileRowMeta = 2131820906;

        public static int ProfileMobileRowTitle = 2131820907;

        public static int ProfileMobileStatus = 2131820908;

        public static int ProfileMobileTab = 2131820909;

        public static int ProfileMobileTabCount = 2131820910;

        public static int ProfileMobileTabTitle = 2131820911;

        public static int ProfileMobileUsername = 2131820912;

        public static int ProfileSectionAll = 2131820913;

        public static int ProfileSectionCount = 2131820914;

        public static int ProfileSectionHeader = 2131820915;

        public static int ProfileSectionTitle = 2131820916;

        public static int RoundedImageView = 2131820917;

        public static int SettingsRow = 2131820935;

        public static int SettingsSectionHeader = 2131820936;

        public static int Theme_MessApp = 2131821224;

        public static int Theme_MessApp_Classic = 2131821225;
    }

    public static final class xml {

        private xml() {}

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;
    }
}
