/*
 * Builds a vertical list of SupportListItemView rows inside a scrolling container, and offers ways
 * to query, show, hide and rearrange them. Items live in one inner vertical LinearLayout, either
 * directly or nested inside row layouts. Every lookup walks that tree depth-first through
 * getItems, so item order is layout order. Adding an item also wires keyboard Next/Done navigation
 * and a divider relative to the item found last. Other methods move this view or its items into
 * new hosts: a grid, a table, a horizontal scroller, a swipe-refresh layout or a dialog.
 */
package com.dramerex.support.views;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dramerex.support.SupportLibrary;
import com.dramerex.support.utilities.SupportDevice;
import com.dramerex.support.utilities.SupportInput;
import com.dramerex.support.utilities.SupportTheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SupportListView extends StickyScrollView {

    /**
     * Context given at construction; it is used for every view this class creates and is returned
     * by getThemedContext.
     */
    private Context context;
    /**
     * The single child of the scroll view and the parent of every item and row. The constructor
     * builds it, so methods that read the field directly find it set.
     */
    private LinearLayout containing_layout;

    public SupportListView(Context context)
    {
        super(context);
        this.context = context;
        // Weight 1 lets the list take the remaining space when it sits in a vertical LinearLayout
        // parent.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        {
            // A ScrollView holds one direct child, so all content goes into the containing layout
            // rather than onto this view.
            addView(getContainingLayout());
            // Stretches the inner layout to at least the visible height even when the items are
            // short.
            setFillViewport(true);
        }
    }

    public LinearLayout getContainingLayout()
    {
        if (containing_layout == null)
        {
            containing_layout = new LinearLayout(context);
            containing_layout.setOrientation(LinearLayout.VERTICAL);
            containing_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        return containing_layout;
    }

    public LinearLayout getContainingLayoutOutsideOfScrollView()
    {
        // Detaches the inner layout so a caller can place it in another parent. The field still
        // points to it, so add and the lookups keep working on the detached layout while the
        // scroll view stays empty.
        if (getContainingLayout().getParent() == this)
            removeView(getContainingLayout());
        return getContainingLayout();
    }

    public Context getThemedContext()
    {
        return context;
    }

    public void addOther(View view)
    {
        // Adds the view as it is, without the parent check, input chaining or divider that add
        // applies.
        containing_layout.addView(view);
    }

    public SupportListItemView add(SupportListItemView list_item_view)
    {
        // Android refuses to add a view that already has a parent, so the item is detached first;
        // this lets an item move here from another list or row.
        if (list_item_view.getParent() != null)
        {
            ViewParent parent = list_item_view.getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(list_item_view);
        }

        // The previous item is the last one in depth-first order, which may sit inside a row. When
        // it and the new item both have an edit text, the previous field's keyboard action becomes
        // Next and forward focus points at the new field. The new field gets Done until a later
        // item takes that role.
        if (list_item_view.getFocusableEditText() != null && getLastAddedItem() != null)
        {
            SupportListItemView last_added_list_item_view = getLastAddedItem();
            if (last_added_list_item_view.getFocusableEditText() != null)
            {
                EditText last_edit_text = last_added_list_item_view.getFocusableEditText();
                EditText edit_text = list_item_view.getFocusableEditText();
                // Chaining is skipped only when the previous field's input type is exactly text
                // with the long-message variation, so that field is not forced onto one line. Any
                // extra flag makes the comparison fail, and chaining applies.
                if (last_edit_text.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE))
                {
                    last_edit_text.setSingleLine(true);
                    last_edit_text.setNextFocusForwardId(edit_text.getId());
                    last_edit_text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    edit_text.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            }
        }

        // The first item gets no divider because getLastAddedItem is null while the list holds no
        // items.
        if (SupportLibrary.USE_DIVIDERS && getLastAddedItem() != null)
            list_item_view.showVerticalDivider();

        containing_layout.addView(list_item_view);
        return list_item_view;
    }

    /**
     * Items are added in iteration order, so each one chains its input and divider against the one
     * added just before it.
     */
    public void addAll(Collection<SupportListItemView> list_item_views)
    {
        for (SupportListItemView list_item_view : list_item_views)
            add(list_item_view);
    }

    /**
     * Builds one horizontal row in which each item has weight 1 and the weight sum equals the item
     * count, so cells share the width equally; three items each get a third. No input chaining is
     * done here.
     */
    public LinearLayout addRow(SupportListItemView... list_item_views)
    {
        LinearLayout linear_layout = new LinearLayout(getContext());
        linear_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        {
            for (SupportListItemView supportListItemView : list_item_views)
            {
                supportListItemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Every item except the first in the row gets a divider on its leading side.
                if (linear_layout.getChildCount() > 0)
                    supportListItemView.showHorizontalDivider();
                linear_layout.addView(supportListItemView);
            }
            linear_layout.setWeightSum(linear_layout.getChildCount());
        }
        containing_layout.addView(linear_layout);
        return linear_layout;
    }

    /**
     * Items keep their natural widths, and the row scrolls sideways when it is wider than the
     * screen, unlike addRow, which squeezes items to fit.
     */
    public HorizontalScrollView addScrollingRow(SupportListItemView... list_item_views)
    {
        LinearLayout linear_layout = new LinearLayout(getContext());
        linear_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        {
            for (SupportListItemView supportListItemView : list_item_views)
            {
                supportListItemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (linear_layout.getChildCount() > 0)
                    supportListItemView.showHorizontalDivider();
                linear_layout.addView(supportListItemView);
            }
        }
        HorizontalScrollView horizontal_scroll_view = new HorizontalScrollView(getContext());
        horizontal_scroll_view.addView(linear_layout);

        containing_layout.addView(horizontal_scroll_view);
        return horizontal_scroll_view;
    }

    /**
     * Targets the first item in layout order whose edit text is empty. The click runs 250 ms later
     * on the field's own queue with the cursor at the start, and the loop stops at the first
     * match, so only one field is targeted.
     */
    public void focusOnFirstEmptyInput()
    {
        for (final SupportListItemView listItemView : getItems())
        {
            if (listItemView.getFocusableEditText() != null && listItemView.getFocusableEditText().getText().length() < 1)
            {
                Runnable focus_task = new Runnable()
                {
                    public void run()
                    {
                        EditText editText = listItemView.getFocusableEditText();
                        editText.performClick();
                        editText.setSelection(0);
                    }
                };
                listItemView.getFocusableEditText().postDelayed(focus_task, 250);
                break;
            }
        }
    }

    /**
     * Same search as above, but it picks the first field that already has text.
     */
    public void focusOnFirstNonEmptyInput()
    {
        for (final SupportListItemView listItemView : getItems())
        {
            if (listItemView.getFocusableEditText() != null && listItemView.getFocusableEditText().getText().length() > 0)
            {
                Runnable focus_task = new Runnable()
                {
                    public void run()
                    {
                        EditText editText = listItemView.getFocusableEditText();
                        editText.performClick();
                        // Selects the whole text, so typing replaces it.
                        editText.setSelection(0, editText.length());
                    }
                };
                listItemView.getFocusableEditText().postDelayed(focus_task, 250);
                break;
            }
        }
    }

    /**
     * Collects items depth-first in child order. Any ViewGroup, including an item that is one, is
     * also searched, so nested items follow their container in the result. A group with no
     * children gives an empty list.
     */
    public ArrayList<SupportListItemView> getItems(ViewGroup viewGroup)
    {
        ArrayList<SupportListItemView> views = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); ++i)
        {
            View view = viewGroup.getChildAt(i);
            if (view instanceof SupportListItemView)
                views.add((SupportListItemView) view);

            if (view instanceof ViewGroup)
                views.addAll(getItems((ViewGroup)view));
        }
        return views;
    }

    public ArrayList<SupportListItemView> getItems()
    {
        return getItems(containing_layout);
    }

    /**
     * Each getItems call walks the whole tree again, up to three times here; null means the list
     * holds no items.
     */
    public SupportListItemView getLastAddedItem()
    {
        if (getItems().size() > 0)
            return getItems().get(getItems().size() - 1);
        return null;
    }

    public void removeAllItems()
    {
        // Items are detached from whichever nested row holds them before the clear. A caller that
        // kept the items, as gridify does, can then add them to new layouts.
        for (SupportListItemView item : getItems())
        {
            ViewParent parent = item.getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(item);
        }
        // Also removes rows and any non-item views added through addOther.
        containing_layout.removeAllViews();
    }

    public ArrayList<SupportListItemView> getItemsContainingTag(String tag)
    {
        ArrayList<SupportListItemView> result = new ArrayList<>();
        {
            for (SupportListItemView listItemView : getItems())
            {
                if (listItemView.hasTag(tag))
                    result.add(listItemView);
            }
        }
        return result;
    }

    /**
     * Only the first value argument is compared, and with no value every item holding the key
     * matches. For example, ("size", "L") returns items whose "size" metadata equals "L", while
     * ("size") returns every item with a "size" entry.
     */
    public ArrayList<SupportListItemView> getItemsContainingMetadata(String key, String... value)
    {
        ArrayList<SupportListItemView> result = new ArrayList<>();
        {
            for (SupportListItemView listItemView : getItems())
            {
                if (listItemView.hasMetadata(key))
                {
                    if (value != null && value.length > 0)
                    {
                        if (listItemView.getMetadata(key).equals(value[0]))
                            result.add(listItemView);
                    }
                    else
                        result.add(listItemView);
                }
            }
        }
        return result;
    }

    public void hideItemsWithTag(String tag, boolean animated)
    {
        for (SupportListItemView listItemView : getItemsContainingTag(tag))
            listItemView.hide(animated);
    }

    public void hideItemsWithTag(String tag)
    {
        hideItemsWithTag(tag, false);
    }

    /**
     * No value is passed, so every item holding the key is hidden, whatever its value.
     */
    public void hideItemsWithMetadata(String key, boolean animated)
    {
        for (SupportListItemView listItemView : getItemsContainingMetadata(key))
            listItemView.hide(animated);
    }

    public void hideItemsWithMetadata(String key)
    {
        hideItemsWithMetadata(key, false);
    }

    public void showItemsWithTag(String tag, boolean animated)
    {
        for (SupportListItemView listItemView : getItemsContainingTag(tag))
            listItemView.show(animated);
    }

    public void showItemsWithTag(String tag)
    {
        showItemsWithTag(tag, false);
    }

    public void showItemsWithMetadata(String key, boolean animated)
    {
        for (SupportListItemView listItemView : getItemsContainingMetadata(key))
            listItemView.show(animated);
    }

    public void showItemsWithMetadata(String key)
    {
        showItemsWithMetadata(key, false);
    }

    /**
     * The first matching item's visibility decides the outcome. If it is visible, all tagged items
     * are hidden and false is returned; otherwise all are shown and true is returned. Mixed states
     * are unified to the opposite of the first item's state, and no match returns false with
     * nothing changed.
     */
    public boolean toggleItemsWithTag(String tag, boolean animated)
    {
        for (SupportListItemView listItemView : getItemsContainingTag(tag))
        {
            int visibility = listItemView.getVisibility();
            if (visibility == View.VISIBLE)
            {
                hideItemsWithTag(tag, animated);
                return false;
            }
            else if (visibility == View.INVISIBLE || visibility == View.GONE)
            {
                showItemsWithTag(tag, animated);
                return true;
            }
        }
        return false;
    }

    public void toggleItemsWithTag(String tag)
    {
        toggleItemsWithTag(tag, false);
    }

    /**
     * Same rule as the tag toggle, with a match meaning the item holds the key, whatever its
     * value.
     */
    public boolean toggleItemsWithMetadata(String key, boolean animated)
    {
        for (SupportListItemView listItemView : getItemsContainingMetadata(key))
        {
            int visibility = listItemView.getVisibility();
            if (visibility == View.VISIBLE)
            {
                hideItemsWithMetadata(key, animated);
                return false;
            }
            else if (visibility == View.INVISIBLE || visibility == View.GONE)
            {
                showItemsWithMetadata(key, animated);
                return true;
            }
        }
        return false;
    }

    public void toggleItemsWithMetadata(String key)
    {
        toggleItemsWithMetadata(key, false);
    }

    /**
     * Rebuilds the list as rows of four icon cells in layout order. The items are collected before
     * the clear, so the local list still holds them, and each one is taken from its head. A partly
     * filled last row is padded with filler views so every cell keeps a quarter of the width;
     * seven items give a full row and a row of three plus one filler. Rows and non-item views that
     * were present before are discarded.
     */
    public void gridify()
    {
        List<SupportListItemView> items = getItems();
        removeAllItems();
        while (items.size() > 0)
        {
            LinearLayout row = new LinearLayout(context);
            {
                // Runs four times per row, so every row ends with exactly four children and a
                // weight sum of four.
                for (int i = 0; i < 4; i ++)
                {
                    if (items.size() > 0)
                    {
                        SupportListItemView listItemView = items.get(0);
                        listItemView.setAsIcon();
                        listItemView.setGravity(Gravity.CENTER);
                        listItemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        row.addView(listItemView);
                        items.remove(0);
                    }
                    else
                    {
                        LinearLayout filler = new LinearLayout(context);
                        filler.setBackgroundColor(0xFF00FF00);
                        filler.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        row.addView(filler);
                    }
                }
                row.setWeightSum(row.getChildCount());
            }
            containing_layout.addView(row);
        }
    }

    /**
     * Wraps this view in a new SwipeRefreshLayout, and the caller places that wrapper rather than
     * this view. This view is added as a child, so it must not already have a parent.
     */
    public SwipeRefreshLayout getAsSwipeRefreshLayout(int color, final Runnable action)
    {
        final SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(context);
        {
            swipeRefreshLayout.addView(this);
            swipeRefreshLayout.setColorSchemeColors(color);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                public void onRefresh()
                {
                    // On a pull, the spinner is hidden after 500 ms and the action runs at 750 ms,
                    // both posted on this view's queue, so the action starts after the spinner is
                    // gone. A null action only shows and hides the spinner.
                    SupportListView.this.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, 500);

                    if (action != null)
                        SupportListView.this.postDelayed(action, 500 + 250);
                }
            });
        }
        return swipeRefreshLayout;
    }

    public Dialog showAsMenu(boolean cancelable)
    {
        try
        {
            // The view must be free of any parent before setContentView adds it to the dialog; any
            // failure while detaching is printed and ignored.
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup)parent).removeView(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        final Dialog dialog = new Dialog(context);
        int gravity = Gravity.NO_GRAVITY;
        {
            GradientDrawable background = new GradientDrawable();
            background.setColor(SupportTheme.get(context).getBackground());
            setBackgroundDrawable(background);

            {
                int x = SupportInput.getLastTouchX();
                int y = SupportInput.getLastTouchY();

                int screen_width = SupportDevice.screenWidth();
                int screen_height = SupportDevice.screenHeight();

                // The last touch point picks one of nine screen regions by thirds. On a 1080×1920
                // screen, a touch at (900, 300) has y below 640 and x above 720, giving TOP|RIGHT.
                // A point exactly on a boundary, such as y = 640, counts as center.
                if (y < screen_height / 3)
                    gravity |= Gravity.TOP;

                if (y >= screen_height / 3 && y <= (screen_height * 2 / 3))
                    gravity |= Gravity.CENTER_VERTICAL;

                if (y > (screen_height * 2 / 3))
                    gravity |= Gravity.BOTTOM;

                if (x < screen_width / 3)
                    gravity |= Gravity.LEFT;

                if (x >= screen_width / 3 && x <= (screen_width * 2 / 3))
                    gravity |= Gravity.CENTER_HORIZONTAL;

                if (x > (screen_width * 2 / 3))
                    gravity |= Gravity.RIGHT;

                WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
                try
                {
                    // Starts from the window's current attributes so their other settings are
                    // kept; if copying fails, the defaults of a new LayoutParams remain.
                    attributes.copyFrom(dialog.getWindow().getAttributes());
                }
                catch (Exception e) {}
                attributes.gravity = gravity;
                attributes.width = 100;
                attributes.height = 100;
                attributes.horizontalMargin = 0;
                attributes.verticalMargin = 0;
                dialog.getWindow().setAttributes(attributes);
            }
            // Android requires window features to be requested before content is set, so this call
            // comes before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(this);
            dialog.setCancelable(cancelable);
        }
        {
            // The window type is set before show so it applies when the window is added.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
            dialog.show();

            // Dismissal is appended to each item that already has an action, so choosing that item
            // also closes the menu; items without an action leave the dialog open.
            for (SupportListItemView supportListItemView : getItems())
                if (supportListItemView.hasAction())
                    supportListItemView.addToExistingAction(new Runnable()
                    {
                        public void run()
                        {
                            dialog.dismiss();
                        }
                    });
        }
        // The reveal waits for the first layout so the decor view has a size. It grows from the
        // last touch point, with a radius equal to that point's distance from the top-left corner,
        // over 400 ms. The listener removes itself so the reveal plays only once.
        addOnLayoutChangeListener(new OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int old_left, int old_top, int old_right, int old_bottom)
            {
                int x = SupportInput.getLastTouchX();
                int y = SupportInput.getLastTouchY();

                Animator animator = ViewAnimationUtils.createCircularReveal
                (
                        dialog.getWindow().getDecorView(), x, y, 0,
                        (float) Math.hypot(x, y)
                );

                animator.setDuration(400);
                animator.start();
                view.removeOnLayoutChangeListener(this);
            }
        });

        return dialog;
    }

    public Dialog showAsMenu()
    {
        // Menus are cancelable unless the caller says otherwise.
        return showAsMenu(true);
    }

    /**
     * Leading children that hold no item are discarded, not returned; items in rows are pulled out
     * of their row. Returns null once no item is left.
     */
    private SupportListItemView pullFromTop()
    {
        if (containing_layout.getChildCount() > 0)
        {
            // Drop any leading children that are not list items and hold none
            while (containing_layout.getChildCount() > 0 && !(containing_layout.getChildAt(0) instanceof SupportListItemView) && !(containing_layout.getChildAt(0) instanceof ViewGroup && getItems((ViewGroup) containing_layout.getChildAt(0)).size() > 0))
                containing_layout.removeViewAt(0);
            if (containing_layout.getChildCount() > 0)
            {
                // After the trim, the first child holds an item, so the first item in depth-first
                // order exists. Removing it from its direct parent can leave an empty row behind,
                // which the next call discards.
                SupportListItemView view = getItems().get(0);
                ((ViewGroup) view.getParent()).removeView(view);
                return view;
            }
        }
        return null;
    }

    /**
     * Moves every item, as an icon, into a table of the given column count inside a vertical
     * ScrollView. The row count rounds up: ten items in three columns give (10 + 3 − 1) / 3 = 4
     * rows, the last with one item and two empty spacers. Items are pulled out of this list, which
     * is left without them, and columns must be at least one because it is a divisor.
     */
    public ScrollView getAsScrollingTableLayout(int columns)
    {
        ScrollView scrollView = new ScrollView(context);
        {
            TableLayout tableLayout = new TableLayout(context);
            {
                tableLayout.setOrientation(TableLayout.VERTICAL);

                int rows = (getItems().size() + columns - 1) / columns;
                for (int y = 0; y < rows; y++)
                {
                    LinearLayout linearLayout = new LinearLayout(getContext());
                    {
                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        for (int x = 0; x < columns; x++)
                        {
                            SupportListItemView item = pullFromTop();
                            if (item != null)
                            {
                                item.setAsIcon();
                                item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                linearLayout.addView(item);
                            }
                            else
                            {
                                LinearLayout empty = new LinearLayout(getContext());
                                {
                                    empty.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                    linearLayout.addView(empty);
                                }
                            }
                        }
                        // The weight sum equals the column count, so every cell, item or spacer,
                        // gets an equal share of the width.
                        linearLayout.setWeightSum(columns);
                    }
                    tableLayout.addView(linearLayout);
                }
            }
            scrollView.addView(tableLayout);
            scrollView.setFillViewport(true);
        }
        return scrollView;
    }

    /**
     * Turns this list into one horizontal strip. The inner layout's orientation is changed in
     * place, so later adds also run sideways. Items get both dividers and their natural size. This
     * view is added to the new scroller, so it must have no parent.
     */
    public HorizontalScrollView getAsScrollingRow()
    {
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        {
            containing_layout.setOrientation(LinearLayout.HORIZONTAL);
            for (SupportListItemView listItemView : getItems())
            {
                listItemView.showHorizontalDivider();
                listItemView.showVerticalDivider();
                listItemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            horizontalScrollView.addView(this);
        }
        return horizontalScrollView;
    }
}
