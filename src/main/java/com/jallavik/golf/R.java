package com.jallavik.golf;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_banner=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int cavy_btn=0x7f020002;
        public static final int cavy_btn_normal=0x7f020003;
        public static final int cavy_btn_press=0x7f020004;
        public static final int cavy_btn_text=0x7f020005;
        public static final int cavy_conct_bluetooth=0x7f020006;
        public static final int cavy_conct_hand=0x7f020007;
        public static final int cavy_conct_line=0x7f020008;
        public static final int cavy_conct_phone_land=0x7f020009;
        public static final int cavy_conct_phone_port=0x7f02000a;
        public static final int cavy_item_device_select=0x7f02000b;
        public static final int cavy_item_normal=0x7f02000c;
        public static final int cavy_item_pressed=0x7f02000d;
        public static final int cavy_popupbg_1=0x7f02000e;
        public static final int cavy_popupbg_2=0x7f02000f;
        public static final int cavy_selector_dialog_bg=0x7f020010;
    }
    public static final class color {
        public static final int cavy_color_btn_text_normal=0x7f050001;
        public static final int cavy_color_btn_text_pressed=0x7f050000;
    }
    public static final class id {
        public static final int ble_scan_cancel=0x7f070006;
        public static final int ble_scan_cancel1=0x7f070007;
        public static final int ble_scan_retry=0x7f070008;
        public static final int btn_cancel=0x7f07000d;
        public static final int btn_ok=0x7f07000f;
        public static final int btn_retry=0x7f07000e;
        public static final int device_list_layout=0x7f070009;
        public static final int img_conct_bt=0x7f070001;
        public static final int img_conct_descrip=0x7f070003;
        public static final int img_conct_hand=0x7f070002;
        public static final int img_conct_phone=0x7f070000;
        public static final int paired_devices=0x7f070005;
        public static final int title_paired_devices=0x7f070004;
        public static final int txt_name=0x7f07000a;
        public static final int txt_warning_msg=0x7f07000c;
        public static final int txt_warning_title=0x7f07000b;
    }
    public static final class layout {
        public static final int cavy_device_connecting=0x7f030000;
        public static final int cavy_device_list=0x7f030001;
        public static final int cavy_device_list_ble=0x7f030002;
        public static final int cavy_device_name=0x7f030003;
        public static final int cavy_device_warning_fail=0x7f030004;
        public static final int cavy_device_warning_reminder=0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f040016;
        public static final int ble_not_supported=0x7f040017;
        public static final int cavy_btn_cancel=0x7f04000b;
        public static final int cavy_btn_ok=0x7f040008;
        public static final int cavy_btn_retry=0x7f04000c;
        public static final int cavy_button_scan=0x7f040005;
        public static final int cavy_font_type_item=0x7f040015;
        public static final int cavy_font_type_title=0x7f040014;
        public static final int cavy_msg_device_fail=0x7f04000a;
        public static final int cavy_msg_none_paired=0x7f040007;
        public static final int cavy_none_found=0x7f040002;
        public static final int cavy_result_connecting=0x7f04000d;
        public static final int cavy_result_device_failed=0x7f04000f;
        public static final int cavy_result_disconnect=0x7f040012;
        public static final int cavy_result_dont_open_bt=0x7f040010;
        public static final int cavy_result_failed=0x7f04000e;
        public static final int cavy_result_no_paired=0x7f040011;
        public static final int cavy_scanning=0x7f040000;
        public static final int cavy_title_fail=0x7f040009;
        public static final int cavy_title_other_devices=0x7f040004;
        public static final int cavy_title_paired_devices=0x7f040003;
        public static final int cavy_title_reminder=0x7f040006;
        public static final int imgDscri=0x7f040013;
        public static final int select_device=0x7f040001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int cavyDialog=0x7f060002;
    }
}
