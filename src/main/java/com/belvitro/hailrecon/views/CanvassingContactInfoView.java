/*
 * Shows a dark rounded card near the top of the map with a contact's name and a scrolling list of
 * rows, each an icon, an orange bold label and a white value. The card starts GONE and consumes
 * every touch, so touches on it do not reach the map below. fetchDataAndShow posts the marker id
 * and session token off the UI thread and stores the parsed reply in info_json. A second runnable
 * then reads info_json, rewrites the title and rows, and slides the card in only when the first
 * contact has some detail and the HUD setting allows it. The close button and hide slide it back
 * out.
 */
package com.belvitro.hailrecon.views;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportBitmap;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportRunnable;
import com.dramerex.support.utilities.SupportView;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.ReconMapFragment;

import org.json.JSONObject;

public class CanvassingContactInfoView extends LinearLayout
{
    private ReconMapFragment fragment;
    public  ReconMapFragment getReconMapFragment()
    {
        if (fragment != null)
            return fragment;
        throw
            new RuntimeException("CanvassingAccessoryView's getReconMapFragment() returned null.");
    }

    private GradientDrawable
        gradient_drawable;

    private RelativeLayout.LayoutParams
        relative_layout_params;

    private RelativeLayout
        header_layout;

    private LinearLayout
        body_layout;

    private ImageView
        close_button_view;

    private TextView
        title_text_view;

    private ScrollView
        scroll_view;

    private LinearLayout
        field_layout;

    public CanvassingContactInfoView(ReconMapFragment fragment)
    {
        super(fragment.getContext());

        this.fragment = fragment;

        setOrientation(VERTICAL);
        addView(getHeaderLayout());
        addView(getBodyLayout());
        setBackground(getGradientDrawable());
        setLayoutParams(getRelativeLayoutParams());
        // Inner padding matches the 0.125-inch outer margin.
        setPadding(
            SupportMath.inches(0.125f),
            SupportMath.inches(0.125f),
            SupportMath.inches(0.125f),
            SupportMath.inches(0.125f));
        // Stays hidden until a fetch finds contact details worth showing.
        setVisibility(GONE);

        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true consumes each touch on the card, so a tap on empty space within
                // it does not fall through to the map. Child views such as the close button still
                // receive their own clicks.
                return true;
            }
        });
    }

    //
    // MARK: - Layout
    //

    public GradientDrawable getGradientDrawable()
    {
        if (gradient_drawable == null)
        {
            gradient_drawable = new GradientDrawable();
            gradient_drawable.setCornerRadius(SupportMath.inches(0.125f));
            gradient_drawable.setColor(SupportColors.translucent("black", 0.8));
        }
        return gradient_drawable;
    }

    public RelativeLayout.LayoutParams getRelativeLayoutParams()
    {
        // Cached: the same instance is returned until getRelativeLayoutParamsAlt replaces it.
        if (relative_layout_params == null)
            relative_layout_params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            {{
                setMargins(
                    SupportMath.inches(0.125f),
                    SupportMath.inches(0.125f),
                    SupportMath.inches(0.125f),
                    SupportMath.inches(0.125f));

                addRule(RelativeLayout.ALIGN_PARENT_TOP);
                addRule(RelativeLayout.CENTER_VERTICAL);
            }};
        return relative_layout_params;
    }

    public RelativeLayout.LayoutParams getRelativeLayoutParamsAlt()
    {
        // Builds fresh params on every call and overwrites the cached field, so later
        // getRelativeLayoutParams calls return this sized version.
        relative_layout_params = new RelativeLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        {{
            setMargins(
                SupportMath.inches(0.125f),
                SupportMath.inches(0.125f),
                SupportMath.inches(0.125f),
                SupportMath.inches(0.125f));

            addRule(RelativeLayout.ALIGN_PARENT_TOP);
            addRule(RelativeLayout.CENTER_VERTICAL);

            // Height is half the accessory view's current height minus 0.125 inch. An 800px
            // accessory with 0.125 inch equal to 40px gives 400 - 40 = 360px. getHeight() is 0
            // until that view has been laid out.
            height = getReconMapFragment().getCanvassingModule().getAccessoryView().getHeight() / 2 - SupportMath.inches(0.125f);
        }};

        return relative_layout_params;
    }

    public RelativeLayout getHeaderLayout()
    {
        if (header_layout == null)
        {
            LinearLayout container = new LinearLayout(getContext());
            container.setOrientation(HORIZONTAL);
            container.setGravity(Gravity.CENTER);
            // Title is added before the button; its weight of 1 takes the leftover width and
            // pushes the button to the right end.
            container.addView(getTitleTextView());
            container.addView(getCloseButtonView());
            container.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            header_layout = new RelativeLayout(getContext());
            header_layout.addView(container);
            header_layout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        return header_layout;
    }

    public LinearLayout getBodyLayout()
    {
        if (body_layout == null)
        {
            body_layout = new LinearLayout(getContext());
            body_layout.setOrientation(VERTICAL);
            body_layout.addView(getScrollView());
            // Weight 1 lets the scrolling body take the vertical space left below the header.
            body_layout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
        }

        return body_layout;
    }

    //
    // MARK: - Subviews
    //

    public TextView getTitleTextView()
    {
        if (title_text_view == null)
        {
            title_text_view = new TextView(getContext());
            title_text_view.setTextSize(20);
            title_text_view.setTypeface(Typeface.DEFAULT_BOLD);
            title_text_view.setTextColor(SupportColors.get("white"));
            title_text_view.setText("Customer Name");
            title_text_view.setGravity(Gravity.CENTER);
            title_text_view.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f)
            {{

            }});
        }

        return title_text_view;
    }

    public ImageView getCloseButtonView()
    {
        if (close_button_view == null)
        {
            close_button_view = new ImageView(getContext());
            close_button_view.setImageBitmap(SupportBitmap.fromResource(R.drawable.ic_close, 0.1875f));
            close_button_view.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            {{

            }});
            close_button_view.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Goes through hide(), so the close button gets the slide-out animation.
                    hide();
                }
            });
        }

        return close_button_view;
    }

    public ScrollView getScrollView()
    {
        if (scroll_view == null)
        {
            scroll_view = new ScrollView(getContext());
            scroll_view.addView(getFieldLayout());
            scroll_view.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            {{
                addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }});
        }

        return scroll_view;
    }

    public LinearLayout getFieldLayout()
    {
        if (field_layout == null)
        {
            // field_layout is assigned before the addField calls below. Those calls themselves
            // call getFieldLayout, which would recurse without end if the field were still null.
            field_layout = new LinearLayout(getContext());
            field_layout.setOrientation(VERTICAL);

            addField(R.drawable.ic_home, "Test", "Test value");
            addField(R.drawable.ic_3d_rotation, "Test 2", "Test value");
            addField(R.drawable.ic_access_alarm, "Test 3", "Test value");
            addField(R.drawable.ic_access_time, "Test 3.1415", "Test value");
            addField(R.drawable.ic_accessibility, "Test 4", "Test value");
            addField(R.drawable.ic_account_balance, "Test 5", "Test value");
            addField(R.drawable.ic_account_balance_wallet, "Test 6", "Test value");
        }

        return field_layout;
    }

    /**
     * Written by the background runnable in fetchDataAndShow and read by the UI runnable after it.
     * It holds the last parsed reply.
     */
    JSONObject info_json;

    public void addField(int resource, String key, String value)
    {
        // An empty or null value drops the whole row, label included; the key itself is not
        // checked.
        if (value == null || value.length() < 1)
            return;

        ImageView left = new ImageView(getContext());
        // Each of the three parts gets 1/32 inch of padding all round.
        left.setImageBitmap(SupportBitmap.fromResource(resource, 0.125f));
        left.setPadding(
            SupportMath.inches(0.03125f),
            SupportMath.inches(0.03125f),
            SupportMath.inches(0.03125f),
            SupportMath.inches(0.03125f));

        TextView middle = new TextView(getContext());
        middle.setTextColor(SupportColors.get("orange"));
        middle.setTypeface(Typeface.DEFAULT_BOLD);
        middle.setText(key);
        middle.setPadding(
            SupportMath.inches(0.03125f),
            SupportMath.inches(0.03125f),
            SupportMath.inches(0.03125f),
            SupportMath.inches(0.03125f));

        TextView right = new TextView(getContext());
        right.setTextColor(SupportColors.get("white"));
        right.setText(value);
        right.setPadding(
            SupportMath.inches(0.03125f),
            SupportMath.inches(0.03125f),
            SupportMath.inches(0.03125f),
            SupportMath.inches(0.03125f));

        LinearLayout field = new LinearLayout(getContext());
        field.setGravity(Gravity.LEFT | Gravity.CENTER);
        field.addView(left);
        field.addView(middle);
        field.addView(right);

        // Rows are appended in call order, so the order of addField calls is the display order.
        getFieldLayout().addView(field);
    }

    public void fetchDataAndShow(final long ReconMarker_id)
    {
        SupportRunnable.runAsynchronously(new Runnable()
        {
            @Override
            public void run()
            {
                // The id goes into the form as a decimal string, next to the stored session token.
                String response = HailRecon.post(HailRecon.getAPILocation() + "mobile2g/ReconMarkerInfo2g", new String[][]
                {
                    { "Token",          HailRecon.getString("session_token")     },
                    { "ReconMarker_id", ReconMarker_id + ""     }
                });

                info_json = SupportJSON.parse(response);
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                // The outer catch quietly drops any failure, such as a null info_json after a
                // failed request or a missing Info object. Whatever work already ran stays in
                // place, and the card stays hidden. A missing CustomFields array adds no fields.
                try
                {
                    // Title defaults to "Info.Title", or "Unknown Contact" if absent; a first
                    // contact below overwrites it with its own name. A missing Info object throws
                    // here, before the clear below runs.
                    getTitleTextView().setText(SupportJSON.getString(info_json.getJSONObject("Info"), "Title", "Unknown Contact"));
                    // The clear comes after the Info read, so a reply without Info leaves the
                    // previous marker's rows on screen.
                    getFieldLayout().removeAllViews();

                    JSONObject customer = null;

                    // A missing Contacts array, or one with no first object, throws here and
                    // leaves customer null. The contact rows are then skipped, but custom fields
                    // are still processed.
                    try
                    {
                        customer = SupportJSON.getJSONObjects(info_json.getJSONArray("Contacts")).get(0);
                        getTitleTextView().setText(SupportJSON.getString(customer, "CustomerName", "Unknown Contact"));

                        addField(R.drawable.ic_phone, "Phone", SupportJSON.getString(customer, "PhoneNumber", ""));
                        addField(R.drawable.ic_phone_iphone, "Mobile", SupportJSON.getString(customer, "MobileNumber", ""));
                        addField(R.drawable.ic_email, "Email", SupportJSON.getString(customer, "Email", ""));
                        addField(R.drawable.ic_message, "Info", SupportJSON.getString(customer, "Memo", ""));
                    }
                    catch (Exception ex)
                    {

                    }

                    for (JSONObject attribute : SupportJSON.getJSONObjects(info_json.optJSONArray("CustomFields")))
                    {
                        int icon = R.drawable.ic_autorenew;

                        // Orders 0 to 5 pick a specific icon. Any other value, including the -1
                        // used when CustomField_ord is absent, keeps the autorenew icon. Order 3
                        // gives the calendar icon; order 7 keeps autorenew.
                        switch (SupportJSON.getInt(attribute, "CustomField_ord", -1))
                        {
                            case 0:
                                icon = R.drawable.ic_home;
                                break;

                            case 1:
                                icon = R.drawable.ic_attach_money;
                                break;

                            case 2:
                                icon = R.drawable.ic_grid_on;
                                break;

                            case 3:
                                icon = R.drawable.ic_today;
                                break;

                            case 4:
                                icon = R.drawable.ic_payment;
                                break;

                            case 5:
                                icon = R.drawable.ic_straighten;
                                break;
                        }

                        // Fields with an empty Value are dropped by addField.
                        addField(icon, SupportJSON.getString(attribute, "FieldName", ""), SupportJSON.getString(attribute, "Value", ""));
                    }

                    if (customer == null)
                        return;

                    // One non-empty contact detail is enough: a contact with only a Memo still
                    // shows the card. The HUD setting counts as on when it has never been stored.
                    if ((SupportJSON.getString(customer, "PhoneNumber", "").length() >= 1 ||
                        SupportJSON.getString(customer, "MobileNumber", "").length() >= 1 ||
                        SupportJSON.getString(customer, "Email", "").length() >= 1 ||
                        SupportJSON.getString(customer, "Memo", "").length() >= 1) &&
                        HailRecon.getBoolean("show_canvassing_hud", true))
                    {
                        // Made visible before the slide-in so the animation can be seen.
                        setVisibility(View.VISIBLE);
                        SupportView.animate(CanvassingContactInfoView.this, R.anim.slide_in_top);
                        // Switching to the Alt params caps the card at about half the accessory
                        // view's height.
                        setLayoutParams(getRelativeLayoutParamsAlt());
                    }
                }
                catch (Exception ex)
                {

                }
            }
        });


    }

    public boolean isShowing()
    {
        // INVISIBLE counts as not showing; only VISIBLE returns true.
        return getVisibility() == VISIBLE;
    }

    public void hide()
    {
        // Does nothing when already hidden, so repeated taps do not replay the slide-out; GONE is
        // set in the runnable given to that animation.
        if (isShowing())
        {
            SupportView.animate(this, R.anim.slide_out_top, new Runnable()
            {
                @Override
                public void run()
                {
                    setVisibility(View.GONE);
                }
            });
        }
    }
}
