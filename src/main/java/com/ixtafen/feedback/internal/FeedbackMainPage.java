/*
 * Defines the main feedback page and the view groups it shares with the dialog: a form section
 * with name and email inputs and four photo slots, a selection section, and the photo slot
 * wrapper. After inflation the page finds its title and indicator. Outside the layout editor it
 * also builds both sections and then initialises its controller, so getters only work after
 * onFinishInflate. The form keeps the name in the session config and the email on the manager
 * singleton. Text watchers keep both in step with the inputs and turn labels red while a required
 * value is empty.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.NestedScrollView;

import com.ixtafen.feedback.internal.IdsHolder.DimenIds;
import com.ixtafen.feedback.internal.IdsHolder.DrawableIds;
import com.ixtafen.feedback.internal.IdsHolder.LayoutIds;
import com.ixtafen.feedback.internal.IdsHolder.ViewIds;
import com.ixtafen.feedback.view.FeedbackIndicator;

import java.util.Objects;

import page.FeedbackPage;
import section.ScrollSection;

public class FeedbackMainPage extends RelativeLayout implements FeedbackPage {

    static int mainLayoutId() {
        return LayoutIds.mainPage;
    }

    public FeedbackMainPage(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Created along with the page, before any child view is found; its init is deferred to
     * onFinishInflate.
     */
    private final MainPageController controller = new MainPageController(this);

    private TextView titleView;
    private FeedbackIndicator indicator;
    private CustomSubmitLayout customSubmitLayout;
    private SelectLayout selectLayout;

    @Override
    public int getLayoutId() {
        return mainLayoutId();
    }

    @Override
    public void onShow() {

    }

    @NonNull
    public TextView getTitle() {
        return Objects.requireNonNull(titleView, "Call must be after onFinishInflate.");
    }

    @NonNull
    public FeedbackIndicator getIndicator() {
        return Objects.requireNonNull(indicator, "Call must be after onFinishInflate.");
    }

    @NonNull
    public CustomSubmitLayout getCustomSubmitLayout() {
        return Objects.requireNonNull(customSubmitLayout, "Call must be after onFinishInflate.");
    }

    @NonNull
    public SelectLayout getSelectLayout() {
        return Objects.requireNonNull(selectLayout, "Call must be after onFinishInflate.");
    }

    @NonNull
    public MainPageController getController() {
        return controller;
    }

    @Override
    public FeedbackMainPage asView() {
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findRequiredView(ViewIds.title);
        indicator = (FeedbackIndicator) findRequiredView(ViewIds.indicator);
        // The sections need a live session, so they and controller.init are skipped in the layout
        // editor, and their getters throw there.
        if (!isInEditMode()) {
            customSubmitLayout = new CustomSubmitLayout(
                    (NestedScrollView) findRequiredView(ViewIds.customSubmitScroll),
                    true, false);
            selectLayout = new SelectLayout((NestedScrollView) findRequiredView(ViewIds.selectScroll));
            // init runs last, after both sections exist.
            controller.init();
        }
    }

    private View findRequiredView(@IdRes int id) {
        return Objects.requireNonNull(findViewById(id), "View is null");
    }

    /**
     * Wraps the scroll view holding the contact form. The optional flag decides whether the
     * optional button and group are looked up; extra decides whether at least one attachment is
     * required. The main page passes true, false and the dialog handler passes false, true.
     */
    public static final class CustomSubmitLayout extends ScrollSection implements OnFocusChangeListener {
        public final TextView titleLabel;
        public final TextView emailLabel;
        public final EditText nameInput;
        public final EditText emailInput;
        public final TextView extraLabel;
        public final Button submitButton;
        public final Button optionalButton;
        public final View optionalGroup;
        public final PhotoSlot[] slots;

        public final int focusedColor;
        public final int unfocusedColor;
        /**
         * Copied from the extra argument; validateInputs checks attachments only when it is true.
         */
        public final boolean showExtra;

        CustomSubmitLayout(NestedScrollView scrollView, boolean optional, boolean extra) {
            super(scrollView);
            titleLabel = (TextView) findView(ViewIds.titleLabel);
            emailLabel = (TextView) findView(ViewIds.emailLabel);
            nameInput = (EditText) findView(ViewIds.nameInput);
            emailInput = (EditText) findView(ViewIds.emailInput);
            submitButton = (Button) findView(ViewIds.submit);
            // Left null when optional is false, a case hideOptionalControls checks for.
            optionalButton = optional ? (Button) findView(ViewIds.optionalButton) : null;
            optionalGroup = optional ? findView(ViewIds.optionalGroup) : null;
            extraLabel = (TextView) findView(ViewIds.extraLabel);
            showExtra = extra;
            slots = new PhotoSlot[]{
                    new PhotoSlot((ViewGroup) findView(ViewIds.photoSlot1)),
                    new PhotoSlot((ViewGroup) findView(ViewIds.photoSlot2)),
                    new PhotoSlot((ViewGroup) findView(ViewIds.photoSlot3)),
                    new PhotoSlot((ViewGroup) findView(ViewIds.photoSlot4))
            };

            Context context = scrollView.getContext();
            // Theme colors for focused and unfocused text, with white passed as the default.
            focusedColor = FeedbackHelper.getThemeInt(context, DimenIds.focusedColor, Color.WHITE);
            unfocusedColor = FeedbackHelper.getThemeInt(context, DimenIds.unfocusedColor, Color.WHITE);
            FeedbackManager manager = FeedbackManager.getInstance();
            // Throws NullPointerException when no session is active, so this section can only be
            // built during a session.
            FeedbackSession session = Objects.requireNonNull(manager.getSession());

            // The inputs start from the values already stored, so the form shows what was kept
            // earlier.
            nameInput.setText(session.state.config.getName());
            emailInput.setText(manager.email);
            nameInput.setOnFocusChangeListener(this);
            emailInput.setOnFocusChangeListener(this);
            // A star marks each required label. It is appended once per construction, and to the
            // extra label only when attachments are required.
            titleLabel.setText(titleLabel.getText() + "*");
            emailLabel.setText(emailLabel.getText() + "*");
            if (extra) {
                extraLabel.setText(extraLabel.getText() + "*");
            }

            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit is written straight to the config, which is where validateInputs
                    // reads the name; an empty name turns the label red.
                    String name = s.toString();
                    session.state.config.setName(name);
                    titleLabel.setTextColor(name.isEmpty() ? Color.RED : focusedColor);
                }
            });

            emailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String email = s.toString();
                    // The email is kept on the manager rather than in the session config, and
                    // validateInputs reads it from there.
                    manager.email = email;
                    emailLabel.setTextColor(email.isEmpty() ? Color.RED : focusedColor);
                }
            });
        }

        /**
         * Checks the stored values rather than the input fields, and recolors each required label:
         * focused color when set, opaque red when empty. The non-short-circuit & ensures every
         * label is updated. For example, name "A", an empty email and one attachment with
         * showExtra set return false, with only the email label red.
         */
        public boolean validateInputs() {
            FeedbackManager manager = FeedbackManager.getInstance();
            FeedbackSession session = Objects.requireNonNull(manager.getSession());
            final boolean valid;
            boolean hasName = !TextUtils.isEmpty(session.state.config.getName());
            titleLabel.setTextColor(hasName ? focusedColor : 0xFFFF0000);
            valid = hasName;
            boolean emailEmpty = TextUtils.isEmpty(manager.email);
            boolean hasEmail = !emailEmpty;
            emailLabel.setTextColor(hasEmail ? focusedColor : 0xFFFF0000);
            boolean resultValid = valid & hasEmail;
            if (showExtra) {
                boolean attachmentEmpty = session.state.config.getAttachments().isEmpty();
                boolean hasAttachments = !attachmentEmpty;
                extraLabel.setTextColor(hasAttachments ? focusedColor : 0xFFFF0000);
                resultValid &= hasAttachments;
            }
            return resultValid;
        }

        public void hideOptionalControls() {
            // Without the optional views, as in the dialog, there is nothing to hide.
            if (optionalButton == null) return;
            optionalButton.setVisibility(View.GONE);
            optionalGroup.setVisibility(View.GONE);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Colors the input text by focus state and, on both gaining and losing focus, turns
            // the matching label red when that input is empty.
            if (!(v instanceof EditText)) return;
            EditText editText = (EditText) v;
            editText.setTextColor(hasFocus ? focusedColor : unfocusedColor);
            if (editText == nameInput) {
                titleLabel.setTextColor(editText.getText().length() != 0 ? focusedColor : 0xFFFF0000);
            } else if (editText == emailInput) {
                emailLabel.setTextColor(editText.getText().length() != 0 ? focusedColor : 0xFFFF0000);
            }
        }
    }

    /**
     * Wraps the selection scroll view and only looks up its two containers and four rows for
     * callers.
     */
    public static final class SelectLayout extends ScrollSection {
        public final LinearLayout optionsContainer;
        public final LinearLayout customContainer;
        public final View firstRow;
        public final View secondRow;
        public final View thirdRow;
        public final View fourthRow;

        public SelectLayout(NestedScrollView scrollView) {
            super(scrollView);
            optionsContainer = (LinearLayout) findView(ViewIds.optionsContainer);
            customContainer = (LinearLayout) findView(ViewIds.customContainer);
            firstRow = findView(ViewIds.firstRow);
            secondRow = findView(ViewIds.secondRow);
            thirdRow = findView(ViewIds.thirdRow);
            fourthRow = findView(ViewIds.fourthRow);
        }
    }

    /**
     * Wraps one photo-slot container with its image and remove button, and switches it between
     * three looks: hidden, placeholder and filled.
     */
    public static final class PhotoSlot {
        public final ViewGroup container;
        public final ImageView imageView;
        public final ImageView removeButton;

        public PhotoSlot(ViewGroup container) {
            this.container = container;
            imageView = container.findViewById(ViewIds.slotImage);
            removeButton = container.findViewById(ViewIds.slotRemove);
        }

        public void hide() {
            // INVISIBLE keeps the slot's space in the layout, and the remove listener is dropped
            // so a hidden slot holds no callback.
            container.setVisibility(View.INVISIBLE);
            removeButton.setOnClickListener(null);
        }

        public void showPlaceholder() {
            container.setVisibility(View.VISIBLE);
            // The empty slot is clickable so a tap reaches the picker, while the remove button is
            // hidden and inert.
            container.setClickable(true);
            removeButton.setClickable(false);
            removeButton.setVisibility(View.INVISIBLE);
            removeButton.setOnClickListener(null);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(DrawableIds.photoPlaceholder);
            // The placeholder icon is tinted with a theme color, with white passed as the default.
            ColorStateList tintList = ColorStateList.valueOf(FeedbackHelper.getThemeInt(
                    imageView.getContext(), DimenIds.placeholderTint, Color.WHITE));
            ImageViewCompat.setImageTintList(imageView, tintList);
        }

        public void showImage(Bitmap bitmap, View.OnClickListener removeAction) {
            // A null or recycled bitmap leaves the slot exactly as it was.
            if (bitmap == null || bitmap.isRecycled()) return;
            // The container shows again and stops being clickable, so tapping a filled slot does
            // not open the picker again.
            container.setVisibility(View.VISIBLE);
            container.setClickable(false);
            removeButton.setClickable(true);
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(removeAction);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The placeholder tint is cleared so the photo shows its own colors.
            ImageViewCompat.setImageTintList(imageView, null);
            imageView.setImageBitmap(bitmap);
        }
    }
}
