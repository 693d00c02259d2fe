/*
 * Builds, in code and with no layout XML, the list rows of a support conversation. There is one
 * public method per row kind, and each takes an HSMsg plus a recycled convertView. When
 * convertView is null, the method builds a new view tree and gives key children fixed numeric ids.
 * Otherwise it finds those ids inside convertView and rebinds only the text, image and click
 * listeners. The constructor resolves the bubble drawables, text style and text colour once, and
 * every builder shares them. Button clicks are forwarded to the HSMessages activity, which is the
 * same object as the context, and only while the item is clickable.
 */
package com.helpshift.res.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.helpshift.HSMessages;
import com.helpshift.res.drawable.HSDraw;
import com.helpshift.res.drawable.HSImages;
import com.helpshift.util.HSRes;
import com.helpshift.viewstructs.HSMsg;

/**
 * Builds the rows of the conversation view. Rows are mainly of two types
 * <p/>
 * 1.  User bubble - a message from the user, either text or a screenshot.
 * <p/>
 * 2.  Admin bubble - a message from the admin, either text or a reply with buttons.
 * <p/>
 * Each kind of row is created by its own method.
 */

public class MessagesAdapterLayouts {

    public static final String TAG = "HelpShiftDebug";
    /**
     * Written with the current item's id by btnContainerCbView and btnContainerRarView, so it
     * holds whichever of those rows was bound last.
     */
    String id;
    /**
     * Used to create every view and to look up resources and strings; it must also be an
     * HSMessages, because the constructor casts it.
     */
    Context context;
    /**
     * Helper built from the same context; it supplies padding and the text conversion used by the
     * rsc, rar, ca, cr, sc and ar rows.
     */
    private LayoutUtils layoutUtils;
    /**
     * The same object as context, typed as the activity that receives context-menu registrations
     * and every button callback from these rows.
     */
    HSMessages hsMessages;

    /**
     * Resource ids of the two nine-patch bubble backgrounds, looked up by name once here and
     * passed to HSDraw.getNinePatchDrawable on every build or rebind.
     */
    private int chatBubbleAdminId;
    private int chatBubbleUserId;
    /**
     * A theme attribute id, not a style id; it is passed as the defStyleAttr argument of each
     * TextView constructor, so the theme decides which style the message text uses.
     */
    private int messagesTextStyleId;
    /**
     * A resolved ARGB colour value rather than a resource id, so it can go straight into
     * setTextColor on bodies and buttons.
     */
    private int messagesTextColor;

    /**
     * Resolves all shared resources up front, so that each row build only reads fields. The
     * context must be an HSMessages, and its theme must map hs_messagesTextColorRef to a colour
     * resource.
     */
    public MessagesAdapterLayouts(Context context) {
        layoutUtils = new LayoutUtils(context);
        this.context = context;
        // The cast throws ClassCastException if the context is not the HSMessages activity, so
        // this class can only be built from that activity.
        hsMessages = (HSMessages) this.context;
        chatBubbleAdminId = HSRes.getId(this.context, "drawable", "hs_chat_bubble_admin");
        chatBubbleUserId = HSRes.getId(this.context, "drawable", "hs_chat_bubble_user");
        messagesTextStyleId = HSRes.getId(this.context, "attr", "hs_messagesTextStyleRef");
        int messagesTextColorRefId = HSRes.getId(this.context, "attr", "hs_messagesTextColorRef");
        // Reads one attribute from the current theme; because the array has a single entry, index
        // 0 below refers to hs_messagesTextColorRef.
        TypedArray typedArray = this.context.getTheme().obtainStyledAttributes(new int[]{messagesTextColorRefId});
        // getResourceId returns the colour resource the attribute points to, or the default 0 when
        // the theme leaves it unset.
        int messagesTextColorId = typedArray.getResourceId(0, 0);
        // Turns the resource id into a concrete colour value once, so that later builds do not
        // touch the theme again.
        messagesTextColor = this.context.getResources().getColor(messagesTextColorId);
    }

    /**
     * Admin text bubble, placed on the left. A null convertView builds a row (RelativeLayout, then
     * a horizontal wrapper, then the bubble column and a spacer); otherwise only the date,
     * background and HTML body are rebound. A convertView passed in must have been built by this
     * same method, or findViewById(22/23) returns null and the rebind fails.
     */
    public View txtAdminView(View convertView, final HSMsg item) {

        if (convertView == null) {

            RelativeLayout row = new RelativeLayout(context);
            // Padding is applied through LayoutUtils rather than View.setPadding, so its units and
            // scaling are whatever that helper defines.
            layoutUtils.setPadding(row, 15, 10, 15, 10);

            LinearLayout wrapper = new LinearLayout(context);
            wrapper.setOrientation(LinearLayout.HORIZONTAL);
            // MATCH_PARENT lets the weighted children below share the full row width.
            wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            row.addView(wrapper);

            RelativeLayout msgWrapper = new RelativeLayout(context);
            // With a width of 0, LinearLayout hands out the width purely by weight, 0.8 to 0.2.
            // For a 500 px wrapper the bubble column gets 400 px and the spacer 100 px. Because
            // the bubble comes first, it sits on the left.
            msgWrapper.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
            wrapper.addView(msgWrapper);

            LinearLayout stub = new LinearLayout(context);
            // Empty spacer whose only job is to take the last 20 percent of the width, so that a
            // long admin message never spans the whole row.
            stub.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
            wrapper.addView(stub);


            // Passing the style attribute as the third argument styles the date like message text;
            // the typeface is then reset to the default.
            TextView date = new TextView(context, null, messagesTextStyleId);
            date.setTypeface(Typeface.DEFAULT);
            // Id 22 is how the reuse branch finds the date again, and txtMobileView's body aligns
            // to it; both rely on this exact number.
            date.setId(22);
            date.setText(item.date);
            date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Puts the date under the sibling with id 23, which is the body added later.
            // RelativeLayout resolves rules by id at measure time, so the order of adding does not
            // matter, but changing the body id would detach the date.
            dateParams.addRule(RelativeLayout.BELOW, 23);

            date.setLayoutParams(dateParams);
            msgWrapper.addView(date);


            final TextView body = new TextView(context, null, messagesTextStyleId);
            // Registering the body lets a long press open the activity's context menu for this
            // message; it is done only on creation, because the registration stays with the reused
            // view.
            hsMessages.registerForContextMenu(body);
            // Id 23 is both the anchor for the date's BELOW rule and the lookup key in the reuse
            // branch.
            body.setId(23);
            body.setGravity(Gravity.CENTER_VERTICAL);
            body.setPadding(10, 10, 10, 10);
            body.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, chatBubbleAdminId));
            // item.body is parsed as HTML, and LinkMovementMethod makes any links in it tappable
            // inside the TextView.
            body.setText(Html.fromHtml(item.body));
            body.setMovementMethod(LinkMovementMethod.getInstance());
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pins the bubble to the top of the column, so the date below it follows the bubble's
            // height.
            bodyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            body.setLayoutParams(bodyParams);
            body.setTextColor(messagesTextColor);
            msgWrapper.addView(body);

            return row;
        } else {

            // Reuse path: the view tree already exists, so only the item-specific parts are
            // replaced. The context-menu registration, movement method and text size persist from
            // creation.
            TextView date = (TextView) convertView.findViewById(22);
            date.setText(item.date);


            final TextView body = (TextView) convertView.findViewById(23);

            body.setPadding(10, 10, 10, 10);
            body.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, chatBubbleAdminId));
            body.setText(Html.fromHtml(item.body));
            return convertView;
        }
    }

    /**
     * User text bubble, the mirror of txtAdminView. The spacer comes first, so the bubble sits on
     * the right, and the bubble and date are both pinned to the right edge. It uses the same ids,
     * 22 for the date and 23 for the body, so a convertView from txtAdminView would still be found
     * by id but would keep the admin alignment.
     */
    public View txtMobileView(View convertView, final HSMsg item) {
        if (convertView == null) {

            RelativeLayout row = new RelativeLayout(context);
            layoutUtils.setPadding(row, 15, 10, 15, 10);

            LinearLayout wrapper = new LinearLayout(context);
            wrapper.setOrientation(LinearLayout.HORIZONTAL);
            wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            row.addView(wrapper);

//             stub
            LinearLayout stub = new LinearLayout(context);
            // Added before the bubble column, so the 20 percent gap is on the left and the bubble
            // is pushed to the right.
            stub.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
            wrapper.addView(stub);

            RelativeLayout msgWrapper = new RelativeLayout(context);
            msgWrapper.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
            wrapper.addView(msgWrapper);

            TextView date = new TextView(context, null, messagesTextStyleId);
            date.setTypeface(Typeface.DEFAULT);
            date.setId(22);
            date.setText(item.date);
            date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dateParams.addRule(RelativeLayout.BELOW, 23);
            // Keeps the date at the right edge of the column, under a right-aligned bubble.
            dateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            date.setLayoutParams(dateParams);
            msgWrapper.addView(date);

            final TextView body = new TextView(context, null, messagesTextStyleId);
            hsMessages.registerForContextMenu(body);
            body.setId(23);
            body.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, chatBubbleUserId));
            body.setText(Html.fromHtml(item.body));
            body.setMovementMethod(LinkMovementMethod.getInstance());
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bodyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Aligns the body's right edge with the date's right edge, which is itself at the
            // parent's right, so both hug the right side. The rule only works while the date keeps
            // id 22.
            bodyParams.addRule(RelativeLayout.ALIGN_RIGHT, 22);

            body.setLayoutParams(bodyParams);
            body.setTextColor(messagesTextColor);
            msgWrapper.addView(body);
            return row;

        } else {

            // Rebinds the date and body of a row built by this method; the user bubble background
            // is set again along with the text.
            TextView date = (TextView) convertView.findViewById(22);
            date.setText(item.date);

            final TextView body = (TextView) convertView.findViewById(23);
            body.setPadding(10, 10, 10, 10);
            body.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, chatBubbleUserId));
            body.setText(Html.fromHtml(item.body));

            return convertView;
        }
    }

    /**
     * Shared base for the cb rows: an admin-side bubble (id 70) that holds a full-width body
     * TextView (id 26), with a 20 percent spacer on the right. The inProgress and btnContainer
     * variants look up id 70 and add children under id 26. The position argument is not read here.
     */
    private RelativeLayout getCbView(final HSMsg item, final int position) {

        RelativeLayout row = new RelativeLayout(context);
        layoutUtils.setPadding(row, 15, 10, 15, 10);

        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(wrapper);

        RelativeLayout confBox = new RelativeLayout(context);
        // Id 70 lets callers reach the bubble container through cbView.findViewById and add their
        // own children to it.
        confBox.setId(70);
        confBox.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, chatBubbleAdminId));
        // The bubble container takes the weighted 80 percent column directly, so the nine-patch
        // background spans that whole width.
        confBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
        wrapper.addView(confBox);

//             stub
        LinearLayout stub = new LinearLayout(context);
        stub.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
        wrapper.addView(stub);


        TextView body = new TextView(context, null, messagesTextStyleId);
        hsMessages.registerForContextMenu(body);
        body.setTextColor(messagesTextColor);
        // Id 26 is the anchor that the spinner and button container are placed BELOW, and it is
        // the key every rebind uses to replace the text.
        body.setId(26);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        body.setText(Html.fromHtml(item.body));
        body.setMovementMethod(LinkMovementMethod.getInstance());

        // MATCH_PARENT makes the text fill the bubble's width, so children centred below it line
        // up with the bubble's centre.
        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        body.setLayoutParams(bodyParams);
        confBox.addView(body);

        return row;
    }

    /**
     * Admin bubble with a spinning loading icon under its text. On reuse only the text is
     * replaced; the icon and its running animation stay from creation.
     */
    public View inProgressCbView(View convertView, final HSMsg item, final int position) {
        if (convertView == null) {

            RelativeLayout cbView = getCbView(item, position);
            // Reaches the bubble container by its id 70 from getCbView, so the spinner goes inside
            // the bubble rather than beside it.
            RelativeLayout confBox = (RelativeLayout) cbView.findViewById(70);

            ImageView inProgressBody = new ImageView(context);
            // The icon bitmap comes from the shared HSImages map under the key loadingIcon and is
            // wrapped in a drawable for the ImageView.
            inProgressBody.setImageDrawable(HSDraw.getBitmapDrawable(HSImages.imagesMap.get("loadingIcon")));
            RelativeLayout.LayoutParams inProgressBodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Under the body text and centred within the bubble.
            inProgressBodyParams.addRule(RelativeLayout.BELOW, 26);
            inProgressBodyParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            inProgressBody.setLayoutParams(inProgressBodyParams);
            confBox.addView(inProgressBody);

            // The pivot is 0.5 relative to the view itself, so the icon spins around its own
            // centre. 3600 degrees over 10000 ms is ten turns in ten seconds, which is one turn
            // per second.
            RotateAnimation rotation = new RotateAnimation(0f, 3600f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // The linear interpolator keeps the speed constant, so there is no slow-down where one
            // cycle joins the next. Because 3600 is a whole number of turns, restarting at 0
            // degrees shows no jump.
            rotation.setRepeatCount(Animation.INFINITE);
            rotation.setDuration(10000);
            rotation.setInterpolator(new LinearInterpolator());
            inProgressBody.startAnimation(rotation);


            return cbView;
        } else {
            // Only the body text is rebound; the spinner was started once at creation and is not
            // restarted here.
            TextView bodyHolder = (TextView) convertView.findViewById(26);
            bodyHolder.setText(Html.fromHtml(item.body));

            return convertView;
        }
    }

    /**
     * Admin bubble with two half-width buttons under the text. On a click, replyConfirmation
     * receives the item id and position, with false for the unsolved button (id 27, left) and true
     * for the solved button (id 28, right).
     */
    public View btnContainerCbView(View convertView, final HSMsg item, final int position) {
        // This is written on every bind, before either branch. It is stored on the instance and
        // shared by every row this object builds, so the click listeners below pass their own
        // item's id.
        id = item.id;
        if (convertView == null) {

            RelativeLayout cbView = getCbView(item, position);
            RelativeLayout confBox = (RelativeLayout) cbView.findViewById(70);

            // A horizontal strip placed under the body (id 26) inside the bubble, with 20 units of
            // top padding between the text and the buttons.
            LinearLayout btnContainer = new LinearLayout(context);
            btnContainer.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams btnContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnContainerParams.addRule(RelativeLayout.BELOW, 26);
            btnContainer.setLayoutParams(btnContainerParams);
            layoutUtils.setPadding(btnContainer, 0, 20, 0, 0);
            confBox.addView(btnContainer);

            // Added first, so the unsolved button is on the left; id 27 is its lookup key on
            // reuse.
            final Button noBtn = new Button(context);
            noBtn.setTextColor(messagesTextColor);
            noBtn.setId(27);
            noBtn.setText(HSRes.getString(context, "hs_unsolved_btn"));
            // Each button wraps its text, and then the equal 0.5 weights split any leftover width
            // evenly between the two.
            noBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
            btnContainer.addView(noBtn);

            final Button yesBtn = new Button(context);
            yesBtn.setTextColor(messagesTextColor);
            yesBtn.setId(28);
            yesBtn.setText(HSRes.getString(context, "hs_solved_btn"));
            yesBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
            btnContainer.addView(yesBtn);

            // The anonymous listener captures this bind's item and position. item.clickable is
            // read at tap time, so clearing it on the item disables the button without any rebind.
            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.clickable) {
                        hsMessages.replyConfirmation(item.id, true, position);
                    }
                }
            });

            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.clickable) {
                        hsMessages.replyConfirmation(item.id, false, position);
                    }
                }
            });

            return cbView;
        } else {

            // Reuse path: both listeners are replaced, so a recycled row never reports the id or
            // position of the item it showed before. The text colour is also reapplied.
            final Button yesBtnHolder = (Button) convertView.findViewById(28);
            yesBtnHolder.setTextColor(messagesTextColor);
            yesBtnHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.clickable) {
                        hsMessages.replyConfirmation(item.id, true, position);
                    }
                }
            });

            final Button noBtnHolder = (Button) convertView.findViewById(27);
            noBtnHolder.setTextColor(messagesTextColor);
            noBtnHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.clickable) {
                        hsMessages.replyConfirmation(item.id, false, position);
                    }
                }
            });

            // The body is rebound last; the order among these three updates does not matter.
            TextView bodyHolder = (TextView) convertView.findViewById(26);
            bodyHolder.setText(Html.fromHtml(item.body));
            return convertView;
        }
    }

    /**
     * Admin bubble with text only. It builds through getCbView on first use and otherwise replaces
     * the text of view 26.
     */
    public View cbView(View convertView, final HSMsg item, final int position) {
        if (convertView == null) {
            convertView = getCbView(item, position);
        } else {
            TextView bodyHolder = (TextView) convertView.findViewById(26);
            bodyHolder.setText(Html.fromHtml(item.body));
        }

        return convertView;
    }

    /**
     * Shared base for the rsc rows. Unlike getCbView, it returns a vertical LinearLayout, so
     * callers can append whole sections (progress, screenshot preview) below the bubble row. The
     * bubble container (id 71) holds a body TextView with id 26, whose text comes from
     * layoutUtils.getText instead of Html.fromHtml.
     */
    private LinearLayout getRscView(final HSMsg item, final int position) {

        LinearLayout row = new LinearLayout(context);
        // Vertical orientation is what stacks the sections that callers add later beneath the
        // bubble wrapper.
        row.setOrientation(LinearLayout.VERTICAL);
        layoutUtils.setPadding(row, 15, 10, 15, 10);

        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(wrapper);

        RelativeLayout rscBox = new RelativeLayout(context);
        // Id 71 lets btnContainerRscView reach the bubble container and put its button inside it.
        rscBox.setId(71);
        rscBox.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, chatBubbleAdminId));
        rscBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
        wrapper.addView(rscBox);

        LinearLayout stub = new LinearLayout(context);
        stub.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
        wrapper.addView(stub);


        TextView body = new TextView(context, null, messagesTextStyleId);
        body.setTextColor(messagesTextColor);
        body.setId(26);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        body.setText(layoutUtils.getText(item.body));

        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        body.setLayoutParams(bodyParams);
        rscBox.addView(body);

        return row;
    }

    /**
     * Adds a centred progress message and a spinner beneath the admin bubble, outside it, as a new
     * section of the vertical row. On reuse only the bubble text is replaced.
     */
    public View inProgressRscView(View convertView, final HSMsg item, final int position) {
        if (convertView == null) {

            LinearLayout rscView = getRscView(item, position);

            // A vertical section appended to the row, so the message and spinner appear under the
            // bubble; 10 units of top padding separate them from it.
            LinearLayout progressWrapper = new LinearLayout(context);
            progressWrapper.setOrientation(LinearLayout.VERTICAL);
            layoutUtils.setPadding(progressWrapper, 0, 10, 0, 0);
            rscView.addView(progressWrapper);


            TextView progressMessage = new TextView(context, null, this.messagesTextStyleId);
            progressMessage.setGravity(Gravity.CENTER);
            progressMessage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The text comes from the string resource hs_rsc_progress_msg, not from the item, so
            // the reuse branch does not need to update it.
            progressMessage.setText(HSRes.getString(context, "hs_rsc_progress_msg"));
            progressWrapper.addView(progressMessage);


            // Added after the message, so the vertical section shows the spinner beneath the text.
            ImageView inProgressBody = new ImageView(context);
            inProgressBody.setImageDrawable(HSDraw.getBitmapDrawable(HSImages.imagesMap.get("loadingIcon")));
            RelativeLayout.LayoutParams inProgressBodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inProgressBodyParams.addRule(RelativeLayout.BELOW, 26);
            inProgressBody.setLayoutParams(inProgressBodyParams);
            progressWrapper.addView(inProgressBody);


            // The same continuous spin as the other loading icons: ten full turns every ten
            // seconds, repeated without end.
            RotateAnimation rotation = new RotateAnimation(0f, 3600f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setRepeatCount(Animation.INFINITE);
            rotation.setDuration(10000);
            rotation.setInterpolator(new LinearInterpolator());
            inProgressBody.startAnimation(rotation);

            return rscView;

        } else {
            // Only the bubble text changes on reuse; the progress message is fixed and the spinner
            // keeps running.
            TextView bodyHolder = (TextView) convertView.findViewById(26);
            bodyHolder.setText(layoutUtils.getText(item.body));

            return convertView;
        }

    }

    /**
     * Admin bubble followed by a user-side bubble that previews the chosen screenshot, with change
     * and done buttons. The screenshot file is decoded again on every bind, and both listeners are
     * rebound.
     */
    public View previewRscView(View convertView, final HSMsg item, final int position) {
        if (convertView == null) {

            LinearLayout rscView = getRscView(item, position);

            // A horizontal section appended to the vertical row, under the admin bubble, with 20
            // units of top padding.
            LinearLayout screenshotWrapper = new LinearLayout(context);
            screenshotWrapper.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams screenshotWrapperParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            screenshotWrapperParams.addRule(RelativeLayout.BELOW, 26);
            screenshotWrapper.setLayoutParams(screenshotWrapperParams);
            layoutUtils.setPadding(screenshotWrapper, 0, 20, 0, 0);
            rscView.addView(screenshotWrapper);

            // stub
            LinearLayout screenshotStub = new LinearLayout(context);
            screenshotStub.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
            screenshotWrapper.addView(screenshotStub);

            RelativeLayout screenshotBox = new RelativeLayout(context);
            // Id 59 names the preview bubble container; it uses the user bubble background.
            screenshotBox.setId(59);
            screenshotBox.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, chatBubbleUserId));
            screenshotBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
            screenshotWrapper.addView(screenshotBox);

            ImageView screenshot = new ImageView(context);
            // Id 43 is the lookup key for rebinding the image and the anchor for the buttons
            // placed below it.
            screenshot.setId(43);
            // With adjustViewBounds, the ImageView's bounds follow the bitmap's aspect ratio
            // instead of leaving empty bands.
            screenshot.setAdjustViewBounds(true);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 4 decodes at a quarter of the width and height, a sixteenth of the
            // pixels. For example, a 1080x1920 file decodes to 270x480.
            options.inSampleSize = 4;
            // decodeFile returns null when the path cannot be decoded, and setImageBitmap(null)
            // then leaves the preview empty.
            Bitmap screenshotImage = BitmapFactory.decodeFile(item.screenshot, options);
            RelativeLayout.LayoutParams screenshotParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            screenshotParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            screenshotParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            screenshot.setImageBitmap(screenshotImage);
            screenshot.setLayoutParams(screenshotParams);
            screenshotBox.addView(screenshot);

            LinearLayout btnContainer = new LinearLayout(context);
            btnContainer.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams btnContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The buttons sit under the image (id 43), inside the same preview bubble.
            btnContainerParams.addRule(RelativeLayout.BELOW, 43);
            btnContainer.setLayoutParams(btnContainerParams);
            layoutUtils.setPadding(btnContainer, 0, 20, 0, 0);
            screenshotBox.addView(btnContainer);

            // Id 30 is this button's lookup key on reuse; its label comes from the hs_change_btn
            // string resource.
            final Button attachBtn = new Button(context);
            attachBtn.setTextColor(messagesTextColor);
            attachBtn.setId(30);
            attachBtn.setText(HSRes.getString(context, "hs_change_btn"));
            attachBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
            btnContainer.addView(attachBtn);

            final Button doneBtn = new Button(context);
            doneBtn.setTextColor(messagesTextColor);
            doneBtn.setId(44);
            doneBtn.setText(HSRes.getString(context, "hs_done_btn"));
            doneBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
            btnContainer.addView(doneBtn);

            // The change button asks the activity to show its image-picking popup for this row's
            // position, only while the item is clickable.
            attachBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.clickable) {
                        hsMessages.selectImagePopup(position);
                    }
                }
            });

            // The done button asks the activity to attach the image for this row's position.
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.clickable) {
                        hsMessages.attachImage(position);
                    }
                }
            });


            return rscView;
        } else {
            // Rebinds the text, decodes the screenshot for the current item with the same 1/4
            // sampling, and replaces both listeners so they capture this item and position.
            TextView bodyHolder = (TextView) convertView.findViewById(26);
            bodyHolder.setText(layoutUtils.getText(item.body));

            ImageView screenshotHolder = (ImageView) convertView.findViewById(43);
            BitmapFactory.Options tempOptions = new BitmapFactory.Options();
            tempOptions.inSampleSize = 4;
            Bitmap tempScreenshotImage = BitmapFactory.decodeFile(item.screenshot, tempOptions);
            screenshotHolder.setImageBitmap(tempScreenshotImage);

            final Button attachBtnHolder = (Button) convertView.findViewById(30);
            attachBtnHolder.setTextColor(messagesTextColor);
            attachBtnHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.clickable) {
                        hsMessages.selectImagePopup(position);
                    }

                }
            });

            final Button doneBtnHolder = (Button) convertView.findViewById(44);
            doneBtnHolder.setTextColor(messagesTextColor);
            doneBtnHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.clickable) {
                        hsMessages.attachImage(position);
                    }

                }
            });

            return convertView;
        }
    }


    /**
     * Admin bubble with a single centred attach button (id 30) inside the bubble under the text. A
     * tap calls selectImagePopup with the row position while the item is clickable.
     */
    public View btnContainerRscView(View convertView, final HSMsg item, final int position) {
        if (convertView == null) {

            LinearLayout rscView = getRscView(item, position);
            // The button container goes inside the bubble, which is reached by its id 71 from
            // getRscView.
            RelativeLayout rscBox = (RelativeLayout) rscView.findViewById(71);
            RelativeLayout btnContainer = new RelativeLayout(context);


            // CENTER_HORIZONTAL gravity on the RelativeLayout centres its single button across the
            // full bubble width.
            btnContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams btnContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnContainerParams.addRule(RelativeLayout.BELOW, 26);
            btnContainer.setLayoutParams(btnContainerParams);
            layoutUtils.setPadding(btnContainer, 0, 20, 0, 0);
            rscBox.addView(btnContainer);

            final Button attachBtn = new Button(context);
            attachBtn.setTextColor(messagesTextColor);
            // Id 30 lets the reuse branch find the button and swap its listener.
            attachBtn.setId(30);
            attachBtn.setText(HSRes.getString(context, "hs_attach_btn"));
            RelativeLayout.LayoutParams attachBtnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            attachBtnParams.addRule(RelativeLayout.RIGHT_OF, 29);
            attachBtn.setLayoutParams(attachBtnParams);
            btnContainer.addView(attachBtn);


            // The listener captures this bind's item and position and checks item.clickable only
            // when tapped.
            attachBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.clickable) {
                        hsMessages.selectImagePopup(position);
                    }
                }
            });

            return rscView;
        } else {
            // On reuse, the text is replaced and the listener is swapped for one that captures the
            // current item and position.
            TextView bodyHolder = (TextView) convertView.findViewById(26);
            bodyHolder.setText(layoutUtils.getText(item.body));

            final Button attachBtnHolder = (Button) convertView.findViewById(30);
            attachBtnHolder.setTextColor(messagesTextColor);
            attachBtnHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.clickable) {
                        hsMessages.selectImagePopup(position);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Admin bubble with text only, built through getRscView. On reuse only view 26 is updated.
     */
    public View rscView(View convertView, final HSMsg item, final int position) {
        if (convertView == null) {

            convertView = getRscView(item, position);
        } else {
            TextView bodyHolder = (TextView) convertView.findViewById(26);
            bodyHolder.setText(layoutUtils.getText(item.body));

        }

        return convertView;
    }

    /**
     * A centred notice line in a fixed colour (id 26, text from item.body), followed by an admin
     * bubble whose text is the constant hs_ca_msg string. On reuse only the date and the notice
     * text are rebound, since the bubble text never varies.
     */
    public View caView(View convertView, final HSMsg item) {

        if (convertView == null) {

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            // A vertical row, so the notice line sits above the bubble wrapper.
            layoutUtils.setPadding(row, 15, 10, 15, 10);

//             Confirmation Message

            TextView body = new TextView(context, null, messagesTextStyleId);
            // This row uses id 26 for the notice line rather than for a bubble body; the reuse
            // branch depends on that.
            body.setId(26);
            body.setGravity(Gravity.CENTER);
            // A literal colour, not the theme's messagesTextColor, so this line keeps the same
            // colour under any theme.
            body.setTextColor(Color.parseColor("#669900"));
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            body.setText(layoutUtils.getText(item.body));

            body.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Five units of bottom padding keep the notice slightly apart from the bubble below
            // it.
            layoutUtils.setPadding(body, 0, 0, 0, 5);
            row.addView(body);




            // The same 80/20 left-aligned admin layout as txtAdminView, nested under the notice
            // line.
            LinearLayout wrapper = new LinearLayout(context);
            wrapper.setOrientation(LinearLayout.HORIZONTAL);
            wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            row.addView(wrapper);

            RelativeLayout msgWrapper = new RelativeLayout(context);
            msgWrapper.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
            wrapper.addView(msgWrapper);

            LinearLayout stub = new LinearLayout(context);
            stub.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
            wrapper.addView(stub);


            TextView date = new TextView(context, null, messagesTextStyleId);
            date.setTypeface(Typeface.DEFAULT);
            date.setId(22);
            date.setText(item.date);
            date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The date goes below the bubble text, which has id 23 in this row.
            dateParams.addRule(RelativeLayout.BELOW, 23);

            date.setLayoutParams(dateParams);
            msgWrapper.addView(date);


            TextView secBody = new TextView(context, null, messagesTextStyleId);
            // Id 23 only anchors the date here; the reuse branch does not look it up, because its
            // text is a constant.
            secBody.setId(23);
            secBody.setGravity(Gravity.CENTER_VERTICAL);
            secBody.setPadding(10, 10, 10, 10);
            secBody.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, chatBubbleAdminId));
            // Loaded from the string resource hs_ca_msg, not from the item.
            secBody.setText(HSRes.getString(context, "hs_ca_msg"));
            secBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            RelativeLayout.LayoutParams secBodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            secBodyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            secBody.setLayoutParams(secBodyParams);
            secBody.setTextColor(messagesTextColor);
            msgWrapper.addView(secBody);

            return row;
        } else {

            // Rebinds only the date (22) and the notice (26). The bubble keeps its constant text
            // from creation.
            TextView date = (TextView) convertView.findViewById(22);
            date.setText(item.date);

            TextView body = (TextView) convertView.findViewById(26);
            body.setText(layoutUtils.getText(item.body));

            return convertView;
        }
    }

    /**
     * Same structure as caView, with a different literal colour for the notice and hs_cr_msg as
     * the constant bubble text. The ids are also the same (26 notice, 22 date, 23 bubble), and
     * reuse updates only the date and notice.
     */
    public View crView(View convertView, final HSMsg item) {
        if (convertView == null) {

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            layoutUtils.setPadding(row, 15, 10, 15, 10);

//             Confirmation Message

            TextView body = new TextView(context, null, messagesTextStyleId);
            body.setId(26);
            body.setGravity(Gravity.CENTER);
            // A fixed literal colour, independent of the theme.
            body.setTextColor(Color.parseColor("#cc0000"));
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            body.setText(layoutUtils.getText(item.body));

            body.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutUtils.setPadding(body, 0, 0, 0, 5);
            row.addView(body);




            LinearLayout wrapper = new LinearLayout(context);
            wrapper.setOrientation(LinearLayout.HORIZONTAL);
            wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            row.addView(wrapper);

            RelativeLayout msgWrapper = new RelativeLayout(context);
            msgWrapper.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
            wrapper.addView(msgWrapper);

            LinearLayout stub = new LinearLayout(context);
            stub.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
            wrapper.addView(stub);


            TextView date = new TextView(context, null, messagesTextStyleId);
            date.setTypeface(Typeface.DEFAULT);
            date.setId(22);
            date.setText(item.date);
            date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dateParams.addRule(RelativeLayout.BELOW, 23);

            date.setLayoutParams(dateParams);
            msgWrapper.addView(date);


            TextView secBody = new TextView(context, null, messagesTextStyleId);
            secBody.setId(23);
            secBody.setGravity(Gravity.CENTER_VERTICAL);
            secBody.setPadding(10, 10, 10, 10);
            secBody.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, chatBubbleAdminId));
            // Constant text from the string resource hs_cr_msg, so there is nothing to rebind for
            // this view.
            secBody.setText(HSRes.getString(context, "hs_cr_msg"));
            secBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            RelativeLayout.LayoutParams secBodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            secBodyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            secBody.setLayoutParams(secBodyParams);
            secBody.setTextColor(messagesTextColor);
            msgWrapper.addView(secBody);

            return row;
        } else {

            // Only the date and the notice text depend on the item.
            TextView date = (TextView) convertView.findViewById(22);
            date.setText(item.date);

            TextView body = (TextView) convertView.findViewById(26);
            body.setText(layoutUtils.getText(item.body));

            return convertView;
        }
    }

    /**
     * User screenshot row: a centred text line (id 26) with a right-side user bubble under it
     * showing the screenshot decoded from item.screenshot. On reuse the file is decoded again, and
     * a failed decode clears the image.
     */
    public View scView(View convertView, final HSMsg item) {
        if (convertView == null) {

            RelativeLayout row = new RelativeLayout(context);
            // Top padding is 0 here, unlike the 10 used by the bubble rows, so the centred text
            // starts flush with the row.
            layoutUtils.setPadding(row, 15, 0, 15, 10);


            LinearLayout screenshotWrapper = new LinearLayout(context);
            // Id 72 is how the reuse branch finds the wrapper, and through it the box and the
            // image.
            screenshotWrapper.setId(72);
            screenshotWrapper.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams screenshotWrapperParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Places the screenshot section under the text view with id 26, which is added to the
            // row later; RelativeLayout resolves the id at layout time.
            screenshotWrapperParams.addRule(RelativeLayout.BELOW, 26);
            screenshotWrapper.setLayoutParams(screenshotWrapperParams);
            layoutUtils.setPadding(screenshotWrapper, 0, 20, 0, 0);
            row.addView(screenshotWrapper);

            // stub
            LinearLayout screenshotStub = new LinearLayout(context);
            screenshotStub.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
            screenshotWrapper.addView(screenshotStub);

            // A user-bubble container (id 59) taking the right 80 percent, after the 20 percent
            // spacer.
            RelativeLayout screenshotBox = new RelativeLayout(context);
            screenshotBox.setId(59);
            screenshotBox.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, chatBubbleUserId));
            screenshotBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
            screenshotWrapper.addView(screenshotBox);

            ImageView screenshot = new ImageView(context);
            screenshot.setId(43);
            screenshot.setAdjustViewBounds(true);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            // Decoded at 1/4 of the width and height, so a 2000x1000 file becomes a 500x250
            // bitmap.
            Bitmap screenshotImage = BitmapFactory.decodeFile(item.screenshot, options);

            // When decoding fails, the image gets neither a bitmap nor layout rules, so the view
            // is added empty.
            if (screenshotImage != null) {
                RelativeLayout.LayoutParams screenshotParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                screenshotParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                screenshotParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                screenshot.setImageBitmap(screenshotImage);
                screenshot.setLayoutParams(screenshotParams);
            }


            // The ImageView is added even with no bitmap, so that the reuse branch can always find
            // id 43 and fill it later.
            screenshotBox.addView(screenshot);

            // Id 26 is both the BELOW anchor for the screenshot section and the rebind key for the
            // text.
            TextView body = new TextView(context, null, messagesTextStyleId);
            body.setId(26);
            body.setGravity(Gravity.CENTER);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            body.setText(layoutUtils.getText(item.body));

            body.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Added after the wrapper; placement comes from the BELOW rule, not from the order of
            // adding.
            row.addView(body);

            return row;
        } else {
//          Updating user message
            TextView body = (TextView) convertView.findViewById(26);
            // Replaces the text of an existing row; the views under it are then reached by id.
            body.setText(layoutUtils.getText(item.body));

//          Updating user screenshot
            LinearLayout screenshotWrapper = (LinearLayout) convertView.findViewById(72);
            // Goes wrapper (72), then box (59), then image (43); each id must match what the
            // create branch set.
            RelativeLayout screenshotBox = (RelativeLayout) screenshotWrapper.findViewById(59);


            ImageView screenshot = (ImageView) screenshotBox.findViewById(43);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            // Decodes the current item's file at 1/4 scale on each bind, so a recycled row shows
            // this item's screenshot.
            Bitmap screenshotImage = BitmapFactory.decodeFile(item.screenshot, options);

            // If the new file cannot be decoded, the view shows no image.
            if (screenshotImage != null) {
                screenshot.setImageBitmap(screenshotImage);
            } else {
                screenshot.setImageDrawable(null);
            }
            return convertView;
        }
    }

    /**
     * The same frame as scView, but the user bubble holds a spinning loading icon instead of a
     * screenshot. On reuse only the text under id 26 changes.
     */
    public View inProgressScView(View convertView, final HSMsg item, final int position) {

//      Build the layout only if there is no view to reuse
        if (convertView == null) {

            // A RelativeLayout row with 0 top padding, matching scView so the two look alike.
            RelativeLayout row = new RelativeLayout(context);
            layoutUtils.setPadding(row, 15, 0, 15, 10);


            // Id 72 and the BELOW rule under id 26 mirror scView; the reuse branch here does not
            // look the wrapper up.
            LinearLayout screenshotWrapper = new LinearLayout(context);
            screenshotWrapper.setId(72);
            screenshotWrapper.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams screenshotWrapperParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            screenshotWrapperParams.addRule(RelativeLayout.BELOW, 26);
            screenshotWrapper.setLayoutParams(screenshotWrapperParams);
            layoutUtils.setPadding(screenshotWrapper, 0, 20, 0, 0);
            row.addView(screenshotWrapper);

            // stub
            LinearLayout screenshotStub = new LinearLayout(context);
            screenshotStub.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
            screenshotWrapper.addView(screenshotStub);

            RelativeLayout screenshotBox = new RelativeLayout(context);
            screenshotBox.setId(59);
            screenshotBox.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, chatBubbleUserId));
            screenshotBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
            screenshotWrapper.addView(screenshotBox);

            // The spinner sits inside the user-side bubble (id 59), where the screenshot would
            // later appear.
            ImageView inProgressBody = new ImageView(context);
            inProgressBody.setImageDrawable(HSDraw.getBitmapDrawable(HSImages.imagesMap.get("loadingIcon")));
            RelativeLayout.LayoutParams inProgressBodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inProgressBodyParams.addRule(RelativeLayout.BELOW, 26);
            inProgressBody.setLayoutParams(inProgressBodyParams);
            screenshotBox.addView(inProgressBody);

            // A spin of one turn per second, repeated forever, started once when the row is
            // created.
            RotateAnimation rotation = new RotateAnimation(0f, 3600f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setRepeatCount(Animation.INFINITE);
            rotation.setDuration(10000);
            rotation.setInterpolator(new LinearInterpolator());
            inProgressBody.startAnimation(rotation);

            // Centred text line; id 26 anchors the spinner section above and is the only view that
            // is rebound.
            TextView body = new TextView(context, null, messagesTextStyleId);
            body.setId(26);
            body.setGravity(Gravity.CENTER);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            body.setText(layoutUtils.getText(item.body));

            body.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(body);

            return row;

        } else {
//          Updating user message
            TextView body = (TextView) convertView.findViewById(26);
            // Only the text is updated; the spinner animation continues from creation.
            body.setText(layoutUtils.getText(item.body));

            return convertView;
        }
    }

    /**
     * Shared base for the rar rows, laid out the same as getRscView: a vertical row containing an
     * admin bubble (id 69) with a full-width body at id 26, text from layoutUtils.getText. The
     * position argument is not read here.
     */
    private LinearLayout getRarView(final HSMsg item, final int position) {

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        layoutUtils.setPadding(row, 15, 10, 15, 10);


        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(wrapper);


        RelativeLayout rarBox = new RelativeLayout(context);
        // Id 69 lets inProgressRarView and btnContainerRarView add their children inside this
        // bubble.
        rarBox.setId(69);
        rarBox.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, chatBubbleAdminId));
        rarBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
        wrapper.addView(rarBox);

        LinearLayout stub = new LinearLayout(context);
        stub.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
        wrapper.addView(stub);


        TextView body = new TextView(context, null, this.messagesTextStyleId);
        body.setTextColor(messagesTextColor);
        body.setId(26);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        body.setText(layoutUtils.getText(item.body));

        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        body.setLayoutParams(bodyParams);
        rarBox.addView(body);

        return row;

    }

    /**
     * Admin bubble with a loading icon centred under its text and inside the bubble. On reuse only
     * the text is replaced.
     */
    public View inProgressRarView(View convertView, final HSMsg item, final int position) {
        if (convertView == null) {

            LinearLayout rarView = getRarView(item, position);
            // Reaches the bubble container by id 69 so that the spinner can be added inside it.
            RelativeLayout rarBox = (RelativeLayout) rarView.findViewById(69);

            ImageView inProgressBody = new ImageView(context);
            inProgressBody.setImageDrawable(HSDraw.getBitmapDrawable(HSImages.imagesMap.get("loadingIcon")));
            RelativeLayout.LayoutParams inProgressBodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inProgressBodyParams.addRule(RelativeLayout.BELOW, 26);
            inProgressBodyParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            inProgressBody.setLayoutParams(inProgressBodyParams);
            rarBox.addView(inProgressBody);

            // The same continuous spin: 3600 degrees in 10000 ms, which is one turn per second,
            // repeating without end.
            RotateAnimation rotation = new RotateAnimation(0f, 3600f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setRepeatCount(Animation.INFINITE);
            rotation.setDuration(10000);
            rotation.setInterpolator(new LinearInterpolator());
            inProgressBody.startAnimation(rotation);

            return rarView;
        } else {
            // The spinner set up at creation keeps running; only the body text follows the new
            // item.
            TextView bodyHolder = (TextView) convertView.findViewById(26);
            bodyHolder.setText(layoutUtils.getText(item.body));

            return convertView;
        }
    }


    /**
     * Admin bubble with one review button (id 66). A click calls replyReview with this item's id
     * and position while item.clickable is set.
     */
    public View btnContainerRarView(View convertView, final HSMsg item, final int position) {
        id = item.id;
        if (convertView == null) {

            LinearLayout rarView = getRarView(item, position);
            RelativeLayout rarBox = (RelativeLayout) rarView.findViewById(69);
            RelativeLayout btnContainer = new RelativeLayout(context);

            // CENTER_HORIZONTAL gravity centres the single review button across the bubble.
            btnContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams btnContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnContainerParams.addRule(RelativeLayout.BELOW, 26);
            btnContainer.setLayoutParams(btnContainerParams);
            layoutUtils.setPadding(btnContainer, 0, 20, 0, 0);
            // The button container goes under the body (id 26), with 20 units of top padding,
            // inside the bubble.
            rarBox.addView(btnContainer);

            final Button okBtn = new Button(context);
            okBtn.setTextColor(messagesTextColor);
            // Id 66 is the button's lookup key in the reuse branch; its label comes from the
            // hs_review_btn string resource.
            okBtn.setId(66);
            okBtn.setText(HSRes.getString(context, "hs_review_btn"));
            RelativeLayout.LayoutParams okBtnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            okBtnParams.addRule(RelativeLayout.RIGHT_OF, 27);
            okBtn.setLayoutParams(okBtnParams);
            btnContainer.addView(okBtn);


            // The listener captures this bind's item and position, and item.clickable is checked
            // only at tap time.
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.clickable) {
                        hsMessages.replyReview(item.id, position);
                    }
                }
            });

            return rarView;
        } else {

            // Reuse path: the listener is replaced, so a recycled row reports the current item's
            // id and position.
            final Button okBtnHolder = (Button) convertView.findViewById(66);
            okBtnHolder.setTextColor(messagesTextColor);
            okBtnHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.clickable) {
                        hsMessages.replyReview(item.id, position);
                    }

                }
            });

            // The body text is rebound after the button; neither step depends on the other.
            TextView bodyHolder = (TextView) convertView.findViewById(26);
            bodyHolder.setText(layoutUtils.getText(item.body));

            return convertView;
        }
    }

    /**
     * Admin bubble with text only, built through getRarView; on reuse only view 26 is rebound.
     */
    public View rarView(View convertView, final HSMsg item, final int position) {
        if (convertView == null) {

            convertView = getRarView(item, position);
        } else {
            TextView bodyHolder = (TextView) convertView.findViewById(26);
            bodyHolder.setText(layoutUtils.getText(item.body));

        }

        return convertView;
    }

    /**
     * Plain row holding a single centred text line at id 26, with no bubble, date or buttons.
     */
    public View arView(View convertView, final HSMsg item) {
        if (convertView == null) {

            RelativeLayout row = new RelativeLayout(context);
            // A RelativeLayout row with 0 top padding, like the other centred-text rows.
            layoutUtils.setPadding(row, 15, 0, 15, 10);

            TextView body = new TextView(context, null, messagesTextStyleId);
            body.setId(26);
            body.setGravity(Gravity.CENTER);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            body.setText(layoutUtils.getText(item.body));

            body.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(body);

            return row;
        } else {
            // The only item-dependent view is the text at id 26, so reuse replaces just that.
            TextView body = (TextView) convertView.findViewById(26);
            body.setText(layoutUtils.getText(item.body));
            return convertView;
        }

    }

}
