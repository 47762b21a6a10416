package com.fenvatia.drivesafe;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int background = 2131034141;
        public static int card_white = 2131034156;
        public static int danger_red = 2131034172;
        public static int overlay_banner = 2131034877;
        public static int overlay_dark = 2131034878;
        public static int primary_blue = 2131034879;
        public static int primary_navy = 2131034884;
        public static int safe_green = 2131034891;
        public static int text_dark = 2131034902;
        public static int text_light = 2131034903;
        public static int warning_amber = 2131034906;
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_start_bg = 2131165313;
        public static int btn_stop_bg = 2131165314;
        public static int card_bg = 2131165315;
        public static int edit_text_bg = 2131165340;
        public static int ic_back = 2131165344;
        public static int ic_launcher_foreground = 2131165354;
        public static int ic_notification = 2131165362;
        public static int ic_person = 2131165363;
        public static int ic_share = 2131165365;
        public static int ic_simulate = 2131165366;
        public static int ic_stop = 2131165367;
        public static int indicator_active = 2131165369;
        public static int indicator_amber = 2131165370;
        public static int indicator_inactive = 2131165371;
        public static int pfdi_circle_amber = 2131165444;
        public static int pfdi_circle_green = 2131165445;
        public static int pfdi_circle_red = 2131165446;
    }

    public static final class id {
        private id() {}
        public static int anchorCard = 2131230798;
        public static int btnBack = 2131230821;
        public static int btnExport = 2131230822;
        public static int btnFixPermissions = 2131230823;
        public static int btnGenerateReport = 2131230824;
        public static int btnProfile = 2131230825;
        public static int btnResetAnchor = 2131230826;
        public static int btnSave = 2131230827;
        public static int btnSimulate = 2131230828;
        public static int driverStatusCard = 2131230897;
        public static int driverStatusDot = 2131230898;
        public static int etCarNumber = 2131230914;
        public static int etCompany = 2131230915;
        public static int etFullName = 2131230916;
        public static int etIdNumber = 2131230917;
        public static int etInsurance = 2131230918;
        public static int etLicense = 2131230919;
        public static int etPhone = 2131230920;
        public static int indicatorBluetooth = 2131230966;
        public static int indicatorCharging = 2131230967;
        public static int indicatorDriving = 2131230968;
        public static int indicatorLocation = 2131230969;
        public static int indicatorOverlay = 2131230970;
        public static int indicatorService = 2131230971;
        public static int indicatorVibration = 2131230972;
        public static int permissionBar = 2131231100;
        public static int pfdiCircle = 2131231101;
        public static int pfdiIndicator = 2131231102;
        public static int reportCard = 2131231112;
        public static int tvAnchorConfidence = 2131231231;
        public static int tvAnchorStatus = 2131231232;
        public static int tvDriverDetail = 2131231233;
        public static int tvDriverStatus = 2131231234;
        public static int tvDrivingStatus = 2131231235;
        public static int tvError = 2131231236;
        public static int tvMissingPermissions = 2131231237;
        public static int tvNoData = 2131231238;
        public static int tvPfdiLabel = 2131231239;
        public static int tvPfdiScore = 2131231240;
        public static int tvSessionDate = 2131231241;
        public static int tvSessionDuration = 2131231242;
        public static int tvSessionLabel = 2131231243;
        public static int tvSessionPfdi = 2131231244;
        public static int tvSessionTouches = 2131231245;
        public static int tvSpeed = 2131231246;
        public static int tvSpeedUnit = 2131231247;
        public static int tvTodayMinutes = 2131231248;
        public static int tvTodayPfdi = 2131231249;
        public static int tvTodaySessions = 2131231250;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_profile = 2131427357;
        public static int activity_summary = 2131427358;
        public static int item_session = 2131427377;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}
        public static int Theme_FenvaTia = 2131755553;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
