/*
 * Builds the home screen: a map of stores, a panel for the favorite or nearest store with its
 * price and image, and a slide-in rewards card with login, point balance and a barcode. After the
 * first layout pass the map is filled with pins, and each resume or visible hint refreshes the
 * favorite panel and the rewards info. Store data comes from StoresHelper's background load and
 * rewards data from FastBackRewardsHelper callbacks. Each callback checks getView before touching
 * widgets, because it may arrive after the view is gone. The activity's header is hidden while
 * this screen is shown and made visible again on detach.
 */
package com.beldevik.appframework;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseFile;
import com.beldevik.appframework.abstracted.FragmentThatContainsAMapFragment;
import com.beldevik.appframework.abstracted.GoogleMapFragment;
import com.beldevik.appframework.helpers.BarcodeHelper;
import com.beldevik.appframework.helpers.FavoriteManager;
import com.beldevik.appframework.helpers.ImageViewAsyncLoad;
import com.beldevik.appframework.helpers.LayoutUtils;
import com.beldevik.appframework.helpers.LocationHelper;
import com.beldevik.appframework.helpers.LocationListener;
import com.beldevik.appframework.helpers.MapsHelper;
import com.beldevik.appframework.helpers.PricesHelper;
import com.beldevik.appframework.helpers.BeldevikApp;
import com.beldevik.appframework.midwest.FastBackRewardsHelper;
import com.beldevik.appframework.midwest.FastBackSignUpFragment;
import com.beldevik.appframework.midwest.RewardsFragment;
import com.beldevik.appframework.stores.StoreData;
import com.beldevik.appframework.stores.StoreDetailsActivity;
import com.beldevik.appframework.stores.StoresCallback;
import com.beldevik.appframework.stores.StoresHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends FragmentThatContainsAMapFragment implements View.OnClickListener
{
	/**
	 * When false, the rewards card starts pushed 355dp down, out of sight. Only onCreateView reads
	 * it, so it must be set before the view is created.
	 */
	public boolean showRewardsCard = false;

	public HomeFragment()
	{
	}


	/**
	 * Returns this so the call can be chained where the fragment is constructed, e.g. new
	 * HomeFragment().showRewardsCard().
	 */
	public HomeFragment showRewardsCard()
	{
		showRewardsCard = true;
		return this;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_home, container, false);

		// Waits for the first layout so the child map fragment is in place when
		// onMapFragmentLoaded looks it up by tag. The listener removes itself, so stores are
		// loaded and pinned only once per view.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout()
			{
				onMapFragmentLoaded();
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		view.findViewById(R.id.butDeals).setOnClickListener(this);
		view.findViewById(R.id.butDeals2).setOnClickListener(this);
		view.findViewById(R.id.butPoints).setOnClickListener(this);
		view.findViewById(R.id.butClubs).setOnClickListener(this);
		view.findViewById(R.id.favoritePanel).setOnClickListener(this);
		view.findViewById(R.id.rewardsCard).setOnClickListener(this);

		view.findViewById(R.id.butLogIn).setOnClickListener(this);
		view.findViewById(R.id.butSignUp).setOnClickListener(this);
		view.findViewById(R.id.butForgotPassword).setOnClickListener(this);

		// Uses the same 355dp offset that toggleRewardsCard treats as hidden, so a translation of
		// 0 always means the card is showing.
		if ( ! showRewardsCard) {
			int offsetPixels = LayoutUtils.dp2px(355, getActivity());
			view.findViewById(R.id.rewardsCard).setTranslationY(offsetPixels);
		}

		return view;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		// Both rewards buttons open the same screen and differ only in the tab it opens to.
		case R.id.butPoints:
			RewardsFragment rf = new RewardsFragment();
			rf.openToTab = RewardsFragment.TAB_POINTS;
			((MainActivity)getActivity()).setMainContentFragment(rf);
			break;

		case R.id.butClubs:
			rf = new RewardsFragment();
			rf.openToTab = RewardsFragment.TAB_CLUBS;
			((MainActivity)getActivity()).setMainContentFragment(rf);
			break;

		case R.id.butDeals:
		// Both deals buttons switch the main menu to the coupons item.
		case R.id.butDeals2:
			((MainActivity)getActivity()).selectMenuItem("coupons");
			break;

		case R.id.rewardsCard:
			toggleRewardsCard(true);
			break;

		case R.id.favoritePanel:
			// With no favorite, the gas prices list is shown instead; with one, that store's
			// details screen opens.
			try {
				StoreData favorite = FavoriteManager.favoriteStore(getActivity());
				if (favorite == null) {
					((MainActivity)getActivity()).selectMenuItem("gasPrices");
				} else {

					if (getActivity() != null) {
						String storeID = favorite.getId();
						Intent intent = new Intent(getActivity(), StoreDetailsActivity.class);
						intent.putExtra("storeId", storeID);
						// The store details screen is started with the same request code as
						// from a map marker.
						startActivityForResult(intent, StoreDetailsActivity.REQUEST_CODE_STARTED_FROM_HOME);
					}
				}
			} catch (IllegalStateException ise) {
				// fragment not attached to an activity
				LayoutUtils.toastS(getActivity(), "A moment please, loading stores...");
			}
			break;

		case R.id.butLogIn:
			logIn();
			break;

		case R.id.butSignUp:
			signUp();
			break;

		case R.id.butForgotPassword:
			BeldevikApp.handleLink(getActivity(), "https://www.fastbackrewards.com/passwordreset.php");
			break;
		}
	}

	private void signUp()
	{
		PresentModalActivity.present(getActivity(), FastBackSignUpFragment.class);
	}

	private void logIn()
	{
		if (getView() == null) return;

		// The spinner stays visible until either login callback hides it on the UI thread.
		View spinner = getView().findViewById(R.id.spinner);
		spinner.setVisibility(View.VISIBLE);
		EditText usernameField = getView().findViewById(R.id.tfRewardsLoginUsername);
		EditText passwordField = getView().findViewById(R.id.tfRewardsLoginPassword);
		// The callbacks may run off the main thread, so each one posts its view work through
		// runOnUIThread. Each re-checks getView, since the fragment may have lost its view by the
		// time the reply arrives.
		FastBackRewardsHelper.logIn(getActivity(), usernameField.getText().toString(), passwordField.getText().toString(), new FastBackRewardsHelper.CallbackS() {
			@Override
			public void success(@NonNull String response)
			{
				BeldevikApp.trackEvent(getActivity(), "FastBack", "Log In");

				LayoutUtils.runOnUIThread(new Runnable() {
					@Override
					public void run()
					{
						LayoutUtils.hideSoftKeyboard(getActivity());
						if (getView() == null) return;

						getView().findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
						// Reloads points and card now that the helper reports a login, which also
						// hides the not-logged-in panel.
						updateRewardsInfo();
					}
				});
			}

			@Override
			public void failure(@NonNull final String errMessage, @Nullable Exception error)
			{
				LayoutUtils.runOnUIThread(new Runnable() {
					@Override
					public void run()
					{
						if (getView() == null) return;
						getView().findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
						LayoutUtils.showDialog(getActivity(), errMessage);
					}
				});
			}
		});

	}

	/**
	 * Flips the card between shown (translation 0) and hidden (355dp down); the animate flag
	 * chooses between sliding and jumping there.
	 */
	private void toggleRewardsCard(boolean animate)
	{
		if (getView() == null) return;
		View rewardsCard = getView().findViewById(R.id.rewardsCard);

		int offsetDPs;
		// A card at 0 is showing, so it slides away and the keyboard left open by the login fields
		// is dismissed. Any other offset brings the card back to 0.
		if (rewardsCard.getTranslationY() == 0) {
			offsetDPs = 355;
			LayoutUtils.hideSoftKeyboard(getActivity());
		} else {
			offsetDPs = 0;
		}

		int offsetPixels = LayoutUtils.dp2px(offsetDPs, getActivity());

		if (animate) rewardsCard.animate().translationY(offsetPixels);
		else rewardsCard.setTranslationY(offsetPixels);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Hidden here on first creation. onAttach repeats this only when a view already exists,
		// and onDetach shows the header again for other screens.
		getActivity().findViewById(R.id.header).setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (getView() == null) return;
		getActivity().findViewById(R.id.header).setVisibility(View.GONE);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		getActivity().findViewById(R.id.header).setVisibility(View.VISIBLE);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		// Refreshes only when the view exists, since both update methods write into it; onResume
		// covers the other path.
		if (isVisibleToUser && getView() != null) {
			updateFavoriteInfo();
			updateRewardsInfo();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateFavoriteInfo();
		updateRewardsInfo();
	}

	/**
	 * Fills the favorite panel with the saved favorite if there is one, otherwise with the store
	 * nearest to a single location fix. An empty or failed store load leaves the panel as it was.
	 */
	public void updateFavoriteInfo()
	{
		final Context context = getActivity();
		if (context == null) return;

		StoresHelper.loadStoresInBackground(getActivity(), new StoresCallback() {
			@Override
			public void storesLoaded(final List<StoreData> stores)
			{
				if (stores == null || stores.size() == 0) return;
				if (getView() == null) return;

				StoreData favorite = FavoriteManager.favoriteStore(context);
				if (favorite != null) {
					updateUIFromStore(favorite);
				} else {
					LocationHelper.oneFix(getActivity(), new LocationListener() {
						@Override
						public void fix(Location location)
						{
							if (getView() == null) return;
							// Sorting by distance puts the nearest store first; the list is known
							// to be non-empty from the check above, so get(0) has an entry.
							StoreData.sortByDistanceFromLocation(stores, location.getLatitude(), location.getLongitude());
							StoreData store = stores.get(0);
							updateUIFromStore(store);
						}

						@Override
						public void error(Throwable error)
						{
							// not much to do
						}
					});
				}
			}

			@Override
			public void storesLoadError(Exception e)
			{
				Log.e(null, "failed to load stores");
			}
		});
	}

	private void updateUIFromStore(final StoreData favorite)
	{
		View view = getView();
		if (view == null) return;
		if (getActivity() == null) return;

		// The price shown is for the user's favorite fuel type, looked up by store id.
		String fuelType = FavoriteManager.favoriteFuelType(getActivity());

		TextView tvTitle = view.findViewById(R.id.tvTitle);
		tvTitle.setText(favorite.shortAddress());
		TextView tvClubPrice = view.findViewById(R.id.tvClubPrice);
		tvClubPrice.setText(PricesHelper.regularPriceAsString(favorite.getId(), fuelType, getActivity()));

		// Center the map on the station
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("map");
		if (mapFragment != null) {
			mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap)
				{
					LatLng centerPosition = new LatLng(favorite.getLat(), favorite.getLon());
					// Zoom level 8 centers the camera on the station at a wide view.
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPosition, 8));
				}
			});
		}

		ImageView iv = view.findViewById(R.id.imageView);
		if (iv != null) {
			ParseFile image = favorite.getImage();
			// The image is loaded only when the store has a file with a URL; otherwise the view
			// keeps its current picture.
			if (image != null && image.getUrl() != null) {
				ImageViewAsyncLoad.loadImageAsync(iv, image.getUrl(), null);
			}
		}
	}

	final private static String TAG = "FastBack API";

	private void updateRewardsInfo()
	{
		if (getView() == null) return;

		final TextView lblPoints = getView().findViewById(R.id.lblMyPoints);
		// When logged out, the not-logged-in panel appears and points read n/a, with no requests
		// sent. When logged in, the points label shows an ellipsis until the balance request
		// answers.
		if (!FastBackRewardsHelper.isLoggedIn(getActivity())) {
			getView().findViewById(R.id.notLoggedIn).setVisibility(View.VISIBLE);
			lblPoints.setText("n/a");
			return;
		} else {
			getView().findViewById(R.id.notLoggedIn).setVisibility(View.GONE);
		}

		lblPoints.setText("…");

		FastBackRewardsHelper.pointsBalance(getActivity(), new FastBackRewardsHelper.CallbackA() {
			@Override
			public void success(@NonNull JSONArray response)
			{
				if (getView() == null) return;

				// Adds up the Balance of each object in the array, counting a missing Balance as 0
				// and skipping non-object entries. For example, balances 120 and 30 display as
				// 150.
				int totalPoints = 0;
				for (int i = 0; i < response.length(); i++) {
					JSONObject object = response.optJSONObject(i);
					if (object == null) {
						continue;
					}
					long points = object.optLong("Balance");
					totalPoints += points;
				}

				lblPoints.setText(String.format(Locale.US, "%d", totalPoints));
			}

			@Override
			public void failure(@NonNull String errMessage, @Nullable Exception error)
			{
				Log.e(TAG, "", error);
			}
		});

		FastBackRewardsHelper.cardInfo(getActivity(), new FastBackRewardsHelper.CallbackA() {
			@Override
			public void success(@NonNull JSONArray response)
			{
				if (getView() == null) return;
				// A 13-digit card number is used as is and ends the search. A 10-digit one is
				// padded with three leading zeros to 13 digits, e.g. 1234567890 becomes
				// 0001234567890, and a later entry can still replace it. Other lengths are
				// ignored.
				String barcode = null;
				for (int i = 0; i < response.length(); i++) {
					JSONObject object = response.optJSONObject(i);
					if (object == null) {
						continue;
					}
					String cardNumberProposed = object.optString("CardNumber", "");
					if (cardNumberProposed.length() == 13) {
						barcode = cardNumberProposed;
						break;
					} else if (cardNumberProposed.length() == 10) {
						barcode = "000" + cardNumberProposed;
					}
				}

				if (barcode != null) {
					ImageView iv = getView().findViewById(R.id.ivBarcode);
					// The barcode bitmap is sized to the ImageView's current width and height.
					Bitmap image = BarcodeHelper.barcodeImageEAN13(barcode, iv.getWidth(), iv.getHeight());
					iv.setImageBitmap(image);
				}
				TextView lbl = getView().findViewById(R.id.lblBarcode);
				lbl.setText(barcode);
			}

			@Override
			public void failure(@NonNull String errMessage, @Nullable Exception error)
			{
				Log.e(TAG, errMessage, error);
			}
		});
	}

	/**
	 * Puts store pins on the map: only the favorite if one is set, otherwise every loaded store.
	 * Each pin opens that store's details screen.
	 */
	private void onMapFragmentLoaded()
	{
		if (getActivity() == null) return;

		final GoogleMapFragment fMap = (GoogleMapFragment) getChildFragmentManager().findFragmentByTag("map");
		if (fMap == null) return;

		StoresHelper.loadStoresInBackground(getActivity(), new StoresCallback() {
			@Override
			public void storesLoaded(final List<StoreData> stores)
			{
				if (getView() == null) return;
				fMap.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(final GoogleMap googleMap)
					{
						List<StoreData> filteredStores;
						StoreData favorite = FavoriteManager.favoriteStore(getActivity());
						if (favorite != null) {
							filteredStores = new LinkedList<>();
							filteredStores.add(favorite);
						} else {
							filteredStores = stores;
						}

						// Pins are built for the default fuel grade, and the returned map links
						// each marker back to its store for the click handler.
						final Map<Marker, StoreData> pins = MapsHelper.setPins(getActivity(), googleMap, filteredStores, PricesHelper.defaultFuelGrade(getActivity()), true);

						googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
							@Override
							public boolean onMarkerClick(final Marker marker)
							{
								// suggest initial default location
								{
									// Logs the current camera center as a latitude and longitude
									// pair ready to copy as defaults.
									LatLng target = googleMap.getCameraPosition().target;
									Log.i(null, "Suggested defaultLat/Lon:\n    private static final double defaultLat = " + target.latitude + ", defaultLon =" + target.longitude + ";");
								}

								StoreData store = pins.get(marker);
								if (store != null && getActivity() != null) {

									Intent intent = new Intent(getActivity(), StoreDetailsActivity.class);
									intent.putExtra("storeId", store.getId());
									startActivityForResult(intent, StoreDetailsActivity.REQUEST_CODE_STARTED_FROM_HOME);
								}

								// Returning true consumes the click, so the map does not run its
								// own default marker behavior.
								return true;
							}
						});
						// Null restores the map's default info window.
						googleMap.setInfoWindowAdapter(null);
					}
				});
			}

			@Override
			public void storesLoadError(Exception e)
			{
				Log.e(null, "error loading stores!", e);
			}
		});

	}

}
