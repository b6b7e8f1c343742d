/*
 * Shows the photos attached to one marker as a list, loading them through ReconPicManager when the
 * view is built. Each row pairs a thumbnail with a table of date, time, user and a distance
 * phrase, and tapping a row asks the host ReconMarkerActivity to show that photo's detail. A
 * failed or empty load becomes a single message row, while any other exception thrown during
 * building returns an ExceptionView in place of the list. Every view is created with the themed
 * context from getContext.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.view.View;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportLoadingView2;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.views.ExceptionView;
import com.belvitro.reconpics.base.ReconPicImageView;
import com.belvitro.reconpics.models.ReconPic;
import com.belvitro.reconpics.services.ReconPicManager;

public class MarkerReconPicsListFragment extends SupportAsyncFragment
{
	/**
	 * Marker whose photos are loaded; the no-argument constructor leaves it null, and that null is
	 * passed to loadReconPicsForMarker.
	 */
	private String markerId;
	
	public MarkerReconPicsListFragment()
	{
		markerId = null;
	}
	
	public MarkerReconPicsListFragment(String markerId)
	{
		this.markerId = markerId;
	}
	
	@Override
	public Context getContext()
	{
		return SupportTheme.make(super.getContext(), SupportColors.get("white"), SupportColors.get("material dark"), SupportColors.get("orange"));
	}
	
	public ReconMarkerActivity getMarkerActivity()
	{
		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		return ((ReconMarkerActivity) getSupportActivity());
	}
	
	@Override
	public View onCreateLoadingView()
	{
		return new SupportLoadingView2(getContext(), R.drawable.ic_settings, SupportColors.get("white")).getWrapped("");
	}

	/**
	 * Overwritten on every onCreateView, and set to null after a failed load.
	 */
	private ReconPic[] pics = null;
	
	@Override
	public View onCreateView()
	{
		try
		{
			final SupportListView list =
			new SupportListView(getContext());
		
			// Kept when the load returns null or an empty array, so the fallback row reports no
			// photos rather than an error.
			String pics_error = "No photos available";
			
			try
			{
				// A failed load leaves pics null and puts the exception message in the single row
				// shown below, instead of failing the whole view.
				this.pics = ReconPicManager.Companion.getInstance(HailRecon.getInstance()).loadReconPicsForMarker(markerId);
			}
			catch (final Exception e)
			{
				pics = null;
				pics_error = "Unable to view photos: " + e.getMessage();
			}
			
			if (pics != null && pics.length > 0)
			{
				for (final ReconPic pic : pics)
				{
					final SupportListItemView item =
						new SupportListItemView(getContext());
					
					final ReconPicImageView img =
					new ReconPicImageView(getContext(), pic);
					
					img.setShowOrientationOverlay(true); img.showThumbnail();
					item.setLeftView(img);
					String photoDirection = pic.getDirection();
					// Distance is in meters; convert to feet
					double photoDistanceFeet = pic.getDistance() * 3.28084f;
					String photoLocation = "";
	
					try
					{
						// Thresholds are in feet: up to 500 reads as at location, under 1000 as
						// whole feet, under 52800 (10 miles) as miles with two decimals, and
						// beyond that as whole miles. For example 2000 m gives 6561.68 ft, which
						// lands in the third branch as "Taken 1.24 mi" followed by the direction.
						if (photoDistanceFeet <= 500)
						{
							photoLocation = "Taken at location";
						}
						else if (photoDistanceFeet < 1000)
						{
							photoLocation = String.format("Taken %.00f ft %s", photoDistanceFeet, photoDirection);
						}
						else if (photoDistanceFeet < 52800)
						{
							photoLocation = String.format("Taken %.02f mi %s", (photoDistanceFeet / 5280), photoDirection);
						}
						else
						{
							photoLocation = String.format("Taken %.00f mi %s", photoDistanceFeet / 5280, photoDirection);
						}
					}
					catch (Exception e)
					{
						// On a formatting failure the row keeps an empty location text.
						HailRecon.sendToLogentries("Unable to parse photoDistanceFeet: " + photoDistanceFeet);
					}
					
					item.setTable(new String[][]{
						{"Taken", pic.getTakenLocal().toShortDateStringWithFormat("M/d/yyyy")},
						{"Time", pic.getTakenLocal().toShortDateStringWithFormat("hh:mm a")},
						{"By", pic.getUsername()},
						{"Location", photoLocation}
					}, SupportColors.get("orange"));
					
					// pic is the loop's final variable, so each row's action opens its own photo.
					item.setAction(new Runnable()
					{
						@Override
						public void run()
						{
							getMarkerActivity().showReconPicDetail(pic);
						}
					});
					
					list.add(item);
				}
			}
			else
			{
				final SupportListItemView item = new SupportListItemView(getContext());
				item.setTitle(pics_error);
				list.add(item);
			}
			
			return list;
		}
		
		catch (final Exception e)
		{
			return new ExceptionView(getContext(), e);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
}
