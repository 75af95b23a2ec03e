package ru.yandex.speechkit;

public final class R {
    public static final class attr {
        public static final int ysk_dialog_background_color = 0x7f02004d;
        public static final int ysk_dialog_bottom_shadow = 0x7f02004e;
        public static final int ysk_gray_text_color = 0x7f02004f;
        public static final int ysk_gray_text_selector = 0x7f020050;
        public static final int ysk_main_text_color = 0x7f020051;
        public static final int ysk_main_text_selector = 0x7f020052;

        private attr() {
        }
    }

    public static final class string {
        public static final int ysk_gui_cant_use_microphone = 0x7f0a0037;
        public static final int ysk_gui_connection_error = 0x7f0a0038;
        public static final int ysk_gui_default_error = 0x7f0a0039;
        public static final int ysk_gui_moment = 0x7f0a003a;
        public static final int ysk_gui_no_voice_detected = 0x7f0a003b;
        public static final int ysk_gui_retry = 0x7f0a003c;
        public static final int ysk_gui_speak = 0x7f0a003d;
        public static final int ysk_gui_specify_your_inquiry = 0x7f0a003e;

        private string() {
        }
    }

    public static final class id {
        public static final int clarify_title_text = 0x7f070011;
        public static final int error_text = 0x7f070019;
        public static final int hypotheses_list = 0x7f070020;
        public static final int hypothesis_text = 0x7f070021;
        public static final int partial_result_text = 0x7f070034;
        public static final int recognizer_dialog_content_container = 0x7f070037;
        public static final int recognizer_dialog_outer_container = 0x7f070038;
        public static final int retry_text = 0x7f070039;
        public static final int speak_ripple = 0x7f07003f;
        public static final int speak_text = 0x7f070040;
        public static final int wait_a_second_text = 0x7f07004e;

        private id() {
        }
    }

    public static final class drawable {
        public static final int ysk_shadow_day = 0x7f060010;
        public static final int ysk_shadow_night = 0x7f060011;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int ysk_clarify_screen_retry_button_height = 0x7f050014;
        public static final int ysk_clarify_screen_retry_button_shadow_height = 0x7f050015;
        public static final int ysk_clarify_title_margin = 0x7f050016;
        public static final int ysk_error_text_side_padding = 0x7f050017;
        public static final int ysk_main_text_bottom_margin = 0x7f050018;
        public static final int ysk_main_text_size = 0x7f050019;
        public static final int ysk_small_text_bottom_margin = 0x7f05001a;
        public static final int ysk_small_text_height = 0x7f05001b;
        public static final int ysk_small_text_side_padding = 0x7f05001c;
        public static final int ysk_small_text_size = 0x7f05001d;
        public static final int ysk_speak_text_height = 0x7f05001e;
        public static final int ysk_text_wave_height = 0x7f05001f;
        public static final int ysk_text_with_ellipsis_left_padding = 0x7f050020;
        public static final int ysk_zero = 0x7f050021;

        private dimen() {
        }
    }

    public static final class color {
        public static final int ysk_gray_text_selector_day = 0x7f040008;
        public static final int ysk_gray_text_selector_night = 0x7f040009;
        public static final int ysk_main_text_selector_day = 0x7f04000a;
        public static final int ysk_main_text_selector_night = 0x7f04000b;
        public static final int ysk_recognizer_dialog_background_day = 0x7f04000c;
        public static final int ysk_recognizer_dialog_background_night = 0x7f04000d;
        public static final int ysk_recognizer_dialog_gray_text_day = 0x7f04000e;
        public static final int ysk_recognizer_dialog_gray_text_night = 0x7f04000f;
        public static final int ysk_recognizer_dialog_gray_text_pressed = 0x7f040010;
        public static final int ysk_recognizer_dialog_red = 0x7f040011;
        public static final int ysk_recognizer_dialog_text_day = 0x7f040012;
        public static final int ysk_recognizer_dialog_text_night = 0x7f040013;
        public static final int ysk_recognizer_dialog_text_pressed = 0x7f040014;
        public static final int ysk_recognizer_dialog_yellow = 0x7f040015;

        private color() {
        }
    }

    public static final class bool {
        public static final int ysk_is_tablet = 0x7f030001;

        private bool() {
        }
    }

    public static final class layout {
        public static final int ysk_activity_recognizer_dialog = 0x7f090012;
        public static final int ysk_fragment_error = 0x7f090013;
        public static final int ysk_fragment_hypotheses = 0x7f090014;
        public static final int ysk_fragment_speak = 0x7f090015;
        public static final int ysk_item_hypothesis = 0x7f090016;
        public static final int ysk_recognizer_dialog_base_container = 0x7f090017;

        private layout() {
        }
    }

    public static final class style {
        public static final int YSKTheme = 0x7f0b0011;
        public static final int YSKTheme_MainText = 0x7f0b0012;
        public static final int YSKTheme_MainText_Gray = 0x7f0b0013;
        public static final int YSKTheme_MainText_Red = 0x7f0b0014;
        public static final int YSKTheme_RecognizerActivity = 0x7f0b0015;
        public static final int YSKTheme_RecognizerActivityAnimation = 0x7f0b0017;
        public static final int YSKTheme_RecognizerActivityAnimation_Window = 0x7f0b0018;
        public static final int YSKTheme_RecognizerActivity_Night = 0x7f0b0016;
        public static final int YSKTheme_SmallText = 0x7f0b0019;
        public static final int YSKTheme_SmallText_Retry = 0x7f0b001a;
        public static final int YSKTheme_SmallText_Retry_Gray = 0x7f0b001b;

        private style() {
        }
    }

    private R() {
    }
}
