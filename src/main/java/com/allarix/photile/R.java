package com.allarix.photile;

public final class R {
    public static final class array {
        public static final int iconGridNames=0x7f050004;
        public static final int iconGridValues=0x7f050005;
        public static final int intervalNames=0x7f050008;
        public static final int intervalValues=0x7f050009;
        public static final int rippleNames=0x7f050002;
        public static final int rippleValues=0x7f050003;
        public static final int shapeNames=0x7f050000;
        public static final int shapeValues=0x7f050001;
        public static final int touchTypeNames=0x7f050006;
        public static final int touchTypeValues=0x7f050007;
    }
    public static final class attr {
        public static final int alwaysEnabled=0x7f010002;
        public static final int label0=0x7f010004;
        public static final int label1=0x7f010005;
        public static final int label2=0x7f010006;
        public static final int label3=0x7f010007;
        public static final int label4=0x7f010008;
        public static final int labelSuffix=0x7f010003;
        public static final int maximum=0x7f010001;
        public static final int minimum=0x7f010000;
    }
    public static final class color {
        public static final int clear_black=0x7f080000;
    }
    public static final class drawable {
        public static final int buy_image_1=0x7f020000;
        public static final int buy_image_2=0x7f020001;
        public static final int buy_image_3=0x7f020002;
        public static final int buy_image_4=0x7f020003;
        public static final int default_image=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int random_widget_icon=0x7f020006;
        public static final int translucent_background=0x7f020008;
        public static final int widget_icon_settings=0x7f020007;
    }
    public static final class id {
        public static final int about_content_panel=0x7f090000;
        public static final int about_message=0x7f090002;
        public static final int about_scrollview=0x7f090001;
        public static final int button_bar=0x7f090025;
        public static final int buy_button_bar=0x7f090005;
        public static final int buy_image_1=0x7f090009;
        public static final int buy_image_2=0x7f09000b;
        public static final int buy_image_3=0x7f09000d;
        public static final int buy_image_4=0x7f09000f;
        public static final int buy_save_button=0x7f090006;
        public static final int buy_scroll_view=0x7f090007;
        public static final int buy_text_1=0x7f090008;
        public static final int buy_text_2=0x7f09000a;
        public static final int buy_text_3=0x7f09000c;
        public static final int buy_text_4=0x7f09000e;
        public static final int color_preference_layout=0x7f090010;
        public static final int color_preference_widget=0x7f090011;
        public static final int export_button_copy=0x7f090012;
        public static final int export_button_email=0x7f090014;
        public static final int export_button_qr=0x7f090016;
        public static final int export_button_sms=0x7f090015;
        public static final int export_tf_link=0x7f090013;
        public static final int image=0x7f09001d;
        public static final int import_button_bar=0x7f090017;
        public static final int import_button_import=0x7f090018;
        public static final int import_edit_text=0x7f09001c;
        public static final int import_preview_image=0x7f09001b;
        public static final int import_preview_image_border=0x7f09001a;
        public static final int import_scroll_view=0x7f090019;
        public static final int manager_image_current=0x7f090021;
        public static final int profiles_save_button=0x7f090022;
        public static final int random_instructions=0x7f090024;
        public static final int randomize_button=0x7f090026;
        public static final int resume_delete_help_text=0x7f090023;
        public static final int resume_row_image=0x7f09001f;
        public static final int resume_row_image2=0x7f090020;
        public static final int screenshot_button_bar=0x7f090027;
        public static final int screenshot_button_save=0x7f090029;
        public static final int screenshot_button_share=0x7f090028;
        public static final int screenshot_check_bar=0x7f09002c;
        public static final int screenshot_checkbox_qr=0x7f09002d;
        public static final int screenshot_preview_image=0x7f09002a;
        public static final int screenshot_qr_image=0x7f09002b;
        public static final int slider_preference_widget=0x7f09002e;
        public static final int text=0x7f09001e;
        public static final int widget_icon=0x7f090004;
        public static final int widget_image=0x7f090003;
    }
    public static final class layout {
        public static final int about_content=0x7f030000;
        public static final int appwidget=0x7f030001;
        public static final int buy_layout=0x7f030002;
        public static final int color_preference_widget=0x7f030003;
        public static final int export_layout=0x7f030004;
        public static final int import_layout=0x7f030005;
        public static final int item=0x7f030006;
        public static final int list_item=0x7f030007;
        public static final int notes_list=0x7f030008;
        public static final int randomize_layout=0x7f030009;
        public static final int screenshot_layout=0x7f03000a;
        public static final int slider_preference_widget=0x7f03000b;
        public static final int widget_random=0x7f03000c;
    }
    public static final class string {
        public static final int descriptionText=0x7f060003;
        public static final int serviceName=0x7f060001;
        public static final int settings_title=0x7f060002;
        public static final int title=0x7f060000;
    }
    public static final class style {
        public static final int Theme_Clear=0x7f070001;
        public static final int Theme_Translucent=0x7f070000;
    }
    public static final class styleable {
        public static final int[] MySeekBarPreference={ 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008 };
        public static final int MySeekBarPreference_alwaysEnabled=2;
        public static final int MySeekBarPreference_label0=4;
        public static final int MySeekBarPreference_label1=5;
        public static final int MySeekBarPreference_label2=6;
        public static final int MySeekBarPreference_label3=7;
        public static final int MySeekBarPreference_label4=8;
        public static final int MySeekBarPreference_labelSuffix=3;
        public static final int MySeekBarPreference_maximum=1;
        public static final int MySeekBarPreference_minimum=0;
    }
    public static final class xml {
        public static final int appwidget_info=0x7f040000;
        public static final int photile=0x7f040001;
        public static final int settings=0x7f040002;
    }
}
