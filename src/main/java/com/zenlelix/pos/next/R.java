package com.zenlelix.pos.next;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f040013;
        public static int native_splash_background = 0x7f040014;
    }

    public static final class drawable {
        private drawable() {}

        public static int zenlelix_logo_symbol = 0x7f060018;
        public static int ic_cart_delete_red = 0x7f060021;
        public static int ic_zenlelix_receipt_logo = 0x7f060022;
        public static int ic_eye = 0x7f060023;
        public static int ic_eye_off = 0x7f060024;
        public static int ic_home_pos_devices = 0x7f060025;
        public static int ic_launcher_foreground = 0x7f060026;
        public static int ic_mode_table = 0x7f060027;
        public static int ic_mode_takeaway = 0x7f060028;
        public static int ic_nav_back = 0x7f060029;
        public static int ic_nav_cart = 0x7f06002a;
        public static int ic_nav_cash_drawer = 0x7f06002b;
        public static int ic_nav_history = 0x7f06002c;
        public static int ic_nav_logout = 0x7f06002d;
        public static int ic_nav_more = 0x7f06002e;
        public static int ic_nav_move_table = 0x7f06002f;
        public static int ic_nav_news = 0x7f060030;
        public static int ic_nav_qr_table = 0x7f060031;
        public static int ic_nav_report = 0x7f060032;
        public static int ic_nav_select_mode = 0x7f060033;
        public static int ic_nav_setting = 0x7f060034;
        public static int ic_nav_stock = 0x7f060035;
        public static int ic_nav_tables = 0x7f060036;
        public static int ic_package_payment = 0x7f060037;
        public static int ic_payment_card = 0x7f060038;
        public static int ic_payment_cash = 0x7f060039;
        public static int ic_payment_transfer = 0x7f06003a;
        public static int ic_pos_terminal = 0x7f06003b;
        public static int ic_receipt_bill = 0x7f06003c;
        public static int ic_stat_qr_notification = 0x7f06003d;
        public static int ic_store_front = 0x7f06003e;
        public static int ic_tender_cash_modern = 0x7f06003f;
        public static int ic_tender_transfer_modern = 0x7f060040;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0003;
        public static int pos_action_back = 0x7f0c006d;
        public static int pos_action_checking = 0x7f0c006e;
        public static int pos_action_confirm_employee = 0x7f0c006f;
        public static int pos_action_finish_mock_bill = 0x7f0c0070;
        public static int pos_action_go_to_sale = 0x7f0c0071;
        public static int pos_action_login = 0x7f0c0072;
        public static int pos_action_logout = 0x7f0c0073;
        public static int pos_action_next = 0x7f0c0074;
        public static int pos_action_open_counter = 0x7f0c0075;
        public static int pos_action_open_preview = 0x7f0c0076;
        public static int pos_action_pay = 0x7f0c0077;
        public static int pos_branch_code = 0x7f0c0078;
        public static int pos_branch_counter2 = 0x7f0c0079;
        public static int pos_branch_counter2_status = 0x7f0c007a;
        public static int pos_branch_main = 0x7f0c007b;
        public static int pos_branch_main_status = 0x7f0c007c;
        public static int pos_branch_onnut = 0x7f0c007d;
        public static int pos_branch_phetchaburi = 0x7f0c007e;
        public static int pos_category_product = 0x7f0c007f;
        public static int pos_category_promotion = 0x7f0c0080;
        public static int pos_category_service = 0x7f0c0081;
        public static int pos_checkout_next_phase = 0x7f0c0082;
        public static int pos_counter_code = 0x7f0c0083;
        public static int pos_counter_not_ready = 0x7f0c0084;
        public static int pos_counter_phetchaburi_1 = 0x7f0c0085;
        public static int pos_counter_phetchaburi_2 = 0x7f0c0086;
        public static int pos_counter_ready = 0x7f0c0087;
        public static int pos_currency_amount = 0x7f0c0088;
        public static int pos_hint_pin_cleared = 0x7f0c0089;
        public static int pos_home_context = 0x7f0c008a;
        public static int pos_home_subtitle = 0x7f0c008b;
        public static int pos_home_title = 0x7f0c008c;
        public static int pos_items_summary = 0x7f0c008d;
        public static int pos_label_employee_code = 0x7f0c008e;
        public static int pos_label_employee_pin = 0x7f0c008f;
        public static int pos_label_items = 0x7f0c0090;
        public static int pos_label_store_code = 0x7f0c0091;
        public static int pos_label_store_code_full = 0x7f0c0092;
        public static int pos_label_total = 0x7f0c0093;
        public static int pos_language_en = 0x7f0c0094;
        public static int pos_language_th = 0x7f0c0095;
        public static int pos_login_preview_guard = 0x7f0c0096;
        public static int pos_login_supabase_ready = 0x7f0c0097;
        public static int pos_logo_content_description = 0x7f0c0098;
        public static int pos_message_checking_gateway = 0x7f0c0099;
        public static int pos_message_checkout_placeholder = 0x7f0c009a;
        public static int pos_message_gateway_disabled = 0x7f0c009b;
        public static int pos_message_new_mock_bill = 0x7f0c009c;
        public static int pos_message_preview_mode = 0x7f0c009d;
        public static int pos_message_real_session_started = 0x7f0c009e;
        public static int pos_message_select_products = 0x7f0c009f;
        public static int pos_mode_table = 0x7f0c00a0;
        public static int pos_mode_table_subtitle = 0x7f0c00a1;
        public static int pos_mode_takeaway = 0x7f0c00a2;
        public static int pos_mode_takeaway_subtitle = 0x7f0c00a3;
        public static int pos_nav_history = 0x7f0c00a4;
        public static int pos_nav_report = 0x7f0c00a5;
        public static int pos_nav_sale = 0x7f0c00a6;
        public static int pos_nav_setting = 0x7f0c00a7;
        public static int pos_nav_stock = 0x7f0c00a8;
        public static int pos_pin_visibility_content_description = 0x7f0c00a9;
        public static int pos_placeholder_employee_code = 0x7f0c00aa;
        public static int pos_placeholder_store_code = 0x7f0c00ab;
        public static int pos_preview_gateway_message = 0x7f0c00ac;
        public static int pos_preview_message_branch = 0x7f0c00ad;
        public static int pos_preview_message_checkout = 0x7f0c00ae;
        public static int pos_preview_message_sale = 0x7f0c00af;
        public static int pos_product_cut_style = 0x7f0c00b0;
        public static int pos_product_detail = 0x7f0c00b1;
        public static int pos_product_hair_wax = 0x7f0c00b2;
        public static int pos_product_mens_haircut = 0x7f0c00b3;
        public static int pos_product_pomade = 0x7f0c00b4;
        public static int pos_product_service_voucher = 0x7f0c00b5;
        public static int pos_product_wash_dry = 0x7f0c00b6;
        public static int pos_selected_branch = 0x7f0c00b7;
        public static int pos_status_mock_mode = 0x7f0c00b8;
        public static int pos_status_supabase_ready = 0x7f0c00b9;
        public static int pos_step_branch = 0x7f0c00ba;
        public static int pos_step_checkout = 0x7f0c00bb;
        public static int pos_step_counter = 0x7f0c00bc;
        public static int pos_step_employee_pin = 0x7f0c00bd;
        public static int pos_step_login = 0x7f0c00be;
        public static int pos_step_sale = 0x7f0c00bf;
        public static int pos_store_code_counter = 0x7f0c00c0;
        public static int pos_subtitle_app = 0x7f0c00c1;
        public static int pos_title_app = 0x7f0c00c2;
        public static int pos_title_checkout = 0x7f0c00c3;
        public static int pos_title_sale = 0x7f0c00c4;
        public static int pos_title_select_branch = 0x7f0c00c5;
        public static int pos_title_select_counter = 0x7f0c00c6;
        public static int pos_title_sign_in = 0x7f0c00c7;
    }

    public static final class style {
        private style() {}

        public static int Theme_ZenleLixNative = 0x7f0d0010;
        public static int Theme_ZenleLixNative_Starting = 0x7f0d0011;
    }

    public static final class xml {
        private xml() {}

        public static int native_update_paths = 0x7f0f0001;
    }
}
