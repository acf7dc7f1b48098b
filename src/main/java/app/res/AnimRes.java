/*
 * Gives each animation resource name a fixed int id in a public static final field, so other code
 * can use the name instead of the number. Most fields get their value in the declaration. Four are
 * blank finals set in the static initializer. Across both kinds the values are distinct and rise
 * in declaration order.
 */
package app.res;

/** Animation resource ids. */
public final class AnimRes {

  /**
   * The compiler copies a constant like this into every class that reads it, so a changed value
   * only reaches callers that are recompiled.
   */
  public static final int design_appbar_state_list_animator = 2130837504;

  /**
   * Set to 2130837505 below, which falls between this field's neighbours. Because it is a blank
   * final, reads go to this class at run time and trigger class initialization, and it cannot be a
   * switch case label.
   */
  public static final int design_fab_hide_motion_spec;

  public static final int design_fab_show_motion_spec;

  public static final int linear_indeterminate_line1_head_interpolator = 2130837513;

  public static final int linear_indeterminate_line1_tail_interpolator = 2130837514;

  public static final int linear_indeterminate_line2_head_interpolator = 2130837515;

  public static final int linear_indeterminate_line2_tail_interpolator = 2130837516;

  public static final int mtrl_btn_state_list_anim = 2130837517;

  public static final int mtrl_btn_unelevated_state_list_anim = 2130837518;

  public static final int mtrl_card_state_list_anim = 2130837519;

  public static final int mtrl_chip_state_list_anim = 2130837520;

  public static final int mtrl_extended_fab_change_size_collapse_motion_spec = 2130837521;

  public static final int mtrl_extended_fab_change_size_expand_motion_spec = 2130837522;

  public static final int mtrl_extended_fab_hide_motion_spec = 2130837523;

  public static final int mtrl_extended_fab_show_motion_spec = 2130837524;

  public static final int mtrl_extended_fab_state_list_animator = 2130837525;

  public static final int mtrl_fab_hide_motion_spec = 2130837526;

  public static final int mtrl_fab_show_motion_spec = 2130837527;

  public static final int mtrl_fab_transformation_sheet_collapse_spec;

  public static final int mtrl_fab_transformation_sheet_expand_spec;

  // Assigned at class initialization, so these are not compile-time constants.
  static {
    design_fab_hide_motion_spec = 2130837505;
    design_fab_show_motion_spec = 2130837506;
    mtrl_fab_transformation_sheet_collapse_spec = 2130837528;
    mtrl_fab_transformation_sheet_expand_spec = 2130837529;
  }
}
