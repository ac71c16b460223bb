package com.cynovex.hxtalk;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 2130903042;
        public static int purple_200 = 2130903062;
        public static int purple_500 = 2130903063;
        public static int purple_700 = 2130903064;
        public static int teal_200 = 2130903065;
        public static int teal_700 = 2130903066;
        public static int white = 2130903069;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_call_end = 2131034139;
        public static int ic_call_leave = 2131034140;
        public static int ic_call_notification = 2131034141;
        public static int ic_call_room = 2131034142;
        public static int ic_call_speaker = 2131034143;
        public static int ic_collapse_call = 2131034144;
        public static int ic_conversation = 2131034145;
        public static int ic_debug_message_notification = 2131034146;
        public static int ic_delete_history = 2131034147;
        public static int ic_expand_call = 2131034148;
        public static int ic_history_back = 2131034149;
        public static int ic_launcher_background = 2131034150;
        public static int ic_people = 2131034154;
        public static int ic_person_add = 2131034155;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_round = 2131296258;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int hx_debug_message = 2131361793;

        private raw() {
        }
    }

    public static final class string {
        public static int access_token = 2131427328;
        public static int app_name = 2131427334;
        public static int audio_automatic = 2131427335;
        public static int audio_bluetooth = 2131427336;
        public static int audio_earpiece = 2131427337;
        public static int audio_other = 2131427338;
        public static int audio_output = 2131427339;
        public static int audio_selected = 2131427340;
        public static int audio_speaker = 2131427341;
        public static int audio_speaker_off = 2131427342;
        public static int audio_speaker_on = 2131427343;
        public static int audio_switch_failed = 2131427344;
        public static int audio_wired = 2131427345;
        public static int brand = 2131427346;
        public static int call_add_participant = 2131427347;
        public static int call_channel = 2131427348;
        public static int call_controls_collapse = 2131427349;
        public static int call_controls_expand = 2131427350;
        public static int call_invite_close = 2131427351;
        public static int call_invite_empty = 2131427352;
        public static int call_invite_search = 2131427353;
        public static int call_notification_title = 2131427361;
        public static int call_participants_count = 2131427362;
        public static int call_preparing = 2131427363;
        public static int call_preparing_end = 2131427364;
        public static int communication_call = 2131427385;
        public static int communication_choose_person = 2131427386;
        public static int communication_delete = 2131427387;
        public static int communication_message = 2131427388;
        public static int contact_action_account_changed = 2131427389;
        public static int contact_action_checking = 2131427390;
        public static int contact_action_no_account = 2131427391;
        public static int contact_action_rate_limited = 2131427392;
        public static int contact_action_unavailable = 2131427393;
        public static int contact_invitation_cancel = 2131427394;
        public static int contact_invitation_choose_number = 2131427395;
        public static int contact_invitation_message = 2131427396;
        public static int contact_invitation_no_number = 2131427397;
        public static int contact_invitation_share = 2131427398;
        public static int contact_invitation_share_unavailable = 2131427399;
        public static int contact_invitation_sms = 2131427400;
        public static int contact_invitation_sms_unavailable = 2131427401;
        public static int contact_invitation_title = 2131427402;
        public static int contact_remove_action = 2131427403;
        public static int contact_remove_detail = 2131427404;
        public static int contact_remove_failed = 2131427405;
        public static int contact_remove_no = 2131427406;
        public static int contact_remove_title = 2131427407;
        public static int contact_remove_yes = 2131427408;
        public static int contact_restore_action = 2131427409;
        public static int conversation_finished = 2131427410;
        public static int credits_balance = 2131427412;
        public static int credits_close = 2131427413;
        public static int credits_not_active = 2131427414;
        public static int credits_title = 2131427415;
        public static int end_call_detail = 2131427419;
        public static int end_call_question = 2131427420;
        public static int error_audio = 2131427421;
        public static int error_audio_focus = 2131427422;
        public static int error_call_service = 2131427423;
        public static int error_connection = 2131427424;
        public static int error_disconnected = 2131427425;
        public static int error_microphone = 2131427426;
        public static int error_timeout = 2131427427;
        public static int error_token = 2131427428;
        public static int error_url = 2131427429;
        public static int foreground_note = 2131427434;
        public static int gcm_defaultSenderId = 2131427435;
        public static int google_api_key = 2131427436;
        public static int google_app_id = 2131427437;
        public static int incoming_answer_close = 2131427439;
        public static int incoming_answer_retry = 2131427440;
        public static int incoming_answer_unavailable = 2131427441;
        public static int join = 2131427444;
        public static int keep_call = 2131427445;
        public static int leave = 2131427446;
        public static int lobby_contact_selected = 2131427447;
        public static int lobby_select_contact = 2131427448;
        public static int lobby_start_conversation = 2131427449;
        public static int mic_off = 2131427516;
        public static int mic_on = 2131427517;
        public static int my_credits = 2131427518;
        public static int open_settings = 2131427521;
        public static int participant_mode_speaks = 2131427522;
        public static int participant_mode_writes = 2131427523;
        public static int participants = 2131427524;
        public static int permission_bluetooth = 2131427525;
        public static int permission_mic = 2131427526;
        public static int permission_notifications = 2131427527;
        public static int project_id = 2131427528;
        public static int return_to_call = 2131427531;
        public static int room_name = 2131427532;
        public static int server_hint = 2131427534;
        public static int server_url = 2131427535;
        public static int staging_ticket_expired = 2131427537;
        public static int staging_ticket_load = 2131427538;
        public static int staging_ticket_missing = 2131427539;
        public static int staging_ticket_ready = 2131427540;
        public static int status_connected = 2131427545;
        public static int status_connecting = 2131427546;
        public static int status_error = 2131427547;
        public static int status_idle = 2131427548;
        public static int status_reconnecting = 2131427549;
        public static int test_call = 2131427553;
        public static int token_hint = 2131427554;
        public static int token_note = 2131427555;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_HxTalk = 2131492874;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131623936;
        public static int data_extraction_rules = 2131623937;
        public static int hx_auth_network_security = 2131623938;

        private xml() {
        }
    }
}
