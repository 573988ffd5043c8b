/*
 * Gathers the Android resource ids that the feedback code uses into nested holders, one holder per
 * resource kind. Controllers can then write IdsHolder.ViewIds.finishAnim and the like instead of
 * reaching into the app's R class. Every value is copied from com.ixtafen.tattoo.R, so renaming or
 * removing a resource there shows up as a compile error here. The feedback code itself keeps
 * referring only to the names in this class. The holders carry no state or logic and are only
 * read.
 */
package com.ixtafen.feedback.internal;

import com.ixtafen.tattoo.R;

/** Resource ids of the feedback pages and the short feedback dialog. */
public final class IdsHolder {
    /**
     * Private, so the holder is never instantiated and only its nested static classes are used.
     */
    private IdsHolder() {
    }

    /**
     * Layouts for the four feedback pages. The views listed in ViewIds are looked up inside
     * whichever of these layouts a page was built from.
     */
    public static final class LayoutIds {
        public static final int mainPage = R.layout.feedback_main_page;
        public static final int startPage = R.layout.feedback_start_page;
        public static final int tipsPage = R.layout.feedback_tips_page;
        public static final int finishPage = R.layout.feedback_finish_page;
    }

    /**
     * Ids looked up inside the inflated pages and the dialog. MainPageController finds finishAnim
     * with findViewById and passes it to SessionState.submit as the progress view. The main page's
     * layout must therefore hold a FeedbackAnimView with that id.
     */
    public static final class ViewIds {
        public static final int title = R.id.feedback_title;
        public static final int indicator = R.id.feedback_indicator;
        public static final int customSubmitScroll = R.id.feedback_custom_submit_scroll;
        public static final int selectScroll = R.id.feedback_select_scroll;
        public static final int titleLabel = R.id.feedback_title_label;
        public static final int emailLabel = R.id.feedback_email_label;
        public static final int extraLabel = R.id.feedback_extra_label;
        public static final int nameInput = R.id.feedback_name_input;
        public static final int emailInput = R.id.feedback_email_input;
        public static final int submit = R.id.feedback_submit;
        public static final int optionalButton = R.id.feedback_optional_button;
        public static final int optionalGroup = R.id.feedback_optional_group;
        public static final int photoSlot1 = R.id.feedback_photo_slot1;
        public static final int photoSlot2 = R.id.feedback_photo_slot2;
        public static final int photoSlot3 = R.id.feedback_photo_slot3;
        public static final int photoSlot4 = R.id.feedback_photo_slot4;
        public static final int slotImage = R.id.feedback_slot_image;
        public static final int slotRemove = R.id.feedback_slot_remove;
        public static final int optionsContainer = R.id.feedback_options_container;
        public static final int customContainer = R.id.feedback_custom_container;
        /**
         * The four option rows. MainPageController binds them in this order to the first four
         * children of the selected item and hides every row that has no child.
         */
        public static final int firstRow = R.id.feedback_first_row;
        public static final int secondRow = R.id.feedback_second_row;
        public static final int thirdRow = R.id.feedback_third_row;
        public static final int fourthRow = R.id.feedback_fourth_row;
        public static final int option1 = R.id.feedback_option1;
        public static final int option2 = R.id.feedback_option2;
        public static final int option3 = R.id.feedback_option3;
        public static final int option4 = R.id.feedback_option4;
        public static final int startAnim = R.id.feedback_start_anim;
        public static final int tipsAnim = R.id.feedback_tips_anim;
        public static final int tipsInput = R.id.feedback_tips_input;
        public static final int finishButton = R.id.feedback_finish_button;
        public static final int finishAnim = R.id.feedback_finish_anim;
        public static final int customEntry = R.id.feedback_custom_entry;
        public static final int close = R.id.feedback_close;
        public static final int dialogMainContent = R.id.feedback_dialog_main_content;
        public static final int dialogCustomScroll = R.id.feedback_dialog_custom_scroll;
        public static final int helpLink1 = R.id.feedback_help_link1;
        public static final int helpLink2 = R.id.feedback_help_link2;
    }

    public static final class DrawableIds {
        public static final int photoPlaceholder = R.drawable.feedback_photo_placeholder;
    }

    /** Colour attributes of the feedback theme (resolved from the pages' themed context). */
    public static final class DimenIds {
        /**
         * These are R.attr theme attribute ids, not dimension or colour resources. Code must
         * resolve them through a theme, for example Theme.resolveAttribute, rather than pass them
         * to Resources lookups.
         */
        public static final int focusedColor = R.attr.feedback_focused_color;
        public static final int unfocusedColor = R.attr.feedback_unfocused_color;
        public static final int placeholderTint = R.attr.feedback_placeholder_tint;
    }

    /**
     * Passed straight to Toast.makeText and TextView.setText, which both accept an id and load the
     * text for the current locale. imagePickError and sendError are shown as toasts, and
     * customTitle becomes the main page's title in custom mode.
     */
    public static final class StringIds {
        public static final int imagePickError = R.string.feedback_image_pick_error;
        public static final int customTitle = R.string.feedback_custom_title;
        public static final int nameRequired = R.string.feedback_name_required;
        public static final int sendError = R.string.feedback_send_error;
    }
}
