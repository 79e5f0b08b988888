package com.vallelio.chat;

public final class R {
    public static final class style {
        public static final int DialogAnim = 2131099648;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130968576;
    }

    public static final class layout {
        public static final int activity_chat = 2130903040;
        public static final int activity_dm = 2130903041;
        public static final int activity_login = 2130903042;
        public static final int activity_main = 2130903043;
        public static final int activity_profile = 2130903044;
        public static final int activity_search = 2130903045;
        public static final int activity_splash = 2130903046;
        public static final int activity_user_list = 2130903047;
        public static final int dialog_logout = 2130903048;
        public static final int dialog_user = 2130903049;
        public static final int item_conversation = 2130903050;
        public static final int item_msg = 2130903051;
        public static final int item_online_user = 2130903052;
        public static final int item_search_user = 2130903053;
    }

    public static final class id {
        public static final int ann_bar = 2130837504;
        public static final int ann_text = 2130837505;
        public static final int badge_section = 2130837506;
        public static final int btn_back = 2130837507;
        public static final int btn_choose = 2130837508;
        public static final int btn_hold_talk = 2130837509;
        public static final int btn_login = 2130837510;
        public static final int btn_logout = 2130837511;
        public static final int btn_profile = 2130837512;
        public static final int btn_register = 2130837513;
        public static final int btn_search = 2130837514;
        public static final int btn_send = 2130837515;
        public static final int btn_voice_toggle = 2130837516;
        public static final int c_avatar = 2130837517;
        public static final int c_last = 2130837518;
        public static final int c_name = 2130837519;
        public static final int c_time = 2130837520;
        public static final int c_unread = 2130837521;
        public static final int dlg_avatar = 2130837522;
        public static final int dlg_cancel = 2130837523;
        public static final int dlg_name = 2130837524;
        public static final int dlg_ok = 2130837525;
        public static final int dlg_role = 2130837526;
        public static final int dlg_uid = 2130837527;
        public static final int dm_input = 2130837528;
        public static final int dm_list = 2130837529;
        public static final int dm_send = 2130837530;
        public static final int dm_title = 2130837531;
        public static final int empty_tip = 2130837532;
        public static final int et_input = 2130837533;
        public static final int et_pass = 2130837534;
        public static final int et_search = 2130837535;
        public static final int et_user = 2130837536;
        public static final int item_avatar = 2130837537;
        public static final int item_dot = 2130837538;
        public static final int item_name = 2130837539;
        public static final int item_uid = 2130837540;
        public static final int iv_avatar = 2130837541;
        public static final int list = 2130837542;
        public static final int msg_avatar = 2130837543;
        public static final int msg_avatar_wrap = 2130837544;
        public static final int msg_badge = 2130837545;
        public static final int msg_body = 2130837546;
        public static final int msg_content = 2130837547;
        public static final int msg_name_row = 2130837548;
        public static final int msg_role_left = 2130837549;
        public static final int msg_role_right = 2130837550;
        public static final int msg_row = 2130837551;
        public static final int msg_status = 2130837552;
        public static final int msg_user = 2130837553;
        public static final int splash_bg = 2130837554;
        public static final int tv_badge_0 = 2130837555;
        public static final int tv_badge_1 = 2130837556;
        public static final int tv_badge_2 = 2130837557;
        public static final int tv_hint = 2130837558;
        public static final int tv_msg = 2130837559;
        public static final int tv_name = 2130837560;
        public static final int tv_online = 2130837561;
        public static final int tv_tip = 2130837562;
        public static final int tv_uid = 2130837563;
        public static final int uid_icon = 2130837564;
        public static final int uid_num = 2130837565;
        public static final int uid_tag = 2130837566;
        public static final int user_item = 2130837567;
        public static final int user_list = 2130837568;
    }

    public static final class drawable {
        public static final int bg_avatar_ring = 2130771968;
        public static final int bg_badge_opt = 2130771969;
        public static final int bg_badge_sel = 2130771970;
        public static final int bg_btn = 2130771971;
        public static final int bg_btn2 = 2130771972;
        public static final int bg_btn_outline = 2130771973;
        public static final int bg_bubble = 2130771974;
        public static final int bg_bubble_me = 2130771975;
        public static final int bg_bubble_other = 2130771976;
        public static final int bg_dialog = 2130771977;
        public static final int bg_dot = 2130771978;
        public static final int bg_input = 2130771979;
        public static final int bg_input2 = 2130771980;
        public static final int bg_input_round = 2130771981;
        public static final int bg_login_bg = 2130771982;
        public static final int bg_login_card = 2130771983;
        public static final int bg_logout = 2130771984;
        public static final int bg_profile_btn = 2130771985;
        public static final int bg_role = 2130771986;
        public static final int bg_send = 2130771987;
        public static final int bg_uid = 2130771988;
        public static final int bg_uid_purple = 2130771989;
        public static final int bg_uid_rainbow = 2130771990;
        public static final int bg_uid_vip = 2130771991;
        public static final int bg_unread = 2130771992;
        public static final int ic_check = 2130771993;
        public static final int ic_check2 = 2130771994;
        public static final int ic_keyboard = 2130771995;
        public static final int ic_lk_gold = 2130771996;
        public static final int ic_lk_rainbow = 2130771997;
        public static final int ic_mic = 2130771998;
        public static final int ic_person = 2130771999;
        public static final int ic_search = 2130772000;
        public static final int ic_send = 2130772001;
        public static final int ic_voice_play = 2130772002;
        public static final int qq_tag_bg = 2130772003;
        public static final int qq_tag_gold = 2130772004;
    }
}
