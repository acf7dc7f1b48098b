/*
 * Gives each drawable resource name a fixed int id in a public static final field, so other code
 * can use the name instead of the number. Most fields get their value in the declaration and are
 * compile-time constants, which the compiler copies into every class that uses them. Seven are
 * blank finals whose values the static initializer sets once, when the class is first initialized.
 * Taken together, all values are distinct and rise in declaration order, with gaps.
 */
package app.res;

/** Drawable resource ids. */
public final class DrawableRes {

  /**
   * Changing a constant value here only reaches callers that are recompiled, because they hold
   * copies of the old number.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;

  public static final int abc_action_bar_item_background_material = 2131165191;

  public static final int abc_btn_borderless_material = 2131165192;

  public static final int abc_btn_check_material = 2131165193;

  public static final int abc_btn_check_material_anim = 2131165194;

  public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;

  public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;

  public static final int abc_btn_colored_material = 2131165197;

  public static final int abc_btn_default_mtrl_shape = 2131165198;

  public static final int abc_btn_radio_material = 2131165199;

  public static final int abc_btn_radio_material_anim = 2131165200;

  public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;

  public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;

  public static final int abc_cab_background_internal_bg = 2131165205;

  public static final int abc_cab_background_top_material = 2131165206;

  public static final int abc_cab_background_top_mtrl_alpha = 2131165207;

  public static final int abc_control_background_material = 2131165208;

  public static final int abc_dialog_material_background = 2131165209;

  public static final int abc_edit_text_material = 2131165210;

  public static final int abc_ic_ab_back_material = 2131165211;

  public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;

  public static final int abc_ic_clear_material = 2131165213;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;

  public static final int abc_ic_go_search_api_material = 2131165215;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;

  public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;

  public static final int abc_ic_menu_overflow_material = 2131165218;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;

  public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;

  public static final int abc_ic_search_api_material = 2131165222;

  public static final int abc_ic_voice_search_api_material = 2131165223;

  public static final int abc_item_background_holo_dark = 2131165224;

  public static final int abc_item_background_holo_light = 2131165225;

  public static final int abc_list_divider_material = 2131165226;

  public static final int abc_list_divider_mtrl_alpha = 2131165227;

  public static final int abc_list_focused_holo = 2131165228;

  public static final int abc_list_longpressed_holo = 2131165229;

  public static final int abc_list_pressed_holo_dark = 2131165230;

  public static final int abc_list_pressed_holo_light = 2131165231;

  public static final int abc_list_selector_background_transition_holo_dark = 2131165232;

  public static final int abc_list_selector_background_transition_holo_light = 2131165233;

  public static final int abc_list_selector_disabled_holo_dark = 2131165234;

  public static final int abc_list_selector_disabled_holo_light = 2131165235;

  public static final int abc_list_selector_holo_dark = 2131165236;

  public static final int abc_list_selector_holo_light = 2131165237;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165238;

  public static final int abc_popup_background_mtrl_mult = 2131165239;

  public static final int abc_ratingbar_indicator_material = 2131165240;

  public static final int abc_ratingbar_material = 2131165241;

  public static final int abc_ratingbar_small_material = 2131165242;

  public static final int abc_scrubber_control_off_mtrl_alpha = 2131165243;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165244;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165245;

  public static final int abc_scrubber_primary_mtrl_alpha = 2131165246;

  public static final int abc_scrubber_track_mtrl_alpha = 2131165247;

  public static final int abc_seekbar_thumb_material = 2131165248;

  public static final int abc_seekbar_tick_mark_material = 2131165249;

  public static final int abc_seekbar_track_material = 2131165250;

  public static final int abc_spinner_mtrl_am_alpha = 2131165251;

  public static final int abc_spinner_textfield_background_material = 2131165252;

  /**
   * The id jumps from 2131165252 on the field above to 2131165255 here. Ids in this class are
   * therefore not contiguous, and one id cannot be found from another by adding an offset.
   */
  public static final int abc_switch_thumb_material = 2131165255;

  public static final int abc_switch_track_mtrl_alpha = 2131165256;

  public static final int abc_tab_indicator_material = 2131165257;

  public static final int abc_tab_indicator_mtrl_alpha = 2131165258;

  public static final int abc_text_cursor_material = 2131165259;

  /**
   * Another gap: 2131165259 above, then 2131165263 here, with three values in between that no
   * field in this class declares.
   */
  public static final int abc_textfield_activated_mtrl_alpha = 2131165263;

  public static final int abc_textfield_default_mtrl_alpha = 2131165264;

  public static final int abc_textfield_search_activated_mtrl_alpha = 2131165265;

  public static final int abc_textfield_search_default_mtrl_alpha = 2131165266;

  public static final int abc_textfield_search_material = 2131165267;

  public static final int abc_vector_test = 2131165268;

  /**
   * The ids skip from 2131165268 to 2131165277, so this field and the next are not adjacent to the
   * field above.
   */
  public static final int avd_hide_password = 2131165277;

  public static final int avd_show_password = 2131165278;

  /**
   * The ids skip from 2131165278 to 2131165282.
   */
  public static final int btn_checkbox_checked_mtrl = 2131165282;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165283;

  public static final int btn_checkbox_unchecked_mtrl = 2131165284;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165285;

  public static final int btn_radio_off_mtrl = 2131165287;

  public static final int btn_radio_off_to_on_mtrl_animation = 2131165288;

  public static final int btn_radio_on_mtrl = 2131165289;

  public static final int btn_radio_on_to_off_mtrl_animation = 2131165290;

  /**
   * The ids skip from 2131165290 to 2131165352.
   */
  public static final int design_fab_background = 2131165352;

  public static final int design_ic_visibility = 2131165353;

  public static final int design_ic_visibility_off = 2131165354;

  /**
   * A blank final, set to 2131165355 in the static block. That value lies between 2131165354 above
   * and 2131165356 below, so the rising order holds. Because it is not a compile-time constant, it
   * cannot be a switch case label or an annotation value.
   */
  public static final int design_password_eye;

  public static final int design_snackbar_background = 2131165356;

  /**
   * The ids skip from 2131165356 to 2131165382, and then to 2131165386 on the next field.
   */
  public static final int ic_clock_black_24dp = 2131165382;

  public static final int ic_keyboard_black_24dp = 2131165386;

  public static final int ic_mtrl_checked_circle = 2131165387;

  public static final int ic_mtrl_chip_checked_black = 2131165388;

  public static final int ic_mtrl_chip_checked_circle = 2131165389;

  public static final int ic_mtrl_chip_close_circle = 2131165390;

  /**
   * The widest gap in this class: 2131165390 above, then 2131165480 here.
   */
  public static final int material_cursor_drawable = 2131165480;

  /**
   * A blank final set to 2131165481, sitting between 2131165480 and 2131165482. The next blank
   * final, 2131165483, likewise fits between 2131165482 and 2131165484.
   */
  public static final int material_ic_calendar_black_24dp;

  public static final int material_ic_clear_black_24dp = 2131165482;

  public static final int material_ic_edit_black_24dp;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 2131165484;

  public static final int material_ic_keyboard_arrow_next_black_24dp = 2131165485;

  public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131165486;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 2131165487;

  public static final int material_ic_menu_arrow_down_black_24dp = 2131165488;

  public static final int material_ic_menu_arrow_up_black_24dp = 2131165489;

  public static final int mtrl_dialog_background = 2131165496;

  /**
   * This field and the next blank finals take 2131165497 and 2131165498, after 2131165496.
   * mtrl_ic_cancel takes 2131165500, between 2131165499 and 2131165501.
   */
  public static final int mtrl_dropdown_arrow;

  public static final int mtrl_ic_arrow_drop_down;

  public static final int mtrl_ic_arrow_drop_up = 2131165499;

  public static final int mtrl_ic_cancel;

  public static final int mtrl_ic_error = 2131165501;

  public static final int mtrl_navigation_bar_item_background = 2131165502;

  public static final int mtrl_popupmenu_background = 2131165503;

  public static final int mtrl_popupmenu_background_dark = 2131165504;

  public static final int mtrl_tabs_default_indicator = 2131165505;

  /**
   * A blank final set to 2131165508, two values past 2131165505 on the field above.
   */
  public static final int navigation_empty_icon;

  public static final int notification_action_background = 2131165509;

  public static final int notification_bg = 2131165510;

  public static final int notification_bg_low = 2131165511;

  public static final int notification_bg_low_normal = 2131165512;

  public static final int notification_bg_low_pressed = 2131165513;

  public static final int notification_bg_normal = 2131165514;

  public static final int notification_bg_normal_pressed = 2131165515;

  public static final int notification_icon_background = 2131165516;

  public static final int notification_template_icon_bg = 2131165517;

  public static final int notification_template_icon_low_bg = 2131165518;

  public static final int notification_tile_bg = 2131165519;

  public static final int notify_panel_notification_icon_bg = 2131165520;

  /**
   * The ids skip from 2131165520 to 2131165551.
   */
  public static final int test_custom_background = 2131165551;

  /**
   * The ids skip from 2131165551 to 2131165554.
   */
  public static final int tooltip_frame_dark = 2131165554;

  public static final int tooltip_frame_light = 2131165555;

  // Assigned at class initialization, so these are not compile-time constants.
  static {
    // Java requires each blank final above to be assigned exactly once on every path through this
    // block, or the class does not compile. A new blank final field therefore needs its assignment
    // added here.
    design_password_eye = 2131165355;
    material_ic_calendar_black_24dp = 2131165481;
    material_ic_edit_black_24dp = 2131165483;
    mtrl_dropdown_arrow = 2131165497;
    mtrl_ic_arrow_drop_down = 2131165498;
    mtrl_ic_cancel = 2131165500;
    // The last assignment: 2131165508 is in the gap after 2131165505. Ids set here interleave with
    // the declared constants rather than forming a separate range.
    navigation_empty_icon = 2131165508;
  }
}
