/*
 * Integer identifiers for string resources, one public constant per entry, passed to text-lookup
 * calls such as getString or to setters that take a resource id. Each constant carries only the
 * number, and the text is resolved from the resource table on each lookup, so one id can yield
 * different text under another locale. There is no state and there are no methods, and the values
 * rise in the same order as the names.
 */
package com.radaee.viewlib;

/**
 * Final, so it cannot be subclassed; every member is a static constant read through the class
 * name, so no instance is needed.
 */
public final class R$string {
    /**
     * The abc_ entries form one unbroken run from 2131820548 to 2131820574, each one higher than
     * the last, so these 27 ids are contiguous; callers should still name each constant rather
     * than do arithmetic on the values.
     */
    public static final int abc_action_bar_home_description = 2131820548;
    public static final int abc_action_bar_up_description = 2131820549;
    public static final int abc_action_menu_overflow_description = 2131820550;
    public static final int abc_action_mode_done = 2131820551;
    public static final int abc_activity_chooser_view_see_all = 2131820552;
    public static final int abc_activitychooserview_choose_application = 2131820553;
    public static final int abc_capital_off = 2131820554;
    public static final int abc_capital_on = 2131820555;
    /**
     * The nine menu shortcut_label ids, from abc_menu_alt to abc_menu_sym, hold 2131820556 through
     * 2131820564 in name order, so alt is the lowest and sym the highest of that group.
     */
    public static final int abc_menu_alt_shortcut_label = 2131820556;
    public static final int abc_menu_ctrl_shortcut_label = 2131820557;
    public static final int abc_menu_delete_shortcut_label = 2131820558;
    public static final int abc_menu_enter_shortcut_label = 2131820559;
    public static final int abc_menu_function_shortcut_label = 2131820560;
    public static final int abc_menu_meta_shortcut_label = 2131820561;
    public static final int abc_menu_shift_shortcut_label = 2131820562;
    public static final int abc_menu_space_shortcut_label = 2131820563;
    public static final int abc_menu_sym_shortcut_label = 2131820564;
    public static final int abc_prepend_shortcut_label = 2131820565;
    public static final int abc_search_hint = 2131820566;
    public static final int abc_searchview_description_clear = 2131820567;
    public static final int abc_searchview_description_query = 2131820568;
    public static final int abc_searchview_description_search = 2131820569;
    public static final int abc_searchview_description_submit = 2131820570;
    public static final int abc_searchview_description_voice = 2131820571;
    public static final int abc_shareactionprovider_share_with = 2131820572;
    public static final int abc_shareactionprovider_share_with_application = 2131820573;
    public static final int abc_toolbar_collapse_description = 2131820574;
    /**
     * After the abc_ run the values start to skip: about is 2131820575 but advance is 2131820585,
     * a gap of ten, so no id can be worked out from its neighbour.
     */
    public static final int about = 2131820575;
    public static final int advance = 2131820585;
    public static final int annotation_failed = 2131820591;
    public static final int app_name = 2131820592;
    public static final int appbar_scrolling_view_behavior = 2131820593;
    /**
     * The nine bookmark ids from bookmark_add through bookmarks are consecutive, 2131820621 to
     * 2131820629; bookmarks comes last because the underscore sorts ahead of the letter s.
     */
    public static final int bookmark_add = 2131820621;
    public static final int bookmark_already_added = 2131820622;
    public static final int bookmark_error = 2131820623;
    public static final int bookmark_label = 2131820624;
    public static final int bookmark_remove_error = 2131820625;
    public static final int bookmark_remove_success = 2131820626;
    public static final int bookmark_show = 2131820627;
    public static final int bookmark_success = 2131820628;
    public static final int bookmarks = 2131820629;
    /**
     * Names ending in _behavior are plain int ids like the rest; a lookup on them returns whatever
     * text the resource table stores.
     */
    public static final int bottom_sheet_behavior = 2131820641;
    public static final int bottomsheet_action_expand_halfway = 2131820642;
    public static final int browse_open_file = 2131820644;
    /**
     * cancel and confirm, like ok, yes and no further down, hold distinct constant values, so a
     * switch on an id can use each of them as its own case label.
     */
    public static final int cancel = 2131820650;
    public static final int cannot_write_or_encrypted = 2131820654;
    public static final int catalog_not_found = 2131820655;
    public static final int character_counter_content_description = 2131820663;
    public static final int character_counter_overflowed_content_description = 2131820664;
    public static final int character_counter_pattern = 2131820665;
    public static final int chip_text = 2131820666;
    public static final int clear = 2131820672;
    public static final int clear_text_end_icon_content_description = 2131820673;
    public static final int confirm = 2131820704;
    public static final int copy_text = 2131820717;
    public static final int copy_text_to_clipboard = 2131820718;
    public static final int create_pdf = 2131820720;
    public static final int curl_pages = 2131820722;
    /**
     * delete and delete_signature_message hold 2131820733 and 2131820735, a gap of two, so
     * neighbouring names need not hold neighbouring numbers.
     */
    public static final int delete = 2131820733;
    public static final int delete_signature_message = 2131820735;
    public static final int dual_page = 2131820746;
    public static final int edit_catalog_failed = 2131820749;
    public static final int error_icon_content_description = 2131820757;
    public static final int exiting = 2131820764;
    public static final int exposed_dropdown_menu_content_description = 2131820766;
    public static final int fab_transformation_scrim_behavior = 2131820769;
    public static final int fab_transformation_sheet_behavior = 2131820770;
    /**
     * The five failed_ ids run from 2131820774 to 2131820778 in name order (encryption,
     * invalid_format, invalid_password, invalid_path, unknown), so a caller picking one per case
     * gets a distinct number for each.
     */
    public static final int failed_encryption = 2131820774;
    public static final int failed_invalid_format = 2131820775;
    public static final int failed_invalid_password = 2131820776;
    public static final int failed_invalid_path = 2131820777;
    public static final int failed_unknown = 2131820778;
    /**
     * file_not_exist and file_not_exist_error are separate ids, 2131820783 and 2131820784, so each
     * resolves to its own text even though the names overlap.
     */
    public static final int file_not_exist = 2131820783;
    public static final int file_not_exist_error = 2131820784;
    public static final int file_not_opened = 2131820786;
    public static final int get_text_failed = 2131820808;
    public static final int hello_blank_fragment = 2131820818;
    public static final int hide_bottom_view_on_scroll_behavior = 2131820821;
    public static final int highlight = 2131820822;
    public static final int highlight_texts = 2131820823;
    public static final int horizontal = 2131820826;
    public static final int icon_content_description = 2131820830;
    public static final int input_password = 2131820835;
    public static final int item_view_role_description = 2131820840;
    public static final int javascript = 2131820842;
    /**
     * loading and loading_pdf are adjacent, 2131820863 and 2131820864; the shorter name sorts
     * first because it is a prefix of the longer one.
     */
    public static final int loading = 2131820863;
    public static final int loading_pdf = 2131820864;
    public static final int make_quotes = 2131820872;
    /**
     * The material_ ids run unbroken from 2131820875 to 2131820894, twenty entries in name order.
     */
    public static final int material_clock_display_divider = 2131820875;
    public static final int material_clock_toggle_content_description = 2131820876;
    public static final int material_hour_selection = 2131820877;
    public static final int material_hour_suffix = 2131820878;
    public static final int material_minute_selection = 2131820879;
    public static final int material_minute_suffix = 2131820880;
    public static final int material_motion_easing_accelerated = 2131820881;
    public static final int material_motion_easing_decelerated = 2131820882;
    public static final int material_motion_easing_emphasized = 2131820883;
    public static final int material_motion_easing_linear = 2131820884;
    public static final int material_motion_easing_standard = 2131820885;
    public static final int material_slider_range_end = 2131820886;
    public static final int material_slider_range_start = 2131820887;
    public static final int material_timepicker_am = 2131820888;
    public static final int material_timepicker_clock_mode_description = 2131820889;
    public static final int material_timepicker_hour = 2131820890;
    public static final int material_timepicker_minute = 2131820891;
    public static final int material_timepicker_pm = 2131820892;
    public static final int material_timepicker_select_time = 2131820893;
    public static final int material_timepicker_text_input_mode_description = 2131820894;
    /**
     * The mtrl_ ids run unbroken from 2131820920 to 2131820954, thirty-five entries; the 31 picker
     * names within them span 2131820924 to 2131820954.
     */
    public static final int mtrl_badge_numberless_content_description = 2131820920;
    public static final int mtrl_chip_close_icon_content_description = 2131820921;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131820922;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131820923;
    public static final int mtrl_picker_a11y_next_month = 2131820924;
    public static final int mtrl_picker_a11y_prev_month = 2131820925;
    public static final int mtrl_picker_announce_current_selection = 2131820926;
    public static final int mtrl_picker_cancel = 2131820927;
    public static final int mtrl_picker_confirm = 2131820928;
    public static final int mtrl_picker_date_header_selected = 2131820929;
    public static final int mtrl_picker_date_header_title = 2131820930;
    public static final int mtrl_picker_date_header_unselected = 2131820931;
    public static final int mtrl_picker_day_of_week_column_header = 2131820932;
    public static final int mtrl_picker_invalid_format = 2131820933;
    public static final int mtrl_picker_invalid_format_example = 2131820934;
    public static final int mtrl_picker_invalid_format_use = 2131820935;
    public static final int mtrl_picker_invalid_range = 2131820936;
    public static final int mtrl_picker_navigate_to_year_description = 2131820937;
    public static final int mtrl_picker_out_of_range = 2131820938;
    public static final int mtrl_picker_range_header_only_end_selected = 2131820939;
    public static final int mtrl_picker_range_header_only_start_selected = 2131820940;
    public static final int mtrl_picker_range_header_selected = 2131820941;
    public static final int mtrl_picker_range_header_title = 2131820942;
    public static final int mtrl_picker_range_header_unselected = 2131820943;
    public static final int mtrl_picker_save = 2131820944;
    public static final int mtrl_picker_text_input_date_hint = 2131820945;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131820946;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131820947;
    public static final int mtrl_picker_text_input_day_abbr = 2131820948;
    public static final int mtrl_picker_text_input_month_abbr = 2131820949;
    public static final int mtrl_picker_text_input_year_abbr = 2131820950;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131820951;
    public static final int mtrl_picker_toggle_to_day_selection = 2131820952;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131820953;
    public static final int mtrl_picker_toggle_to_year_selection = 2131820954;
    /**
     * no is 2131820962 and yes, at the end of the class, is 2131821247; being separate int
     * constants, they can be compared with == or used as case labels.
     */
    public static final int no = 2131820962;
    public static final int no_bookmarks = 2131820963;
    public static final int no_more_found = 2131820967;
    /**
     * no_more_redo is one below no_more_undo (2131820968 against 2131820969), which matches the
     * alphabetical order of redo and undo.
     */
    public static final int no_more_redo = 2131820968;
    public static final int no_more_undo = 2131820969;
    public static final int no_pdf_outlines = 2131820972;
    public static final int note_content = 2131820980;
    public static final int ok = 2131820990;
    public static final int open_asset = 2131820995;
    public static final int open_http = 2131820996;
    public static final int open_sdcard = 2131820997;
    public static final int page_change_block = 2131821001;
    public static final int password_toggle_content_description = 2131821008;
    /**
     * The four path_ ids are consecutive, 2131821010 to 2131821013, and sort after
     * password_toggle_content_description because t follows s at the third letter.
     */
    public static final int path_password_eye = 2131821010;
    public static final int path_password_eye_mask_strike_through = 2131821011;
    public static final int path_password_eye_mask_visible = 2131821012;
    public static final int path_password_strike_through = 2131821013;
    public static final int pdf_outline = 2131821014;
    public static final int pdf_print_calculation_failed = 2131821015;
    public static final int pdf_print_not_available = 2131821016;
    public static final int please_wait = 2131821039;
    public static final int pref_name = 2131821043;
    public static final int print = 2131821050;
    public static final int process_selected_text = 2131821056;
    public static final int remove_mark = 2131821091;
    /**
     * save, save_msg and saved_message hold 2131821105, 2131821106 and 2131821108; save_msg sorts
     * ahead of saved_message because the underscore sorts before the letter d.
     */
    public static final int save = 2131821105;
    public static final int save_msg = 2131821106;
    public static final int saved_message = 2131821108;
    public static final int search_menu_title = 2131821119;
    /**
     * simpan_catatan, simple_open_gl and single_page are consecutive, 2131821136 to 2131821138;
     * simpan sorts before simple because a comes before l at the fifth letter.
     */
    public static final int simpan_catatan = 2131821136;
    public static final int simple_open_gl = 2131821137;
    public static final int single_page = 2131821138;
    public static final int speech = 2131821145;
    public static final int squiggly = 2131821146;
    public static final int status_bar_notification_info_overflow = 2131821148;
    public static final int strikeout = 2131821150;
    public static final int thumbnail_creation_running = 2131821174;
    public static final int todo_3d = 2131821197;
    public static final int todo_attachment = 2131821198;
    public static final int todo_java_script = 2131821199;
    public static final int todo_open_url = 2131821200;
    public static final int todo_play_movie = 2131821201;
    public static final int todo_play_sound = 2131821202;
    public static final int total_character = 2131821204;
    public static final int underline = 2131821217;
    /**
     * using_RGB_4444 and using_RGB_565 hold 2131821228 and 2131821229; 4444 sorts first because
     * names are compared one character at a time, and 4 comes before 5, whatever the numeric size.
     */
    public static final int using_RGB_4444 = 2131821228;
    public static final int using_RGB_565 = 2131821229;
    public static final int vertical = 2131821232;
    public static final int view_pager = 2131821233;
    public static final int warning = 2131821237;
    /**
     * yes holds the largest value in the class, 2131821247, since it has the last name in
     * alphabetical order.
     */
    public static final int yes = 2131821247;
}
