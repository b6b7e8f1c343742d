/*
 * Draws a dark tab anchored to the bottom left of a RelativeLayout, holding a canvassing icon, a
 * "Canvass" label and two toggle icons. Tapping the tab body works in two steps while canvassing:
 * first it collapses an open control panel, and the next tap exits canvassing mode. Outside
 * canvassing mode, a tap enters it. The two icons flip the stored flags "follow_me_canvassing" and
 * "show_canvassing_hud", both true by default, and retint themselves to match.
 */
package com.belvitro.hailrecon.views;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportMath;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.ReconMapFragment;

public class CanvassingTabView extends LinearLayout
{
	private ReconMapFragment fragment;
	public ReconMapFragment getReconMapFragment()
	{
		if (fragment == null)
		{
			throw new RuntimeException("CanvassingTabView's getReconMapFragment() returned null.");
		}

		return fragment;
	}

	public CanvassingTabView(ReconMapFragment _fragment)
	{
		super(_fragment.getContext());

		fragment = _fragment;

		setBackground(getBackgroundDrawable());
		setLayoutParams(getRelativeLayoutParams());
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setPadding(0, 0, 0, 0);
		addView(getCanvassingImageView());
		addView(getCanvassingTextView());
		// Each toggle icon has its own click listener, so taps on it do not reach the tab's
		// listener below.
		addView(getFollowMeImageView());
		addView(getOpenHudImageView());
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getReconMapFragment().getMapMode() == ReconMapFragment.MapMode.CANVASSING)
				{
					if (getReconMapFragment().getCanvassingModule().getAccessoryView().getControlView().isExpanded())
					{
						getReconMapFragment().getCanvassingModule().getAccessoryView().getControlView().collapse();
					}

					else
					{
						getReconMapFragment().getCanvassingModule().exitCanvassingMode();
					}
				}

				else
				{
					getReconMapFragment().getCanvassingModule().enterCanvassingMode();
				}
			}
		});
	}

	private RelativeLayout.LayoutParams relative_layout_params;
	/**
	 * Anchors the tab to its parent's bottom-left with a 1/8-inch left margin, so these rules only
	 * apply inside a RelativeLayout.
	 */
	public RelativeLayout.LayoutParams getRelativeLayoutParams()
	{
		if (relative_layout_params == null)
		{
			relative_layout_params = new RelativeLayout.LayoutParams
			(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			)
			{
				{
					setMargins(SupportMath.inches(0.125f), 0, 0, 0);
					addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
			};
		}

		return relative_layout_params;
	}

	private GradientDrawable background_drawable;
	public GradientDrawable getBackgroundDrawable()
	{
		if (background_drawable == null)
		{
			background_drawable = new GradientDrawable();
			background_drawable.setColor(0xDD000000);
			// GradientDrawable reads the radii as x,y pairs for top-left, top-right, bottom-right
			// and bottom-left, so only the two top corners are rounded, by 1/24 inch.
			background_drawable.setCornerRadii(new float[]
			{
				SupportMath.inches(0.04166666666666666666666666666667f),
				SupportMath.inches(0.04166666666666666666666666666667f),
				SupportMath.inches(0.04166666666666666666666666666667f),
				SupportMath.inches(0.04166666666666666666666666666667f),
				0, 0, 0, 0
			});
		}

		return background_drawable;
	}

	private TextView canvassing_text_view;
	public TextView getCanvassingTextView()
	{
		if (canvassing_text_view == null)
		{
			canvassing_text_view = new TextView(getContext());

			canvassing_text_view.setText("Canvass");
			canvassing_text_view.setTextSize(16.0f);
			canvassing_text_view.setTextColor(Color.WHITE);
		}

		return canvassing_text_view;
	}

	/**
	 * All three icons are drawn at 3/16 inch.
	 */
	private final float icon_size = 0.1875f;
	private ImageView canvassing_image_view;
	public ImageView getCanvassingImageView()
	{
		if (canvassing_image_view == null)
		{
			canvassing_image_view = new ImageView(getContext());

			canvassing_image_view.setPadding(SupportMath.inches(0.0625f), SupportMath.inches(0.0625f) / 2, SupportMath.inches(0.0625f), SupportMath.inches(0.0625f) / 2);
			canvassing_image_view.setImageDrawable(SupportDrawable.fromResource(R.drawable.ic_person_run, SupportMath.inches(icon_size)));
		}

		return canvassing_image_view;
	}

	private ImageView follow_me_image_view;
	public ImageView getFollowMeImageView()
	{
		if (follow_me_image_view == null)
		{
			follow_me_image_view = new ImageView(getContext());

			// The inner sides get half padding, so the follow and hud icons sit close together.
			follow_me_image_view.setPadding(SupportMath.inches(0.0625f), SupportMath.inches(0.0625f) / 2, SupportMath.inches(0.0625f) / 2, SupportMath.inches(0.0625f) / 2);
			follow_me_image_view.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The flag defaults to true, so the first tap turns following off. The
					// fragment applies the new state before the icon is retinted.
					HailRecon.setBoolean("follow_me_canvassing", !HailRecon.getBoolean("follow_me_canvassing", true));
					getReconMapFragment().applyFollowingState();
					applyCorrectFollowMeImage();
				}
			});

			// applyCorrectFollowMeImage reads the field directly, so it can only run after the
			// view has been assigned above.
			applyCorrectFollowMeImage();
		}

		return follow_me_image_view;
	}

	public void applyCorrectFollowMeImage()
	{
		// The icon is blue while following is on and white while it is off.
		int tint = (HailRecon.getBoolean("follow_me_canvassing", true) ? SupportColors.get("blue") : SupportColors.get("white"));
		follow_me_image_view.setImageDrawable(SupportDrawable.tint(SupportDrawable.fromResource(R.drawable.ic_navigation, SupportMath.inches(icon_size)), tint));
	}

	private ImageView open_hud_image_view;
	public ImageView getOpenHudImageView()
	{
		if (open_hud_image_view == null)
		{
			open_hud_image_view = new ImageView(getContext());

			open_hud_image_view.setPadding(SupportMath.inches(0.0625f) / 2, SupportMath.inches(0.0625f) / 2, SupportMath.inches(0.0625f), SupportMath.inches(0.0625f) / 2);
			open_hud_image_view.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Here the tap only flips the stored flag and retints the icon.
					HailRecon.setBoolean("show_canvassing_hud", !HailRecon.getBoolean("show_canvassing_hud", true));
					applyCorrectHudImage();
				}
			});

			applyCorrectHudImage();
		}

		return open_hud_image_view;
	}

	public void applyCorrectHudImage()
	{
		// The icon is green while the hud flag is on and white while it is off.
		int tint = (HailRecon.getBoolean("show_canvassing_hud", true) ? SupportColors.get("green") : SupportColors.get("white"));
		open_hud_image_view.setImageDrawable(SupportDrawable.tint(SupportDrawable.fromResource(R.drawable.ic_people, SupportMath.inches(icon_size)), tint));
	}
}
